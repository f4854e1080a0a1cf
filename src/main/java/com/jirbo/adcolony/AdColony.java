/*
 * Holds the SDK's shared state in static fields: the current AdManager, the virtual currency
 * listeners, the tablet flag and the global ad-disable flag. configure() must run before anything
 * else. It tears down any previous AdManager, measures the screen diagonal and checks the memory
 * class, then configures the new AdManager, StateManager, Analytics and ReportingManager in that
 * order. The other helpers reach the host Activity through adManager(), which throws until
 * configure() has run. Virtual currency results arrive as Messages on on_vc_result_handler and go
 * to every registered listener, along with the name and amount held on AdColonyVideoAd.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** Entry point of the AdColony SDK: configuration, virtual currency listeners and shared helpers. */
public class AdColony
{
   /**
    * SDK version string; the tracking endpoints below carry the same version in their section
    * parameter.
    */
   static final String adc_version = "1.9.6";

   static final String LOGTAG = "AdColony";       // We use this tag for all output messages.
   /**
    * Kept in registration order with no duplicate check, so every entry is called back once per
    * result.
    */
   static ArrayList<AdColonyVirtualCurrencyListener> vc_listeners = new ArrayList<AdColonyVirtualCurrencyListener>();
   private static AdManager ad_manager;  // AdManager, manages zone info.
   /**
    * Set by configure() from the physical screen diagonal, and left unchanged if the measurement
    * throws.
    */
   static boolean is_tablet = false;

   /**
    * Server endpoints for configuration, serving and tracking requests, grouped so callers refer
    * to them by name.
    */
   public static class URLS
   {
      static final String server_base                = "http://www.adserver.example/clients/";
      static final String track_base                 = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=";
      static final String error_report               = "http://www.adserver.example/clients/index.php?section=tracking&action=errorLog&devID=%@&appID=%@";
      static final String quvi_reporting             = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyRevised";
      static final String combined_json              = "http://www.adserver.example/clients/index.php?section=serve&action=adConfig";
      static final String video_json                 = "http://www.adserver.example/clients/index.php?section=serve&output=json_quvy";
      static final String app_stats_tracking         = "http://www.adserver.example/clients/index.php?section=tracking&action=appTrack";
      static final String resource_json              = "http://www.adserver.example/clients/skins/resource_json.json";
      static final String track_video_request        = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidRequestTrack";
      static final String track_video_info           = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidInfoTrack";
      static final String track_video_impression     = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack";
      static final String track_video_start          = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidStartTrack";
      static final String track_video_continue       = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidContinueTrack";
      static final String track_video_download       = "http://www.adserver.example/clients/index.php?section=tracking_1_9_6&action=acVidDownloadTrack";
      static final String quvi_ad_request            = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyRequestTrack";
      static final String quvi_ad_info_click         = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyInfoTrack";
      static final String quvi_ad_impression         = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyImpressionTrack";
      static final String quvi_ad_start              = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyStartTrack";
      static final String quvi_ad_buy_click          = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyDownloadTrack";     
      static final String quvi_ad_continue           = "http://www.adserver.example/clients/index.php?section=tracking&action=quvyContinueTrack"; 
   }
   
   /** true if all ads are disabled. */
   static boolean ads_disabled;

   /** Enables or disables all ads. */
   static void enable(boolean setting)
   {
      // Stored inverted so that the default false means ads are enabled. configure() also sets it
      // to true on low-memory devices, and a later enable(true) clears that.
      ads_disabled = !setting;
   }

   /** returns true if AdColony.configure has previously been called. */
   public static boolean isConfigured()
   {
      return ad_manager != null;
   }

   /** Call this at least once before using any other aspects of AdColony. Calling it again
       replaces the current configuration. */
   public static void configure(Activity activity, String app_version, String... ids)
   {
      // tear down the current AdManager if it exists
      if (ad_manager != null)
      {
         // ids[0] is taken as the app ID, so ids must hold at least one element once a manager
         // exists. A different ID only raises a toast, and the old manager is replaced either way.
         // trace() needs activity(), so this must run before ad_manager is cleared.
         if (!ad_manager.app_id.equals(ids[0]))
            trace("ADC configure() called twice");
         ad_manager.terminate();
         ad_manager = null;
      }

      // determine if the current device is a tablet
      try
      {
         DisplayMetrics dm = activity.getResources().getDisplayMetrics();
         // Pixels divided by dots per inch give inches. For example, 1280x800 at 160 dpi is 8 x 5
         // inches, a diagonal of about 9.4, so it counts as a tablet. 480x800 at 240 dpi is 2 x
         // 3.33 inches, a diagonal of about 3.9, so it does not.
         float width  = dm.widthPixels/dm.xdpi;
         float height = dm.heightPixels/dm.ydpi;
         is_tablet = Math.sqrt(Math.pow(width,2) + Math.pow(height,2)) >= 6;
      }
      catch (Throwable t)
      {
         // On any failure is_tablet keeps its earlier value, which is false on the first call.
         Log.e(LOGTAG, "Failed to compute screen size", t);
      }

      // disable video ads if device has low memory
      if (!hasLargeMemory(activity))
         ads_disabled = true;

      // create a new AdManager
      ad_manager = new AdManager(activity);
      ad_manager.app_version = app_version;

      // The new AdManager is assigned before this and the following setup steps, so adManager()
      // and activity() already return the new instance while they run.
      StateManager.configure();

      // configure AdManager with the app ID and zone IDs
      ad_manager.configure(ids);

      // configure analytics
      if (Analytics.instance == null)
         new Analytics();
      // Analytics is built only once across configure() calls and reconfigured every time; this
      // line relies on the constructor having set Analytics.instance.
      Analytics.instance.configure(app_version);

      // configure reporting
      ReportingManager.configure();
   }

