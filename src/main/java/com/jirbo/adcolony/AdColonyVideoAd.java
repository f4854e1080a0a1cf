/*
 * Requests and launches one video ad for a zone and reports how it ended. show picks a zone and a
 * video through AdManager, logs the request and start, resets the shared static state of
 * AdColonyVideo, and starts the tablet or full-screen activity. onFinished is the single exit,
 * called by the activity or on failure here; it awards virtual currency, starts a refresh and
 * notifies the listener.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;

public final class AdColonyVideoAd
{  
   /**
    * Reward name and amount, copied from the zone just before a currency-reward show.
    */
   static int vc_amount;
   static String vc_name;
   boolean for_vc;
   
   String zone_id;
   AdColonyVideoListener listener;
   AdManager.VideoInfo video_info;
   AdManager.VideoZoneInfo zone_info;
   
   /**
    * With no zone given, the default zone from findVideoZoneInfo is used and its id kept; zone_id
    * stays null if there is no default zone.
    */
   public AdColonyVideoAd()
   {
      zone_info = AdColony.adManager().findVideoZoneInfo();
      if (zone_info != null)
         zone_id = zone_info.zone();
   }
   
   public AdColonyVideoAd(String zone)
   {
      zone_id = zone;
   }
      
   /**
    * Reports availability from AdManager alone, without checking this ad's zone.
    */
   public boolean isReady()
   {
      return AdColony.adManager().isVideoAvailable();
   }

   public boolean show(AdColonyVideoListener l)
   {
      return show(l, false);
   }

   public boolean showForVirtualCurrencyReward(AdColonyVideoListener l)
   {
      // When no reward is available, the listener is still notified through onFinished(false)
      // before returning false.
      if (virtualCurrencyRewardAvailable() == false)
      {
         listener = l;
         onFinished(false);
         return false;
      }
      vc_name = zone_info.vcRewardName();
      vc_amount = zone_info.vcRewardAmount();
      return show(l, true);
   }

   boolean show(AdColonyVideoListener l, boolean for_virtual_currency)
   {
      listener = l;
      for_vc = for_virtual_currency;
      // zone_info is looked up again on every show.
      if (zone_id == null)
         zone_info = AdColony.adManager().findVideoZoneInfo();
      else
         zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
         
      // Disabled ads or an unknown zone notify the listener of failure and fall through to return
      // false.
      if (AdColony.ads_disabled || zone_info == null)
         onFinished(false);
      else
      {
         video_info = zone_info.chooseVideo();
         // A missing or not-ready video, or a false updateCurInterval, aborts before anything is
         // logged or counted.
         if (video_info == null || video_info.isReady() == false || zone_info.updateCurInterval() == false)
         {
            onFinished(false);
            return false;
         }
         
         ReportingManager.logVideoRequest(this);
         
         zone_info.setCurPlays(zone_info.getCurPlays()+1);
         {
            ReportingManager.logVideoStart(this);
            Activity activity = AdColony.activity();
            // These statics must be reset before the activity starts, because it reads them in
            // onCreate and onResume; a zero video size makes it size itself from the display.
            AdColonyVideo.video_ad = this;
            AdColonyVideo.video_finished = false;
            AdColonyVideo.video_seek_to_ms = 0;
            AdColonyVideo.video_width = 0;
            AdColonyVideo.video_height = 0;
            AdColonyVideo.is_replay = false;
            if (AdColony.is_tablet)
               activity.startActivity(new Intent(activity, AdColonyOverlay.class));
            else
               activity.startActivity(new Intent(activity, AdColonyFullscreen.class));
            return true;
         }
      }
      return false;
   }
   
   public boolean virtualCurrencyRewardAvailable()
   {
      if (refreshZoneInfo())
         return zone_info.virtualCurrencyAvailable();
      return false;
   }
   
   public int virtualCurrencyRewardAmount()
   {
      if (refreshZoneInfo())
         return zone_info.vcRewardAmount();
      return 0;
   }
   
   public String virtualCurrencyName()
   {
      if (refreshZoneInfo())
         return zone_info.vcRewardName();
      return "undefined";
   }
   
   boolean refreshZoneInfo()
   {
      // Without a zone id the currency getters report nothing: false, 0 and "undefined".
      if (zone_id == null)
         return false;
      zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
      return zone_info != null;
   }
   
   void onFinished(boolean success)
   {
      // Currency is awarded only for a successful view of a reward show.
      if (success && for_vc)
         zone_info.awardVirtualCurrency();

      AdColony.adManager().startRefresh();
      if (listener != null)
         listener.onAdColonyVideoFinished();
   }
}
