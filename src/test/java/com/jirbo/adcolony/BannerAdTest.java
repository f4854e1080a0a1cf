/*
 * Tests AdColonyBannerAd. One test covers loading a zone's banner page, the reload 30 seconds
 * later with the zone's updated url, hide and show detaching and reattaching the WebView, and
 * links leaving as ACTION_VIEW intents. The other covers layout tags of url, width, height and
 * zone, logs for malformed entries, and sizes taken from a windowtype query parameter.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.jirbo.reliantball.ReliantBall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest
{
  static final String page = "http://www.adserver.example/clients/banner.html";

  @Test
  public void loadsTheZonesBannerAndReloadsHidesShowsAndFollowsLinks() throws Exception
  {
    ReliantBall game = Ads.start (true);
    // Configures again with banner_zone so that its zone info exists before the banner is built.
    AdColony.configure (game, "1.0", "ADCOLONY_APP_ID", "banner_zone");
    Ads.await (() -> ! AdColony.adManager().refreshing);
    AdColonyBannerAd banner = new AdColonyBannerAd (game, "banner_zone");
    assertEquals (page, shadowOf (banner.web_view).getLastLoadedUrl());

    // Only the next reload picks this up: at 29000 ms the old page is still loaded, and at 30000
    // ms the new one is.
    banner.zone_info.properties.set ("url", page + "?next");
    Ads.idleFor (29000);
    assertEquals (page, shadowOf (banner.web_view).getLastLoadedUrl());
    Ads.idleFor (1000);
    assertEquals (page + "?next", shadowOf (banner.web_view).getLastLoadedUrl());

    WebViewClient client = shadowOf (banner.web_view).getWebViewClient();
    banner.hide();
    // A page that finishes loading while the banner is hidden must not reattach the WebView.
    client.onPageFinished (banner.web_view, page);
    assertTrue (banner.isHidden());
    assertEquals (0, banner.getChildCount());
    banner.show();
    assertFalse (banner.isHidden());
    assertSame (banner.web_view, banner.getChildAt (0));
    // After show, laying out the banner reloads the page once.
    banner.layout (0, 0, 480, 75);
    assertEquals (1, shadowOf (banner.web_view).getReloadInvocations());
    banner.hide();
    assertEquals (0, banner.getChildCount());

    // Returning true means the banner handles the link itself, sending the game an ACTION_VIEW
    // intent rather than navigating in the WebView.
    assertTrue (client.shouldOverrideUrlLoading (banner.web_view, "http://www.example.com/game"));
    Intent view = shadowOf (game).getNextStartedActivity();
    assertEquals (Intent.ACTION_VIEW, view.getAction());
    assertEquals ("http://www.example.com/game", view.getDataString());
  }

  @Test
  public void readsTheLayoutTagAndTheSizeFromTheUrl() throws Exception
  {
    ReliantBall game = Ads.start (true);
    // "50px" is logged as malformed yet still yields 50, and the unknown key "color" is logged and
    // ignored.
    AdColonyBannerAd banner = new AdColonyBannerAd (game, Robolectric.buildAttributeSet()
      .addAttribute (android.R.attr.tag, "url:" + page + "|width:300|height:50px|color:red").build());
    assertTrue (banner.custom);
    assertEquals (page, shadowOf (banner.web_view).getLastLoadedUrl());
    assertEquals (300, banner.banner_width);
    assertEquals (50, banner.banner_height);
    assertTrue (ShadowLog.getLogsForTag ("AdColony").stream().anyMatch (log -> log.msg.startsWith ("Malformed 'height'")));
    assertTrue (ShadowLog.getLogsForTag ("AdColony").stream().anyMatch (log -> log.msg.equals ("Malformed tag 'color:red' in banner layout.")));

    // A zone tag sets zone_id and leaves custom false.
    banner = new AdColonyBannerAd (game, Robolectric.buildAttributeSet().addAttribute (android.R.attr.tag, "zone:banner_zone").build());
    assertEquals ("banner_zone", banner.zone_id);
    assertFalse (banner.custom);

    // windowtype picks the size: banner728x90 gives a width of 728, and bannerwide gives 320 by
    // 50.
    assertEquals (728, new AdColonyBannerAd (game, page + "?windowtype=banner728x90&x=1", 0, 0).banner_width);
    banner = new AdColonyBannerAd (game, page + "?windowtype=bannerwide", 0, 0);
    assertEquals (320, banner.banner_width);
    assertEquals (50, banner.banner_height);
  }
}
