/*
 * Loads a banner page into a WebView and attaches the WebView as this layout's only child once the
 * page finishes loading, unless the banner is hidden. The page comes either from a fixed custom
 * URL or from the URL in a banner zone's properties, looked up through AdColony.adManager() on
 * each refresh(). refresh_handler drives repeated refreshes: every 100 ms until AdColony is
 * configured, every 5 s while the zone is missing, inactive or ads are disabled, and at the zone's
 * reload period otherwise. The loaded and hidden flags together decide whether the WebView is
 * attached, and onSizeChanged reloads the page and scales it to the view's width.
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** A view that shows a banner ad in a WebView, typically created through a
    "<com.jirbo.adcolony.AdColonyBannerAd>" entry in a View layout XML file. */
public class AdColonyBannerAd extends FrameLayout
{
   /**
    * Looked up again on every zone refresh, and also supplies the zone ID when none was given.
    */
   AdManager.BannerZoneInfo zone_info;
   WebView web_view;
   String  zone_id;
   String  url;
   boolean loaded;
   boolean hidden;
   /**
    * These defaults apply when no size is given; a zero in either one makes refresh() try to read
    * the size from the URL.
    */
   int     banner_width = 320;
   int     banner_height = 50;
   /**
    * When true, refresh() skips the zone lookup and loads url exactly as given.
    */
   boolean custom;

   public AdColonyBannerAd(Context context) 
   {
      super(context);
      web_view = new WebView(context);
      init();
   }

   public AdColonyBannerAd(Context context, String zone_id) 
   {
      super(context);
      this.zone_id = zone_id;
      web_view = new WebView(context);
      init();
   }

   public AdColonyBannerAd(Context context, String url, int width, int height) 
   {
      super(context);
      web_view = new WebView(context);
      this.url = url;
      banner_width = width;
      banner_height = height;
      custom = true;
      init();
   }

   /** Constructs a new AdColonyBannerAd object from the '|'-separated "tag" attribute
       (url:, zone:, width:, height:). */
   public AdColonyBannerAd(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      web_view = new WebView(context);

      // Reads the android:tag attribute. For example, "url:X|width:300|height:250" sets custom to
      // true, url to X and the size to 300x250. Unknown or malformed parts are logged and skipped,
      // and the defaults are kept.
      String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
      if (tag != null)
      {  
         String[] parts = tag.split("\\|");
         for (String part : parts)
         {
            if (part.startsWith("url:"))
            {
               custom = true;
               // Everything after the prefix becomes the URL; because the tag is split on '|', the
               // URL cannot contain that character.
               url = part.substring(4);
            }
            else if (part.startsWith("zone:"))
            {
               zone_id = part.substring(5);
            }
            else if (part.startsWith("width:"))
            {
               try
               {
                  // A value such as "300px" fails to parse, so the error is logged and the width
                  // stays at its previous value.
                  banner_width = Integer.parseInt(part.substring(6));
               }
               catch (NumberFormatException e)
               {
                  AdColony.logError("Malformed 'width' in banner layout - must be followed by an integer number of pixels (do not specify 'px').");
               }
            }
            else if (part.startsWith("height:"))
            {
               try
               {
                  banner_height = Integer.parseInt(part.substring(7));
               }
               catch (NumberFormatException e)
               {
                  AdColony.logError("Malformed 'height' in banner layout - must be followed by an integer number of pixels (do not specify 'px').");
               }
            }
            else
            {
               AdColony.logError("Malformed tag '" + part + "' in banner layout.");
            }
         }
      }

      init();
   }

   protected void init() 
   {
      web_view.setWebViewClient(new WebViewClient()
      {
         public void onPageFinished(WebView view, String url) 
         {
            // Set even while hidden, so that show() can attach the page later without reloading
            // it.
            loaded = true;
            if (!hidden)
            {
               removeAllViews();
               // All previous children are removed first, so the layout never holds more than one
               // WebView.
               addView(web_view, new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
            }
         }

         public void onReceivedError(WebView view, int error_code, String error_description, String failing_url)
         {
            AdColony.logError("BannerAd WebView error: " + error_description);
         }

         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            // Every link followed inside the banner opens in an external ACTION_VIEW activity, and
            // returning true stops the WebView from navigating itself.
            AdColony.activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
         }  
      });
      web_view.setVerticalScrollbarOverlay(true);
      web_view.setHorizontalScrollbarOverlay(true);
      // Until AdColony is configured, the first load is deferred and retried every 100 ms.
      if (AdColony.isConfigured())
         refresh();
      else
         refresh_handler.sendMessageDelayed(refresh_handler.obtainMessage(0), 100);
   }

