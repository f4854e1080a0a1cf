/*
 * Keeps the app's catalogue of ad zones and the files they need. configure picks a data directory,
 * loads zone.properties and resource.properties from earlier runs, then starts a background
 * refresh. The refresh fetches resource and per-zone JSON, rebuilds zone_info, downloads the
 * queued video, image and resource files, saves the catalogue and deletes files nothing refers to.
 * Zone, video and resource objects keep their settings in JSON objects: server JSON ("external")
 * is converted field by field, while saved JSON ("internal") is used as is, so what toJSObject
 * writes is what load reads back. Each VideoInfo queues its files on the shared Downloader as it
 * is built, and readiness checks later test whether those files exist on disk, while play counters
 * and dates are kept in StateManager by zone id.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * The nested classes reach this instance through AdColony.adManager() rather than an outer
 * reference, so data_dir and downloader must be set on that instance before any VideoInfo or
 * Resource is created.
 */
class AdManager
{
   Activity activity;
   
   String app_id;
   /**
    * Slot order: findAdZoneInfo maps slot 1 to element 0.
    */
   ArrayList<String> zone_ids = new ArrayList<String>();
   /**
    * runRefresh replaces this with a new list instead of editing it in place; only load and its
    * error paths add to it or clear it.
    */
   ArrayList<AdZoneInfo> zone_info = new ArrayList<AdZoneInfo>();
      
   ResourceGroup resources;
   
   /**
    * Sent as the app_version parameter of every zone request.
    */
   String app_version = "1.1";
   
   AdManager( Activity a )
   {
      activity = a;
      
      resources = new ResourceGroup();
      // Must exist before any Resource is added or VideoInfo is built, because both queue
      // downloads on it.
      downloader = new Downloader();
   }
   
   /**
    * Common base for one zone's settings; subclasses fill in type and the fields specific to their
    * kind.
    */
   abstract static class AdZoneInfo
   {
      JSON.JSObject properties;
      
      /**
       * Returns null for a zone whose "active" is present but not "YES", and for a type other than
       * the two known ones, so callers must skip nulls; a zone with no "active" key counts as
       * active.
       */
      static AdZoneInfo create_from( JSON.JSObject json )
      {
         AdZoneInfo info = null;
         
         if ( json.contains( "active" ) && !json.get( "active" ).toString().equals( "YES" ) )
            return info;
         
         String type = json.get( "type" ).toString();
         
         if ( type.equals( "fullscreen-video" ) )
         {
            AdColony.logInfo( "Received video zone info." );
            info = new VideoZoneInfo( json , external );
         }
         else if ( type.equals( "stable-banner" ) )
         {
            AdColony.logInfo( "Received banner zone info." );
            info = new BannerZoneInfo( json , external );
         }
         
         return info;
      }
   
      /**
       * Format flags for the constructors: external is server JSON to convert, internal is saved
       * JSON to keep as it is.
       */
      static final int 
         external = 0,
         internal = 1;
         
      AdZoneInfo( JSON.JSObject json , int format )
      {
         // Internal JSON is kept as the same object, so later set calls on properties change that
         // object too.
         if ( format == internal )
         {
            properties = json;
            return;
         }
         // Only zone and active are copied here; type is set by the subclass, so type() gives a
         // value only after the subclass constructor has run.
         properties = new JSON.JSObject();
         
         properties.set( "zone" , json.get( "zone" ).toString() );
         properties.set( "active" , json.get( "active" ).toString() );
      }
      
      String zone()
      {
         return properties.getString( "zone" );
      }
      String type()
      {
         return properties.getString( "type" );
      }
      
      JSON.JSObject toJSObject()
      {
         return properties;
      }
      public String toString()
      {
         return properties.toString();
      }
   }

   /**
    * Video zone: play limits and virtual-currency rules from the zone JSON, plus one VideoInfo per
    * campaign video.
    */
   static class VideoZoneInfo extends AdZoneInfo
   {
      ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>( 4 );
   
