/*
 * Measures how long the host app stays in the foreground and reports each session. configure loads
 * or creates the analytics.properties JSON, fills in device and app fields, and starts a
 * MonitorThread that checks once a second whether this process is in the foreground. Each switch
 * from active to inactive adds one play, its seconds and a session entry, then posts the
 * properties on a new AnalyticsSubmission thread. The properties object is shared between threads
 * and guarded by this instance's lock.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

class Analytics
{
   JSON.JSObject properties;
   boolean active;
   long start_time_ms;
   
   MonitorThread update_thread;
   
   /**
    * 10 minutes, in milliseconds.
    */
   final static long AUTOREFRESH_INTERVAL_MS = 10 * 60 * 1000;
   
   public void configure(String app_version)
   {
      // Properties are loaded only on the first configure; an unreadable file starts an empty
      // object.
      if (properties == null)
      {
         try
         {
            properties = JSON.load("analytics.properties");
         }
         catch (Exception e)
         {
            AdColony.logError("Failed to load analytics.properties");
            properties = new JSON.JSObject();
         }
      }
      
      if (!properties.contains("d_session_times"))
         properties.set("d_session_times", new JSON.JSArray());
      
      properties.set("device_os", System.getProperty("os.version"));
      properties.set("appver", app_version);
      properties.set("device_id", AdColony.deviceID());
      properties.set("device_type", Build.MODEL);
      properties.set("app_id", AdColony.adManager().app_id);
      
      if (!properties.contains("d_plays"))
         properties.set("d_plays", 0L);
      
      if (!properties.contains("d_time"))
         properties.set("d_time", 0L);
      
      // configure marks the app active and starts timing; a second call logs an error but still
      // restarts timing.
      if (active)
         AdColony.logError("Activity monitor restarted.");
      active = true;
      start_time_ms = System.currentTimeMillis();

      AdColony.logDebug("Activity monitor started.");
      
      // The old thread sees its volatile flag within about a second and exits after running its
      // own shutdown steps.
      if (update_thread != null)
         update_thread.terminate = true;
      update_thread = new MonitorThread();
      new Thread(update_thread).start();
   }
   
   void saveProperties()
   {
      try
      {
         properties.save("analytics.properties");
      }
      catch (Exception e)
      {
         AdColony.logError("Failed to save analytics.properties");
      }
   }
   
   void updateActiveStatus(boolean new_active_status)
   {
      String json_data;
      synchronized (this)
      {
         // Becoming or staying active triggers a refresh once more than 10 minutes have passed
         // since the last one.
         if (new_active_status && (System.currentTimeMillis() - AdManager.last_refresh_time_ms) > AUTOREFRESH_INTERVAL_MS)
            AdColony.adManager().startRefresh();

         // Only transitions matter; repeated polls with the same status return here.
         if (active == new_active_status)
            return;
         active = new_active_status;
         
         if (active)
         {
            start_time_ms = System.currentTimeMillis();
            return;
         }
         
         long end_time_ms = System.currentTimeMillis();
         // Example: active from 0 ms to 95,400 ms adds 1 to d_plays, 95 to d_time and an entry of
         // 95 to d_session_times.
         int seconds = (int)((end_time_ms - start_time_ms) / 1000);

         properties.set("d_plays", properties.getInt("d_plays") + 1);
         properties.set("d_time", properties.getInt("d_time") + seconds);
         properties.get("d_session_times").add(new JSON.JSNumber(seconds));

         // The JSON is taken inside the lock and sent outside it, so the network request never
         // holds the lock.
         json_data = properties.toJSON();
      }
      if (json_data != null)
         new AnalyticsSubmission(json_data);
   }
   
   class MonitorThread implements Runnable
   {
      volatile boolean terminate = false;
      
      public void run()
      {
         Activity activity = AdColony.activity();
         while (true)
         {
            try
            {
               Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }

            // The activity is captured once when the thread starts. When it finishes or terminate
            // is set, pending reports are flushed, state is unloaded and the current session is
            // closed before the thread exits.
            if (terminate || activity.isFinishing())
            {
               ReportingManager.flush();
               StateManager.unload();
               updateActiveStatus(false);
               return;
            }
            
            boolean active = false;
            
            int my_pid = android.os.Process.myPid();
            ActivityManager mgr = (ActivityManager)AdColony.activity().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
         
            // A missing process list, or no entry for this pid, counts as inactive.
            if (processes != null)
            {
               for (ActivityManager.RunningAppProcessInfo info : processes)
               {
                  if (info.pid == my_pid)
                  {
                     if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        active = true;
                     else
                        active = false;
                     break;
                  }
               }
            }
            
            updateActiveStatus(active);
         }
      } 
   }
   
   class AnalyticsSubmission implements Runnable
   {
      String json_data;
      
      AnalyticsSubmission(String json)
      {
         json_data = json;
         // Constructing a submission starts its thread.
         new Thread(this).start();
      }
      
      public void run()
      {
         // Submit analytics update...
         String base_url = "http://www.adservice.example/clients/index.php?section=tracking&action=appTrack";
         String url = URLSigner.sign(base_url + "&adcol_version=" + AdColony.adc_version,"YOUR_SIGNING_KEY");
         String response = HTTPRequest.post(url, json_data, "text/json");
         // Success is judged only by the response text containing " 200 " and "success".
         if (response.indexOf(" 200 ") != -1 && response.indexOf("success") != -1)
         {
            // If successfully sent analytics, clear our session info.
            synchronized (Analytics.this)
            {
               // Only on success are the sent sessions cleared; on failure they stay in the saved
               // file and go out with the next submission.
               properties.set("d_session_times", new JSON.JSArray());
               saveProperties();
            }
         }
         else
         {
            // Otherwise save a copy of our data to file...
            synchronized (Analytics.this)
            {
               saveProperties();
            }
         }
      }
   }
   
   /**
    * Latest instance, set by the constructor.
    */
   static Analytics instance;
   
  
   Analytics()
   {
      instance = this;
   }
}