   /** Returns true if the banner ad is currently hidden. */
   public boolean isHidden()
   {
      return hidden;
   }

   /** Shows a banner ad previously hidden with hide(). */
   public void show()
   {
      if (hidden)
      {
         hidden = false;
         if (loaded)
         {
            removeAllViews();
            addView(web_view, new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
         }
      }
   }

   /** Calling hide() causes a banner ad to be hidden, if it is currently visible on the screen. */
   public void hide()
   {
      if (!hidden)
      {
         hidden = true;
         if (loaded)
            removeAllViews();
      }
   }

   Handler refresh_handler = new Handler()
   {      
      public void handleMessage(Message m)
      {
         // Refreshes while unconfigured, since refresh() then reschedules itself, or while the
         // host activity is still running. Once the activity is finishing, no new message is
         // queued and the chain stops.
         if (!AdColony.isConfigured() || !AdColony.activity().isFinishing())
            refresh();
      }
   };

   /** Calling refresh() (whether done explicitly or as part of the regular refresh() scheduling) causes
       a banner ad to be reloaded from the ad server. */
   public void refresh()
   {
      if (!AdColony.isConfigured())
      {
         refresh_handler.sendMessageDelayed(refresh_handler.obtainMessage(0), 100);
         return;
      }

      if (!custom)
      {
         // determine the zone_id
         if (zone_id == null && zone_info != null)
            zone_id = zone_info.zone();

         // find the zone info for the determined zone_id
         zone_info = AdColony.adManager().findBannerZoneInfo(zone_id);
         // A missing or inactive zone, or disabled ads, retries after 5 s without loading anything
         // or scheduling a reload.
         if (zone_info == null || AdColony.ads_disabled || !zone_info.properties.getString("active").equals("YES"))
         {
            refresh_handler.sendMessageDelayed(refresh_handler.obtainMessage(0), 5000);
            return;
         }

         // schedule the next refresh if a reload period is provided
         int reload_period = zone_info.properties.getInt("reload_period", 0) * 1000;
         // The period is given in seconds, so 30 becomes 30000 ms. A zero or absent value means
         // this load is not followed by an automatic refresh.
         if (reload_period > 0) refresh_handler.sendMessageDelayed(refresh_handler.obtainMessage(0), reload_period);

         // get banner ad URL from zone info
         url = zone_info.properties.getString("url");
      }

      // if it's still unclear what size this banner is, and the banner URL is a standard ad server
      // link, try and parse default banner dimensions from the link format
      if (banner_width == 0 || banner_height == 0)
      {
         String delimiter = "windowtype=banner";
         // For a URL containing "windowtype=banner300x250&k=v", the text after the marker is cut
         // at '&' to "300x250", giving 300 and 250. If there is no '&', the text runs to the end
         // of the URL. If the marker is absent, both sizes stay as they were.
         int pos = url.indexOf(delimiter);
         if (pos != -1)
         {
            String part = url.substring(pos + delimiter.length());
            pos = part.indexOf('&');
            if (pos != -1) 
               part = part.substring(0,pos);

            String[] numbers = part.split("x");
            try
            {
               banner_width = Integer.parseInt(numbers[0]);
               banner_height = Integer.parseInt(numbers[1]);
            }
            catch (Exception e)
            {
               // Reached when a number fails to parse or there is no 'x', which makes numbers[1]
               // out of range; the size falls back to 320x50.
               banner_width = 320;
               banner_height = 50;
            }
         }
      }

      // load the fully formed custom or zone-specific banner ad
      AdColony.logInfo("Banner URL:  " + url);
      AdColony.logInfo("Size: " + banner_width + "x" + banner_height);
      web_view.loadUrl(url);
   }

   /** Scales the web view so the banner fills the new width. */
   public void onSizeChanged(int new_width, int new_height, int old_width, int old_height)
   {
      super.onSizeChanged(new_width, new_height, old_width, old_height);

      // Zero-sized layout passes are ignored.
      if (new_width == 0 || new_height == 0)
         return;

      if (loaded && !hidden)
      {
         // The WebView is detached and reloaded so that onPageFinished reattaches it at the new
         // size.
         loaded = false;
         removeAllViews();
         web_view.reload();
      }

      if (banner_width != 0 && banner_height != 0)
      {
         Display display = AdColony.activity().getWindowManager().getDefaultDisplay();
         display.getWidth();
         display.getHeight();
         // The scale is a percentage, truncated: view width / banner width * 100. A 480 px view
         // showing a 320 px banner gives 150.
         web_view.setInitialScale((int)(100*(new_width * 1.0/banner_width)));
      }
   }
}