      public VideoZoneInfo( JSON.JSObject json , int format )
      {
         super( json , format );
         
         zone();
         
         if ( format == external )
         {
            // The saved type names ("video_zone", "banner_zone") differ from the server's; load
            // and the find methods test the saved names.
            properties.set( "type" , "video_zone" );
            
            // The four currency fields are copied only together: if any is missing, none is, and
            // usesVirtualCurrency then falls back to "NO".
            if ( json.contains( "uses_virtual_currency" )
                 && json.contains( "vc_playcap" )
                 && json.contains( "vc_reward_name" )
                 && json.contains( "vc_reward_amount" ) )
            {
               properties.set( "uses_virtual_currency" , json.get( "uses_virtual_currency" ) );
               properties.set( "vc_playcap" , json.get( "vc_playcap" ) );
               properties.set( "vc_reward_name" , json.get( "vc_reward_name" ) );
               properties.set( "vc_reward_amount" , json.get( "vc_reward_amount" ) );
            }
            
            JSON.JSObject data = json.get( "data" );
            
            // Stored as strings; getMaxPlays and getMaxInterval read them back with getInt and
            // default 0.
            properties.set( "max_plays" , data.get( "frequency" ).toString() );
            properties.set( "max_interval" , data.get( "interval" ).toString() );

            // Only the first entry of the first entry of data.campaign is read; each of its
            // elements becomes a VideoInfo, whose constructor queues that video's downloads.
            JSON.JSObject campaigns = data.get( "campaign" ).get( 0 ).get( 0 );
            
            for( int i=0;i<campaigns.count();i++ )
               videos.add( new VideoInfo( this , campaigns.get(i) , external ) );
         } 
         else 
         {
            // The saved form lists videos under "videos", as written by toJSObject.
            JSON.JSObject video_json = properties.get( "videos" );
            
            int n = video_json.count();
            for( int i=0;i<n;i++ )
               videos.add( new VideoInfo( this , video_json.get( i ) , internal ) );
         }
      }
      
      /**
       * A negative playcap means no limit. On a date other than the stored one a play is always
       * allowed, since awardVirtualCurrency restarts the count then; on the same date, with cap 3,
       * two plays give true and three give false. Dates are yyyy-MM-dd strings, so equals compares
       * calendar days.
       */
      boolean virtualCurrencyAvailable()
      {
         if ( !usesVirtualCurrency() )
            return false;
         
         if ( vcPlaycap() < 0 )
            return true;
            
         String last_date = getLastVCPlayDate();
         String today = todaysDate();
         
         if ( !last_date.equals( today ) )
            return true;
         
         return getCurVCPlays()<vcPlaycap();
      }
   
      /**
       * The first award on a new date sets the count to 1; later awards that day add one. The cap
       * is not checked here, only in virtualCurrencyAvailable.
       */
      void awardVirtualCurrency()
      {
         String last_date = getLastVCPlayDate();
         String today = todaysDate();
         
         if ( !last_date.equals( today ) )
         {
            setLastVCPlayDate( today );
            setCurVCPlays( 1 );
         }
         else
            setCurVCPlays( getCurVCPlays() + 1 );
      }
      
      boolean usesVirtualCurrency()
      {
         return properties.getString( "uses_virtual_currency" , "NO" ).equals( "YES" );
      }
      
      String vcRewardName()
      {
         return properties.getString( "vc_reward_name" , "undefined" );
      }
      
      int vcRewardAmount()
      {
         return properties.getInt( "vc_reward_amount" , 0 );
      }
      
      int vcPlaycap()
      {
         return properties.getInt( "vc_playcap" , 0 );
      }
      
      /**
       * These counters and dates are kept in StateManager by zone id, so they carry over when a
       * refresh builds a new VideoZoneInfo for the same zone.
       */
      String getLastVCPlayDate()
      {
         return StateManager.getLastVCPlayDate( zone() );
      }
         
      void setLastVCPlayDate( String date )
      {
         StateManager.setLastVCPlayDate( zone() , date );
      }

      int getCurVCPlays()
      {
         return StateManager.getCurVCPlays( zone() );
      }

      void setCurVCPlays( int n )
      {
         StateManager.setCurVCPlays( zone() , n );
      }
      
      int getMaxPlays()
      {
         return properties.getInt( "max_plays" , 0 );
      }
      
      int getMaxInterval()
      {
         return properties.getInt( "max_interval" , 0 );
      }
      
      int getCurPlays()
      {
         return StateManager.getCurPlays( zone() );
      }
      
      int getCurInterval( )
      {
         return StateManager.getCurInterval( zone() );
      }
      
      void setCurPlays( int n )
      {
         StateManager.setCurPlays( zone() , n );
      }
      
      void setCurInterval( int n )
      {
         StateManager.setCurInterval( zone() , n );
      }
      
      // Advances the interval counter; returns true if it was at the start of a cycle
      boolean updateCurInterval()
      {
         // With max 3 the stored value runs 0,1,2,0 and calls one and four return true; with max 0
         // or 1 it stays 0 and every call returns true.
         int cur = getCurInterval();
         boolean result = (cur==0);
         int max = getMaxInterval();
         cur++;
         if ( cur>=max ) cur=0;
         setCurInterval( cur );
         return result;
      }
      
