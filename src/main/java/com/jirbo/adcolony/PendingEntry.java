/*
 * Records one reporting event: its type, the ad's zone, a GMT timestamp and, when video info is
 * given, the ad id and the video's file name (the last segment of its URL). ReportingManager
 * queues these entries and later groups them by type and key.
 */
package com.jirbo.adcolony;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PendingEntry
{
   String type;
   String zone_id;
   String ad_id;
   String video_id;
   String time;
   boolean for_vc;
   
   static String timeOffset()
   {
      SimpleDateFormat format = new SimpleDateFormat("Z",Locale.US);
      return format.format(new Date());
   }

   PendingEntry(String t, AdColonyVideoAd ad, AdManager.VideoInfo vi, boolean fvc)
   {
      type = t;
      for_vc = fvc;

      zone_id = ad.zone_info.zone();

      SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
      time = date_format.format(new Date());
      
      if ( vi != null )
      {
         ad_id = vi.adID();
         video_id = vi.videoID();
         // When the digits after the first 'X' in the video id are nonzero, they become a suffix
         // on the time. For example, an id ending in X3 gives a time ending in Z-3. A tail that
         // does not parse as a number leaves the time unchanged.
         int x_index = video_id.indexOf('X');
         try
         {
            int server_pass = Integer.parseInt(video_id.substring(x_index + 1));
            if ( server_pass != 0 )
               time = time + "-" + server_pass;
         }
         catch (NumberFormatException ex) {}
         video_id = vi.videoURL();
         video_id = video_id.substring(video_id.lastIndexOf('/') + 1);
      }
   }

   public String toString()
   {
      return type + " : " + zone_id;
   }

}