   /** Call this method to register an object which will handle Virtual Currency call backs
       from ads. The object must implement the AdColonyVirtualCurrencyListener interface. */
   public static void addVirtualCurrencyListener(AdColonyVirtualCurrencyListener listener)
   {
      // There is no null or duplicate check, so a listener added twice is called twice per result.
      vc_listeners.add(listener);
   }

   /** Call this method to unregister an object previously configured as a Virtual Currency
       callback handler. AdColony keeps a list of active Virtual Currency listeners; this may
       be necessary if the AdColonyVirtualCurrencyListener object has a short life cycle. */
   public static void removeVirtualCurrencyListener(AdColonyVirtualCurrencyListener listener)
   {
      // ArrayList.remove drops only the first matching entry, so a listener added twice needs two
      // calls.
      vc_listeners.remove(listener);
   }

   /** Returns the AdColony ID string of the current mobile device. */
   public static String deviceID()
   {
      return Installation.id(activity());
   }

   /**
    * The no-argument Handler binds to the Looper of the thread that initialises this class. The
    * result travels in Message.what, where nonzero means success and zero means failure.
    */
   static Handler on_vc_result_handler = new Handler()
   {
      @Override
      /** Transfers the result of an incentivized video ad to the user of this library. */
      public void handleMessage(Message m)
      {
         onVirtualCurrencyResult(m.what != 0);
      }
   };

   /**
    * The file helpers and trace() all go through here, so each of them throws before configure()
    * has run.
    */
   static Activity activity()
   {
      return adManager().activity;
   }

   /** Creates a stream for reading from a private input file. */
   static FileInputStream openPrivateInputFile(String path) throws IOException
   {
      return activity().openFileInput(path);
   }

   /** Creates a stream for writing to a private output file. */
   static FileOutputStream openPrivateOutputFile(String path) throws IOException
   {
      return activity().openFileOutput(path, Context.MODE_PRIVATE);
   }

   static AdManager adManager()
   {
      if (ad_manager == null)
         throw new RuntimeException("AdColony.configure() must be called before any other AdColony methods.");
      return ad_manager;
   }

   static void logInfo(String message) 
   {
      Log.i(LOGTAG, message);
   }

   static void logDebug(String message) 
   {
      Log.i(LOGTAG, message);
   }

   static void logError (String message)
   {
      Log.e(LOGTAG, message);
   }
   
   /** Displays a toast showing the specified message. */
   static void trace(String message)
   {
      Toast.makeText(activity(), message, Toast.LENGTH_SHORT).show();
   }
   
   /**
    * Reads the per-app heap limit in megabytes through reflection, and only a value above 16
    * counts as large: 24 returns true, 16 returns false. Any reflection failure is logged as 16 MB
    * and returns false, which makes configure() disable ads.
    */
   static boolean hasLargeMemory(Activity activity)
   {
      Class activity_manager_class = null;

      // getMemoryClass is looked up by reflection
      try
      {
         activity_manager_class = Class.forName("android.app.ActivityManager" );
         ActivityManager mgr = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
         Method m_getMemoryClass = activity_manager_class.getDeclaredMethod("getMemoryClass",(Class[])null);
         int mb = (Integer)m_getMemoryClass.invoke(mgr);
         logInfo("Device memory class: " + mb + " MB");
         return (mb > 16);
      }
      catch (Exception e)
      {
         logInfo("Device memory class: 16 MB");
      }

      return false;
   }
   
   static void onVirtualCurrencyResult(boolean success)
   {
      // Both values are read from static fields at dispatch time, so every listener receives the
      // same name and amount, the ones last stored on AdColonyVideoAd.
      String vc_name = AdColonyVideoAd.vc_name;
      int vc_amount = AdColonyVideoAd.vc_amount;
      // The loop iterates the live list, so a callback that adds or removes listeners would make
      // the ArrayList iterator throw ConcurrentModificationException.
      for(AdColonyVirtualCurrencyListener listener : vc_listeners)
         listener.onVirtualCurrencyResult(success, vc_name, vc_amount);
   }
}