      /**
       * Same test as chooseVideo's first pass, without recording anything: true when some ready
       * video's URL is not yet in the manager-wide recently_played list.
       */
      public boolean hasLessRecentlyPlayedVideos()
      {
         ArrayList<String> recently_played = AdColony.adManager().recently_played;
         
         for( VideoInfo video : videos )
            if ( !recently_played.contains( video.videoURL() ) )
               if ( video.isReady() )
                  return true;
         
         return false;
      }

      /**
       * Rotates through the ready videos: it takes the first ready one not played in the current
       * round and records its URL. With A and B ready and the list holding [A], it returns B; with
       * [A,B] it clears the list and returns A. The list is shared by all zones, so clearing also
       * forgets other zones' plays. Returns null only when no video is ready.
       */
      public VideoInfo chooseVideo()
      {
         ArrayList<String> recently_played = AdColony.adManager().recently_played;
         
         for( VideoInfo video : videos )
            if ( !recently_played.contains( video.videoURL() ) )
               if ( video.isReady() )
               {
                  recently_played.add( video.videoURL() );
                  return video;
               }
         
         recently_played.clear();
            
         for( VideoInfo video : videos )
            if ( video.isReady() )
            {
               recently_played.add( video.videoURL() );
               return video;
            }
         
         AdColony.logError( "No ad for zone " + zone() + " is currently available." );
         
         return null;
      }
      
      /**
       * Rebuilds the "videos" array on every call from the current VideoInfo objects, so the saved
       * form matches what the internal constructor reads back.
       */
      JSON.JSObject toJSObject()
      {
         JSON.JSArray video_json = new JSON.JSArray();
         properties.set( "videos" , video_json );
         
         for( VideoInfo video : videos )
            video_json.add( video.toJSObject() );
         return properties;
      }
   }
      
   /**
    * Banner zone; external JSON supplies display-url and reload-period, stored as url and
    * reload_period.
    */
   static class BannerZoneInfo extends AdZoneInfo
   {
         
      BannerZoneInfo( JSON.JSObject json , int format )
      {
         super( json , format );
         
         if ( format == external )
         {
             properties.set( "type" , "banner_zone" );
            properties.set( "url" , json.get( "display-url" ).toString() );
            properties.set( "reload_period" , json.get( "reload-period" ).toString() );
         }
      }
      
      String url()
      {
         return properties.getString( "url" );
      }
      
   }
   
   /**
    * One ad video: its URLs, ids and hashes, and the local paths where its video and image files
    * are kept.
    */
   static class VideoInfo
   {
      VideoZoneInfo zone;
      
      JSON.JSObject properties;
      
      String video_filepath;
      String image_filepath;
      
      /**
       * Same values as AdZoneInfo's flags; VideoZoneInfo passes its own format through.
       */
      static final int external=0,internal=1;
      
      VideoInfo( VideoZoneInfo zone_info , JSON.JSObject json , int format )
      {
         zone = zone_info;
         
         // Maps the server's field names to the saved names; expiration is stored only when the
         // server sends one.
         if ( format == external )
         {
            properties = new JSON.JSObject();
            properties.set( "video_url" , json.get( "url" ).toString() );
            properties.set( "image_url" , json.get( "image" ).toString() );
            properties.set( "info_link" , json.get( "sponserpage" ).toString() );
            properties.set( "download_link" , json.get( "appstorelink" ).toString() );
            properties.set( "ad_id" , json.get( "adid" ).toString() );
            properties.set( "video_id" , json.get( "videoid" ).toString() );
            properties.set( "video_hash" , json.get( "vidhash" ).toString() );
            properties.set( "image_hash" , json.get( "imghash" ).toString() );
            if ( json.contains( "expirationdate" ) )
               properties.set( "expiration" , json.get( "expirationdate" ).toString() );
            
            init();
         }
         else
         {
            properties = json;
            init();
         }
      }
      
      /**
       * Local paths are data_dir plus the last URL segment, e.g. ".../v/clip.mp4" becomes data_dir
       * + "clip.mp4", so two URLs ending in the same name share one file. A URL ending in '/'
       * throws, which ends the whole load or refresh that built this video. Both files are queued
       * every time, including when saved data is loaded.
       */
      void init( )
      {
         String video_url = properties.getString( "video_url" );
         String image_url = properties.getString( "image_url" );
         
         String video_hash = properties.getString( "video_hash" );
         String image_hash = properties.getString( "image_hash" );
         
         String data_dir = AdColony.adManager().data_dir;
         
         video_filepath = video_url.substring( video_url.lastIndexOf( '/' ) + 1 );
         if ( video_filepath.length() == 0 )
            throw new RuntimeException( "No filename in URL: " + video_url );
         video_filepath = data_dir + video_filepath;
         
         image_filepath = image_url.substring( image_url.lastIndexOf( '/' ) + 1 );
         if ( image_filepath.length() == 0 )
            throw new RuntimeException( "No filename in URL: " + image_url );
         image_filepath = data_dir + image_filepath;
            
         // Queuing also records the path in downloader.filenames, which keeps deleteUnusedFiles
         // from removing it.
         AdColony.adManager().downloader.queue( video_url , video_filepath , video_hash );
         AdColony.adManager().downloader.queue( image_url , image_filepath , image_hash );
      }
            
