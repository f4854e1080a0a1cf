/*
 * Queues ad events as PendingEntry objects and sends them in batches to tracking endpoints from a
 * background thread. Each log method adds an entry under the pending_entries lock and, except for
 * requests, starts submit when no submission is running. The submit thread moves entries into the
 * persisted properties tree under oldstyle, keyed by event type and then by zone or zone|video|ad.
 * It then posts each key's list of times as a plist document, removes what the server accepted and
 * saves the tree. configure must run before submit, since submit dereferences properties.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

class ReportingManager
{
   /**
    * Set true before a submit thread starts and back to false when that thread ends, even after a
    * caught failure. The log methods and flush check it before starting another submission.
    */
   static volatile boolean submitting_entries;
   /**
    * Persisted tree loaded from reporting.properties. Unsent times live under
    * oldstyle.<type>.<key> as arrays, so entries whose post failed are retried on the next submit
    * and, once saved, are read back by a later loadProperties.
    */
   static JSON.JSObject properties;
   /**
    * Also serves as the lock for queueing entries and for draining them into properties.
    */
   static ArrayList<PendingEntry> pending_entries = new ArrayList<PendingEntry>();

   static void configure ()
   {
      loadProperties();
   }

   /**
    * Requests are only queued here. They go out with the next submit started by another event or
    * by flush.
    */
   static void logVideoRequest (AdColonyVideoAd ad)
   {
      synchronized ( pending_entries )
      {
         pending_entries.add(new PendingEntry("request",ad,null,false));
      }
   }

   static void logVideoStart (AdColonyVideoAd ad)
   {
      synchronized ( pending_entries )
      {
         AdManager.VideoInfo vi = ad.video_info;
         pending_entries.add(new PendingEntry("start",ad,vi,ad.for_vc));
         if (! submitting_entries)
            submit();
      }
   }

   static void logVideoImpression (AdColonyVideoAd ad, boolean watched)
   {
      synchronized ( pending_entries )
      {
         // The entry counts as virtual-currency only when the ad is for VC and watched is false.
         boolean vc = ad.for_vc && !watched;
         AdManager.VideoInfo vi = ad.video_info;
         pending_entries.add(new PendingEntry("impression",ad,vi,vc));
         if (! submitting_entries)
            submit();
      }
   }

   static void logVideoInfoClick (AdColonyVideoAd ad)
   {
      synchronized ( pending_entries )
      {
         AdManager.VideoInfo vi = ad.video_info;
         pending_entries.add(new PendingEntry("info_click",ad,vi,ad.for_vc));
         if (! submitting_entries)
            submit();
      }
   }

   static void logVideoBuyClick (AdColonyVideoAd ad)
   {
      synchronized ( pending_entries )
      {
         AdManager.VideoInfo vi = ad.video_info;
         pending_entries.add(new PendingEntry("buy_click",ad,vi,ad.for_vc));
         if (! submitting_entries)
            submit();
      }
   }

   static void logVideoContinueClick (AdColonyVideoAd ad)
   {
      synchronized ( pending_entries )
      {
         AdManager.VideoInfo vi = ad.video_info;
         pending_entries.add(new PendingEntry("continue_click",ad,vi,ad.for_vc));
         if (! submitting_entries)
            submit();
      }
   }

   /**
    * Returns at once when nothing is queued. If a submission is running, it polls every 500 ms
    * until it can start one, then returns without waiting for that thread to finish.
    */
   static void flush ()
   {
      while (true)
      {
         synchronized ( pending_entries )
         {
            if ( pending_entries.size() == 0 )
               return;
            if (! submitting_entries)
            {
               submit();
               return;
            }
         }
         // A submission is still running; wait and retry
         try
         {
            Thread.sleep(500);
         }
         catch (InterruptedException e) {}
      }
   }

   public static void submit ()
   {
      // The flag is raised before the thread starts, so a caller that holds the pending_entries
      // lock sees it set as soon as submit returns.
      submitting_entries = true;
      new Thread( new Runnable()
      {
         public void run ()
         {
            try
            {
               // Draining uses the same lock as the log methods, so events logged meanwhile wait
               // and are picked up by a later submit.
               synchronized ( pending_entries )
               {
                  if ( ! properties.contains("oldstyle") )
                     properties.set("oldstyle",new JSON.JSObject());
                  JSON.JSObject os = properties.get("oldstyle");

                  while ( pending_entries.size() > 0 )
                  {
                     // Entries are taken from the end of the list, so each key's time array
                     // receives the newest time first.
                     PendingEntry e = pending_entries.remove( pending_entries.size() - 1 );

                     if ( ! os.contains(e.type) )
                        os.set(e.type,new JSON.JSObject());
                     JSON.JSObject type_map = os.get(e.type);

                     boolean request = e.type.equals("request");

                     // Requests are keyed by zone alone and other events by zone|video|ad. For
                     // example, zone z1, video a.mp4 and ad 42 give z1|a.mp4|42, or VC:z1|a.mp4|42
                     // for a virtual-currency entry.
                     String zid = request ?
                        e.zone_id :
                        e.zone_id + "|" + e.video_id + "|" + e.ad_id;
                     if ( ! request && e.for_vc )
                        zid = "VC:" + zid;

                     if ( ! type_map.contains(zid) )
                        type_map.set(zid, new JSON.JSArray());

                     // Repeated keys accumulate: each entry adds one time, and the array length
                     // later becomes the reported count.
                     type_map.get(zid).add(e.time);
                  }
               }

               // Each type is posted in turn. A post that returns false only keeps that key for a
               // retry, while an exception skips the remaining steps, including the save.
               processVideoRequests();
               processVideoEvents("start","Start","http://www.tracking.example/clients/index.php?section=tracking&action=quvyStartTrack");
               processVideoEvents("impression","Impression","http://www.tracking.example/clients/index.php?section=tracking&action=quvyImpressionTrack");
               processVideoEvents("continue_click","Continue","http://www.tracking.example/clients/index.php?section=tracking&action=quvyContinueTrack");
               processVideoEvents("info_click","Info","http://www.tracking.example/clients/index.php?section=tracking&action=quvyInfoTrack");
               processVideoEvents("buy_click","Buy","http://www.tracking.example/clients/index.php?section=tracking&action=quvyDownloadTrack");
               
               // Saving after the posts writes out both the entries still unsent and the removal
               // of those accepted.
               saveProperties();
            }
            catch (Exception e)
            {
               AdColony.logError("Reporting failed to submit");
            }
            submitting_entries = false;
         }
      } ).start();
   }

   /**
    * Builds one plist per zone key, listing its request times and their count, and posts it; keys
    * the server accepts are removed.
    */
   static void processVideoRequests ()
   {
      if ( ! properties.contains("oldstyle") )
         return;
      JSON.JSObject os = properties.get("oldstyle");

      JSON.JSObject requests = os.get("request");

      if ( requests == null )
         return;

      boolean success = true;

      // The keys are copied so that requests.remove can run inside the loop without disturbing the
      // iteration.
      for ( String zid : new ArrayList<String>(requests.properties.keySet()) )
      {
         StringBuilder entry = new StringBuilder();
         entry.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
         entry.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
         entry.append("<plist version=\"1.0\">\n");
         entry.append("<dict>\n");
         entry.append("  <key>Time_Played</key>\n");
         entry.append("  <array>\n");
         for ( JSON.JSObject time : requests.get(zid) )
         {
            entry.append("    <date>");
            entry.append(time.toString());
            entry.append("</date>\n");
         }
         entry.append("  </array>\n");
         entry.append("  <key>");
         entry.append(zid);
         entry.append("</key>\n");
         entry.append("  <dict>\n");
         entry.append("    <key>StartCount</key>\n");
         // The count is the number of times collected for this key; for example, three queued
         // requests for one zone give 3.
         entry.append("    <integer>" + requests.get(zid).count() + "</integer>\n");
         entry.append("  </dict>\n");
         entry.append("</dict>\n");
         entry.append("</plist>\n");

         if ( postData("http://www.tracking.example/clients/index.php?section=tracking&action=quvyRequestTrack", entry.toString() ) )
            requests.remove(zid);
         else
            success = false;
      }

      // The whole request map is dropped only when every key was accepted. Otherwise the failed
      // keys stay for the next submit.
      if ( success )
         properties.get("oldstyle").remove("request");
   }

   /**
    * Works like processVideoRequests for one event type but builds a fuller plist. name is the key
    * under oldstyle, count_prefix names the count field and url is the endpoint.
    */
   static void processVideoEvents (String name, String count_prefix, String url)
   {
      if ( ! properties.contains("oldstyle") )
         return;
      JSON.JSObject os = properties.get("oldstyle");
      JSON.JSObject events = os.get(name);
      if ( events == null )
         return;

      boolean success = true;

      for ( String zid : new ArrayList<String>(events.properties.keySet()) )
      {
         // Splits the key at its first two bars, so VC:z1|a.mp4|42 gives VC:z1, a.mp4 and 42.
         String [] components = new String[3];
         int comp0 = zid.indexOf('|');
         int comp1 = zid.indexOf('|',comp0+1);
         components[0] = zid.substring(0,comp0);
         components[1] = zid.substring(comp0+1,comp1);
         components[2] = zid.substring(comp1+1);
         // The VC: prefix added by submit is stripped and becomes a _VIRTUALCURRENCY suffix on the
         // plist key, for example z1.a.mp4.42_VIRTUALCURRENCY.
         boolean vc = components[0].startsWith("VC:");
         if ( vc )
            components[0] = components[0].substring(3);

         StringBuilder entry = new StringBuilder();
         entry.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
         entry.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
         entry.append("<plist version=\"1.0\">\n");
         entry.append("<dict>\n");
         entry.append("  <key>");
         entry.append(components[0]+"."+components[1]+"."+components[2]);
         if ( vc )
            entry.append("_VIRTUALCURRENCY");
         entry.append("</key>\n");
         entry.append("  <dict>\n");
         entry.append("    <key>Ad_ID</key>\n");
         entry.append("    <string>"+components[2]+"</string>\n");
         entry.append("    <key>App_ID</key>\n");
         entry.append("    <string>"+components[0]+"</string>\n");
         entry.append("    <key>Device_ID</key>\n");
         entry.append("    <string>"+AdColony.deviceID()+"</string>\n");
         entry.append("    <key>"+count_prefix+"Count</key>\n");
         entry.append("    <integer>" + events.get(zid).count() + "</integer>\n");
         entry.append("    <key>Time_Played</key>\n");
         entry.append("    <array>\n");
         for ( JSON.JSObject time : events.get(zid) )
         {
            entry.append("      <date>");
            entry.append(time.toString());
            entry.append("</date>\n");
         }
         entry.append("    </array>\n");
         entry.append("    <key>Video_Name</key>\n");
         entry.append("    <string>"+components[1]+"</string>\n");
         entry.append("    <key>Zone_ID</key>\n");
         entry.append("    <string>"+components[0]+"</string>\n");
         entry.append("  </dict>\n");
         entry.append("</dict>\n");
         entry.append("</plist>\n");

         if ( postData(url, entry.toString() ) )
            events.remove(zid);
         else
            success = false;
      }

      // As with requests, the type is removed from oldstyle only if every key in it was accepted.
      if ( success )
         properties.get("oldstyle").remove(name);
   }

   /**
    * Signs the body, not the URL, with a URLSigner HMAC and passes the hex as api_sig, then posts
    * the body as a single multipart file part. It returns true only when the response text
    * contains Success. The response may also carry a virtual-currency result between markers,
    * which is reported to on_vc_result_handler as message 0 for failure or 1 for success.
    */
   static boolean postData (String url, String data)
   {
      // Add hash
      url = url + "&api_sig=" + URLSigner.getHash(data, "YOUR_API_SIGNING_KEY");
      // Add device ID
      url = url + "&device_id=" + AdColony.deviceID();

      // Build post data
      String boundary = "__VoltronDefenderOfTheUniverse__";
      // One part named uploadedfile with filename ad.metrics, followed by the closing boundary
      // with its trailing dashes.
      String post_data = "--" + boundary + "\r\n" +
               "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"ad.metrics\"\r\n" +
               "Content-Type: application/octet-stream\r\n\r\n" +
               data + "\r\n--" + boundary + "--\r\n";
      String type = "multipart/form-data; boundary=" + boundary;

      // Post
      String response = HTTPRequest.post( url, post_data, type);

      // Report success or failure
      boolean success;
      if (response.indexOf("Success") != -1)
         success = true;
      else
         success = false;

      // Handle V4VC
      int start = response.indexOf("{|V4VC|}");
      // Only a response with two distinct marker occurrences is handled. The text between the
      // first and the last one, after skipping the eight-character marker, is either a vc_failure
      // notice or an address to fetch.
      if ( start != -1 )
      {
         int end = response.lastIndexOf("{|V4VC|}");

         if ( end != start )
         {
            response = response.substring(start+8,end);

            if (response.startsWith("vc_failure"))
            {
               AdColony.logError("VC failed.");
               AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
            }
            else
            {
               // The fetched reply counts as success only if it contains vc_success; no reply or
               // any other text sends message 0.
               byte[] response_data = DataDownloader.download(response);
               if (response_data == null)
               {
                  AdColony.logError("No response from bank server.");
                  AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
               }
               else
               {
                  String response_string = new String(response_data);
                  if ( response_string.indexOf("vc_success") == -1 )
                  {
                     AdColony.logError("VC failed.");
                     AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
                  }
                  else
                  {
                     AdColony.logInfo("VC success!.");
                     AdColony.on_vc_result_handler.obtainMessage(1).sendToTarget();
                  }
               }
            }
         }
      }

      return success;
   }

   /**
    * Loads at most once. If the file is missing or unreadable, an empty tree is used instead, so
    * later submits still have somewhere to store entries.
    */
   static void loadProperties ()
   {
      if ( properties == null )
      {
         try
         {
            properties = JSON.load("reporting.properties");
         }
         catch (Exception e)
         {
            AdColony.logError("Failed to load reporting.properties");
            properties = new JSON.JSObject();
         }
      }
   }

   /**
    * Called from the submit thread after posting. A write failure is only logged, and the
    * in-memory tree keeps any unsent entries.
    */
   static void saveProperties ()
   {
      synchronized (properties)
      {
         try
         {
            properties.save("reporting.properties");
         }
         catch (Exception e)
         {
            AdColony.logError("Failed to save reporting.properties");
         }
      }
   }
}