      String adID()
      {
         return properties.getString("ad_id");
      }
      String videoID()
      {
         return properties.getString("video_id");
      }
      String videoURL()
      {
         return properties.getString("video_url");
      }
      String infoLink()
      {
         return properties.getString("info_link");
      }
      String downloadLink()
      {
         return properties.getString("download_link");
      }
      
      /**
       * Keeps the first ten characters, the yyyy-MM-dd part, so string order equals date order;
       * "0000-00-00" stands for no expiration.
       */
      String expiration()
      {
         if ( properties.contains( "expiration" ) )
            return properties.getString( "expiration" ).substring( 0 , 10 );
            
         return "0000-00-00";
      }
      
      /**
       * A video is still valid on its expiration day; from the next day on, exp sorts below today
       * and the video counts as expired.
       */
      boolean expired()
      {
         String exp = expiration();
         if ( exp.equals( "0000-00-00" ) )
            return false;
         return exp.compareTo( AdManager.todaysDate() ) < 0;
      }
            
      /**
       * Needs all of these: not expired, all eight player button images on disk, the zone's play
       * count below max_plays (negative means no limit; the default 0 blocks every play), and both
       * the video and image files present. With max 5, a count of 5 gives false. Each failed
       * resource check also sets missing_resources.
       */
      boolean isReady()
      {
         if ( expired() )
            return false;
         
         ResourceGroup resources = AdColony.adManager().resources;
         
         if ( !resources.isReady( "info-icon-normal" ) )     return false;
         if ( !resources.isReady( "info-icon-pushed" ) )     return false;
         if ( !resources.isReady( "buy-icon-normal" ) )      return false;
         if ( !resources.isReady( "buy-icon-pushed" ) )      return false;
         if ( !resources.isReady( "replay-icon-normal" ) )   return false;
         if ( !resources.isReady( "replay-icon-pushed" ) )   return false;
         if ( !resources.isReady( "continue-icon-normal" ) ) return false;
         if ( !resources.isReady( "continue-icon-pushed" ) ) return false;
         
         int max_plays = zone.getMaxPlays();   
         int cur_plays = zone.getCurPlays();
         
         if ( max_plays < 0 || cur_plays < max_plays )
            if ( new File( video_filepath ).exists() )
               if ( new File( image_filepath ).exists() )
                  return true;
         return false;
      }
            
      boolean hasVideoURL( String url )
      {
         return properties.getString( "video_url" ).equals( url );
      }
      boolean hasImageURL( String url )
      {
         return properties.getString( "image_url" ).equals( url );
      }
      
      JSON.JSObject toJSObject()
      {
         return properties;
      }
      public String toString()
      {
         return properties.toString();
      }
   }
   
   Downloader downloader;
   
   /**
    * Queue of files to fetch, plus the set of every path that belongs to current data.
    */
   class Downloader
   {
      /**
       * Its lock guards both pending_items and filenames.
       */
      ArrayList<Item> pending_items = new ArrayList<Item>();
      /**
       * deleteUnusedFiles removes data_dir files that are not in here; nothing in this class
       * removes entries.
       */
      HashSet<String> filenames = new HashSet<String>();
   
      class Item
      {
         String url;
         String filepath;
         String sha1_hash;
         
         Item( String u , String f , String s )
         {
            url  = u;
            filepath  = f;
            sha1_hash = s;
         }
      }
   
      void queue( String url , String filepath , String sha1_hash )
      {
         synchronized ( pending_items )
         {
            pending_items.add( new Item( url , filepath , sha1_hash ) );
            filenames.add( filepath );
         }
      }
      
      /**
       * Records a file already on disk so that it is kept without being downloaded again.
       */
      void addFilename( String filepath )
      {
         synchronized ( pending_items )
         {
            filenames.add( filepath );
         }
      }
      
      /**
       * Takes items one at a time, holding the lock only while removing one, so other threads can
       * queue meanwhile. Returns true only when every item downloaded; returns false after any
       * failure, when storage_full discards the rest of the queue, or when terminate ends the
       * loop. Each item passes its stored timestamp to DataDownloader and stores the new one on
       * success.
       */
      public boolean downloadAll()
      {
         boolean result = true;
      
         while ( !AdManager.this.terminated )
         {
            Item item;
            
            synchronized( pending_items )
            {
               if ( AdManager.this.storage_full )
               {
                  pending_items.clear();
                  return false;
               }
               
               if ( pending_items.size()==0 )
                  return result;
               item = pending_items.remove(0);
            }
         
            long   timestamp = StateManager.getTimestamp( item.filepath );
            
            DataDownloader downloader = new DataDownloader( item.url , item.filepath , timestamp , item.sha1_hash );
            
            downloader.run();
            
            if ( downloader.success )
            {
               StateManager.setTimestamp( item.filepath , downloader.timestamp );
            }
            else
               result = false;
         }
         return false;
      }
      

   }
   
   /**
    * configuration[0] is the app id and the rest are zone ids in slot order, e.g. {app, z1, z2}
    * gives slots 1 and 2. The order of steps matters: data_dir must be set before load builds any
    * VideoInfo, and load runs before startRefresh so saved zones can serve ads while the refresh
    * runs.
    */
   void configure( String[] configuration )
   {
      app_id = configuration[ 0 ];
      
      for( int i=1;i<configuration.length;i++ )
         zone_ids.add( configuration[i] );

      String s = Environment.getExternalStorageState();
      
      if ( Environment.MEDIA_MOUNTED.equals( s ) )
      {
         AdColony.logInfo( "Storing ADC data externally." );
         // With external storage mounted, data lives in .adc there and any copy in internal
         // storage is deleted.
         data_dir = Environment.getExternalStorageDirectory() + "/.adc/";
         new File( data_dir ).mkdirs();

         // Remove old internal storage (if any)
         Dir.delete( new File( activity.getFilesDir().getAbsolutePath() + "/.adc" ) );
      
         using_internal_storage = false;
      }
      else 
      {
         AdColony.logInfo( "Storing ADC data internally." );
         data_dir = activity.getFilesDir().getAbsolutePath() + "/.adc/";
         new File( data_dir ).mkdirs();
         using_internal_storage = true;
      }
      
      // Stop new downloads when less than 20 MB is free
      StatFs available_storage = new StatFs( data_dir );
      long block_size = available_storage.getBlockSize();
      // E.g. 4096-byte blocks with 5000 available give 20,480,000 bytes, below 20,971,520, so
      // storage_full is set.
      long free_space = available_storage.getAvailableBlocks()*block_size;
      if ( free_space < 20971520 )
      {
         // Set only here, and never cleared in this class; downloadAll checks it.
         storage_full = true;
         AdColony.logError( "Running out of storage space on device - no new video downloads." );
      }
      
      load();
      
      startRefresh();
   }
   
   /**
    * downloadAll checks this between items, so the download in progress still finishes.
    */
   public void terminate()
   {
      terminated = true;
   }

   /**
    * Does nothing when no zone ids are configured. The early returns for a wrong version or an
    * unknown zone type also skip resource.properties; an exception clears zone_info and still goes
    * on to load the resources.
    */
   void load()
   {
      try
      {
         if ( zone_ids.size()==0 )
            return;

         AdColony.logDebug( "Loading zone.properties" );
         FileInputStream infile = AdColony.openPrivateInputFile( "zone.properties" );
      
         JSON.JSObject properties = JSON.load( infile );
         infile.close();
      
         String version = properties.getString( "version" );   
      
         if ( !version.equals( "v1" ) )
         {
            AdColony.logError( "Wrong zone.properties version, aborting load." );
            return;
         }
      
         JSON.JSObject zones = properties.get( "zone_info" );
      
         int n = zones.count();
         for( int i=0;i<n;i++ )
         {
            JSON.JSObject zone = zones.get( i );
         
            String type = zone.getString( "type" );
         
            if ( type.equals( "video_zone" ) )
            {
               zone_info.add( new VideoZoneInfo( zone , AdZoneInfo.internal ) );
            }
            else if ( type.equals( "banner_zone" ) )
            {
               zone_info.add( new BannerZoneInfo( zone , AdZoneInfo.internal ) );
            }
            else
            {
               AdColony.logError( "Unrecognized zone type: " + type );
               zone_info.clear();
               return;
            }
         }      
      }
      catch( Exception err )
      {
         AdColony.logError( "Error loading ADC metadata (zone.properties):\n" );
         zone_info.clear();
      }
      try
      {
         resources.load( "resource.properties" );
      }
      catch( Exception err )
      {
         AdColony.logError( "Error loading resource.properties\n" );
      }
   }
   
   /**
    * Read and written under the downloader lock so that at most one refresh thread runs.
    */
   volatile boolean refreshing;
   volatile boolean terminated;
   /**
    * Updated on every startRefresh call, even when a refresh is already running.
    */
   static long last_refresh_time_ms = System.currentTimeMillis();
   
   /**
    * Calls made while a refresh runs, or while ads are disabled, only update last_refresh_time_ms.
    * The thread clears refreshing under the same lock after saving state, even if runRefresh
    * throws.
    */
   void startRefresh()
   {
      synchronized ( downloader )
      {
         last_refresh_time_ms = System.currentTimeMillis();
          
         if ( refreshing )
            return;
         
         if ( AdColony.ads_disabled )
            return;
         
         refreshing = true;
      }
      
      new Thread( new Runnable()
         {
            @Override public void run()
            {
               try
               {
                  runRefresh();
               }
               catch( Exception err )
               {
                  AdColony.logError( "Error refreshing AdColony\n" );
               }
               
               // Runs after every refresh attempt, including failed ones.
               StateManager.saveState();
               
               synchronized( downloader )
               {
                  refreshing = false;
               }
            }
         }).start();
   }
   
   /**
    * First finishes any downloads queued by load, then waits for a network connection, fetches the
    * resource list, and makes one request per zone id. A failed download, an unparsable reply or a
    * parse error returns early, which keeps the old zone_info and skips the save and the file
    * cleanup.
    */
   void runRefresh()
   {
      downloader.downloadAll();
      
      // Wait with increasing delays for a network connection before giving up
      if ( !NetworkStatus.isConnected() )
      {
         // The four checks span about 6.5 seconds of sleep in total.
         try{ Thread.sleep( 500 ); } catch ( InterruptedException e ){}
      
         if ( !NetworkStatus.isConnected() )
         {
            try{ Thread.sleep( 1000 ); } catch ( InterruptedException e ){}
      
            if ( !NetworkStatus.isConnected() )
            {
               try{ Thread.sleep( 5000 ); } catch ( InterruptedException e ){}
      
               if ( !NetworkStatus.isConnected() )
               {
                  AdColony.logError( "Not connected to network." );
               
                  return;
               }
            }
         }
      }
      
      if ( zone_ids.size()==0 )
      {
         AdColony.logError( "No Zone IDs defined." );
         return;
      }
      
      byte[] buffer;
      String json_string;
      
      buffer = DataDownloader.download( AdColony.URLS.resource_json );
      if ( buffer==null ) return;
      
      json_string = new String( buffer );
      
      JSON.JSObject json = JSON.parse( json_string );
      
      // Only the "resources" member is passed on; queueResources catches and logs its own errors,
      // so a bad list does not stop the zone requests.
      json = json.get( "resources" );
      
      queueResources( json );

      ArrayList<AdZoneInfo> new_ads = new ArrayList<AdZoneInfo>();
      
      for( int i=0;i<zone_ids.size();i++ )
      {
         String 
            dev_id      = Installation.id( activity ),
            network     = NetworkStatus.status(),
            zid         = zone_ids.get( i ),
            url;
     
         url = AdColony.URLS.combined_json;
         // E.g. zone z1 gives combined_json +
         // "&app_version=1.1&dev_id=...&appzid=<app_id>&network_status=...&zid=z1".
         url += "&app_version=" + app_version + "&dev_id=" + dev_id + "&appzid=" + app_id + "&network_status=" + network + "&zid=" + zid;
         url = URLSigner.sign( url , "YOUR_SIGNING_KEY" );

         buffer = DataDownloader.download( url );
         
         if ( buffer==null )
            return;
                  
         json_string = new String( buffer );
            
         json = JSON.parse( json_string );
            
         if ( json == null )
            return;
            
         try
         {   
            // Any RuntimeException, including a video URL with no file name, abandons the whole
            // refresh, not just this zone.
            for( int j=0;j<json.count();j++ )
            {
               AdZoneInfo zone_info = AdZoneInfo.create_from( json.get( j ) );
               if ( zone_info != null )
                  new_ads.add( zone_info );
            }
         }
         catch ( RuntimeException e )
         {
            AdColony.logError( "Error parsing zone info:" + e );

            e.printStackTrace();
            return;
         }
      }
      
      // Swapped in only after every zone parsed; the new videos' files download before the
      // catalogue is saved and stale files are removed.
      zone_info = new_ads;
      downloader.downloadAll();
      save();
      deleteUnusedFiles();
   }
   
   /**
    * Adds every resource, downloads the queue, clears missing_resources and saves the list. The
    * result of downloadAll is ignored, so missing_resources is cleared even when some downloads
    * failed. Any exception is only logged.
    */
   void queueResources( JSON.JSObject json )
   {
      try
      {
         for( int i=0;i<json.count();i++ )
         {
            JSON.JSObject resource_info = json.get( i );
            
            String key = resource_info.get( "key" ).toString();
            String url = resource_info.get( "location" ).toString();
            
            resources.add( key , url );
         }
         
         downloader.downloadAll();

         resources.missing_resources = false;

         AdColony.logDebug( "Saving resource.properties" );
      
         resources.save( "resource.properties" );
      }
      catch( Exception e )
      {
         AdColony.logError( "Error queuing resources:\n" + e );
      }
   }
   
   /**
    * Deletes files in data_dir that were never queued or registered, skipping names starting with
    * '.' and adc.txt. Paths queued in an earlier refresh stay in filenames, so their files
    * survive.
    */
   void deleteUnusedFiles()
   {
      File dir = new File( data_dir );
      String[] filenames = dir.list();
      if ( filenames != null ) for ( String file : filenames )
      {
         if ( file.charAt(0) != '.' )
            if ( !file.equals("adc.txt") )
            {
               file = data_dir + file;
               if ( !downloader.filenames.contains( file ) )
               {
                  AdColony.logInfo( "Deleting unused file: " + file );
                  new File( file ).delete();
               }
            }
      }
   }
      
   void save()
   {
      try
      {
         AdColony.logDebug( "Saving zone.properties" );
         
         try ( FileOutputStream outfile = AdColony.openPrivateOutputFile( "zone.properties" ) )
         {
            save( outfile );
         }
      }
      catch( Exception e )
      {
         AdColony.logError( "Error saving zone.properties." );
      }
   }
   
   /**
    * Writes {"version":"v1","zone_info":[...]}, the layout load expects; each video zone rebuilds
    * its videos array as it is written.
    */
   void save( OutputStream outfile ) throws IOException
   {
      JSON.JSObject properties = new JSON.JSObject();
      properties.set( "version" , "v1" );
      
      JSON.JSArray zones = new JSON.JSArray();
      properties.set( "zone_info" , zones );
      
      for( AdZoneInfo zone_info : zone_info )
         zones.add( zone_info.toJSObject() );
      
      properties.save( outfile );
   }
   
   boolean storage_full;
   
   /**
    * The first zone with a matching id decides the result; if it is not a video zone, null is
    * returned without looking further.
    */
   public VideoZoneInfo findVideoZoneInfo( String zone_id )
   {
      for( AdZoneInfo info : zone_info )
         if ( info.zone().equals( zone_id ) )
         {
            if ( info.type().equals( "video_zone" ) )
               return (VideoZoneInfo)info;
            else 
            {
               AdColony.logError( "Zone " + zone_id + " exists but is not a video zone." );
               return null;
            }
         }
      
      AdColony.logError( "No such zone: " + zone_id );
      return null;
   }
   
   /**
    * True if any video in any video zone passes isReady; recently_played is ignored here.
    */
   boolean isVideoAvailable()
   {
      for( AdZoneInfo info : zone_info )
         if ( info.type().equals( "video_zone" ) )
            for( VideoInfo video : ((VideoZoneInfo)info).videos )
               if ( video.isReady() )
                  return true;
      return false;
   }
   
   /**
    * Returns the first video zone that still has a ready video not yet played this round. If none
    * has one, it clears recently_played to start a new round and looks once more, and then any
    * zone with a ready video qualifies.
    */
   public VideoZoneInfo findVideoZoneInfo( )
   {
      for( AdZoneInfo info : zone_info )
         if ( info.type().equals( "video_zone" ) )
         {
            VideoZoneInfo video_info = (VideoZoneInfo) info;
            
            if ( video_info.hasLessRecentlyPlayedVideos() )
               return video_info;
         }
      
      recently_played.clear();
      
      for( AdZoneInfo info : zone_info )
         if ( info.type().equals( "video_zone" ) )
         {
            VideoZoneInfo video_info = (VideoZoneInfo) info;
            
            if ( video_info.hasLessRecentlyPlayedVideos() )
               return video_info;
         }
      
      AdColony.logError( "No video ads are currently available." );
      return null;
   }
   
   /**
    * Video URLs played in the current round, shared by all zones.
    */
   ArrayList<String> recently_played = new ArrayList<String>();
   
   /**
    * slot_index is 1-based: with zone_ids [z1,z2], slot 2 means z2, and slot 0 or 3 gives null.
    * The printed stack trace shows the caller in the log.
    */
   public AdZoneInfo findAdZoneInfo( int slot_index , String type )
   {
      if ( slot_index < 1 || slot_index > zone_ids.size() )
      {
         AdColony.logError( "Invalid slot index " + slot_index );
         new RuntimeException().printStackTrace();
         return null;
      }
      
      String zone_id = zone_ids.get( slot_index - 1 );
      
      for( AdZoneInfo info : zone_info )
         if ( info.zone().equals( zone_id ) )
         {
            if ( info.type().equals( type ) )
               return info;
            else 
            {
               AdColony.logError( "Slot " + slot_index + " is not of type " + type + "." );
               new RuntimeException().printStackTrace();
               return null;
            }
         }
         
      AdColony.logError( "No ad for zone " + zone_id + " is currently available." );
      return null;
   }

   /**
    * A null zone_id returns the first banner zone.
    */
   public BannerZoneInfo findBannerZoneInfo( String zone_id )
   {
      for( AdZoneInfo info : zone_info )
         if ( info.type().equals( "banner_zone" ) )
            if ( ( zone_id==null ) || ( info.zone().equals( zone_id ) ) )
               return (BannerZoneInfo)info;
         
      AdColony.logError( "No banner ads are currently available." );
      return null;
   }
   
   static String todaysDate()
   {
      // Locale.US keeps ASCII digits, so the string comparisons in expired and the
      // virtual-currency checks stay in date order; the default time zone decides the day.
      SimpleDateFormat s = new SimpleDateFormat( "yyyy-MM-dd" , Locale.US );
      return s.format( new Date() );
   }
   
   /**
    * Shared UI images such as the player buttons, keyed by name, with their local files.
    */
   class ResourceGroup
   {
      HashMap<String,Resource> resources = new HashMap<String,Resource>();

      /**
       * Set by isReady when a file is absent; cleared only by queueResources after it downloads
       * the queue.
       */
      boolean missing_resources;
   
      boolean contains( String key )
      {
         return resources.containsKey( key );
      }
      
      boolean isReady( String key )
      {
         Resource resource = resources.get( key );
         if ( resource == null )
            return false;
         boolean result = new File( resource.filepath() ).exists();
         if ( !result )
            missing_resources = true;
         return result;
      }
      
      Resource get( String key )
      {
         return resources.get( key );
      }

      /**
       * Replaces any entry with the same key. Queues a download when the file is absent or some
       * resource was missing before; because the failed isReady sets missing_resources, every key
       * added after the first missing file is queued too, even if on disk. Otherwise it only
       * records the path so deleteUnusedFiles keeps it.
       */
      void add( String key , String url )
      {
         Resource resource = new Resource( key , url );
         resources.put( key , resource );

         if ( !isReady( key ) || missing_resources )
            downloader.queue( url , resource.filepath() , null );
         else
            downloader.addFilename( resource.filepath() );
      }
      
      /**
       * Writes a JSON array of resource objects; load reads them back by index and keys them again
       * by "key".
       */
      void save( String filename ) throws IOException
      {
         JSON.JSArray data = new JSON.JSArray();
         
         for( Resource resource : resources.values() )
            data.add( resource.toJSObject() );
         
         data.save( filename );
      }
      
      /**
       * Adds to the entries already present; errors are only logged.
       */
      void load( String filename )
      {
         try ( InputStream infile = AdColony.openPrivateInputFile( filename ) )
         {
            JSON.JSObject data = JSON.parse( infile );

            for( int i=0,n=data.count();i<n;i++ )
            {
               Resource resource = new Resource( data.get(i) );
               resources.put( resource.key() , resource );
            }
         }
         catch( Exception err ){ AdColony.logError( "Error loading " + filename + ":\n" + err ); }
      }
      
   }
   
   static class Resource
   {
      JSON.JSObject properties;
   
      Resource( String key , String url )
      {
         properties = new JSON.JSObject();
         properties.set( "key" , key );
         properties.set( "url" , url );
         // E.g. ".../icons/buy.png" gives data_dir + "buy.png". The path is stored once, so a
         // saved resource keeps the path it had when it was added.
         properties.set( "filepath" , AdColony.adManager().data_dir + url.substring( url.lastIndexOf( '/' ) + 1 ) );
      }
      
      Resource( JSON.JSObject json )
      {
         properties = json;
      }
   
      String key()
      {
         return properties.getString( "key" );
      }
      String url()
      {
         return properties.getString( "url" );
      }
      String filepath()
      {
         return properties.get( "filepath" ).toString();
      }
      JSON.JSObject toJSObject()
      {
         return properties;
      }
      
      /**
       * BitmapFactory.decodeFile returns null when the file cannot be decoded.
       */
      Bitmap bitmap()
      {
         return BitmapFactory.decodeFile( filepath() );
      }
   }
   
   /**
    * Set by configure according to which storage holds data_dir.
    */
   static boolean using_internal_storage;
   /**
    * Always ends with "/", so callers append file names directly.
    */
   String data_dir;
   
}
