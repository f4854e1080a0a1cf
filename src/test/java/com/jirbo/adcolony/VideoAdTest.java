/*
 * Robolectric tests of the video ad path. A request goes from the game or AdColonyVideoAd.show to
 * the AdColonyVideo activity and its end card. Covered are playback to the end, the video_finished
 * game event, end card links, replay and close, play caps, interval and expiry, and the tablet
 * overlay across a display change. Virtual currency rewards are covered with their listener,
 * server refusal and daily cap.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.jirbo.reliantball.GameEvents;
import com.jirbo.reliantball.ReliantBall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest
{
  @Test
  public void playsAReadyAdFromTheGameAndTellsItWhenDone() throws Exception
  {
    ReliantBall game = Ads.start (true);
    game.jniShowAdColonyVideoAd();
    AdColonyVideo ad = Ads.play (game).get();
    // The fullscreen subclass is used because launch sets is_tablet to false.
    assertTrue (ad instanceof AdColonyFullscreen);
    assertTrue (ad.video_view.isPlaying());
    // The game hears nothing at the video's end; the event comes only after the end card's
    // continue button closes the ad.
    assertFalse (GameEvents.has ("AdColony::video_finished"));
    Ads.toEnd();
    assertTrue (AdColonyVideo.video_finished);
    Ads.await (() -> Ads.received ("action=quvyImpressionTrack"));
    Ads.press (ad, 4);
    assertTrue (ad.isFinishing());
    assertTrue (GameEvents.has ("AdColony::video_finished"));
    Ads.await (() -> Ads.received ("action=quvyContinueTrack"));
  }

  @Test
  public void withNoAdReadyOrAdsDisabledTheGameIsToldAtOnce() throws Exception
  {
    // With no storage no ad is downloaded, so the game is told at once.
    ReliantBall game = Ads.start (false);
    game.jniShowAdColonyVideoAd();
    assertTrue (GameEvents.has ("AdColony::video_finished"));

    game = Ads.start (true);
    AdColony.ads_disabled = true;
    game.jniShowAdColonyVideoAd();
    assertTrue (GameEvents.has ("AdColony::video_finished"));
    // Disabled ads start no activity.
    assertNull (shadowOf (game).getNextStartedActivity());
  }

  @Test
  public void playCapsIntervalAndExpiryHold() throws Exception
  {
    Ads.start (true);
    AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo ("ADCOLONY_ZONE_ID");
    // With max_interval 2 and the counter at 0, three requests go shown, skipped, shown.
    zone.properties.set ("max_interval", "2");
    zone.setCurInterval (0);
    assertTrue (new AdColonyVideoAd().show (null));
    assertFalse (new AdColonyVideoAd().show (null));
    assertTrue (new AdColonyVideoAd().show (null));

    zone.properties.set ("max_interval", "1");
    zone.setCurInterval (0);
    // A cap one above the current play count allows exactly one more play.
    zone.properties.set ("max_plays", "" + (zone.getCurPlays() + 1));
    assertTrue (new AdColonyVideoAd().show (null));
    assertFalse (new AdColonyVideoAd().show (null));

    // -1 lifts the play cap, so the refusal that follows comes from the past expiration date
    // alone.
    zone.properties.set ("max_plays", "-1");
    zone.videos.get (0).properties.set ("expiration", "2001-02-03T00:00:00Z");
    assertFalse (new AdColonyVideoAd().show (null));
  }

  @Test
  public void endCardOpensLinksReplaysAndCloses() throws Exception
  {
    ReliantBall game = Ads.start (true);
    int[] told = new int[1];
    new AdColonyVideoAd().show (() -> ++told[0]);
    AdColonyVideo ad = Ads.play (game).get();
    Ads.toEnd();

    // Button 1 opens AdColonyBrowser on the info page.
    Ads.press (ad, 1);
    Intent page = shadowOf (ad).getNextStartedActivity();
    AdColonyBrowser browser = Robolectric.buildActivity (AdColonyBrowser.class, page).setup().get();
    View web_view = shadowOf (browser).getContentView();
    assertEquals ("http://www.adserver.example/clients/info.html", shadowOf ((WebView) web_view).getLastLoadedUrl());

    // Button 2 sends the store link as an ACTION_VIEW intent.
    Ads.press (ad, 2);
    Intent store = shadowOf (ad).getNextStartedActivity();
    assertEquals (Intent.ACTION_VIEW, store.getAction());
    assertEquals ("market://details?id=com.example.game", store.getDataString());

    // Button 3 replays: video_finished is reset and playback restarts near 0.
    Ads.press (ad, 3);
    assertFalse (AdColonyVideo.video_finished);
    assertTrue (ad.video_view.isPlaying());
    assertTrue (ad.video_view.getCurrentPosition() < 1000);
    Ads.toEnd();

    // Continue is touched and back pressed before its 250 ms delay has passed, yet the callback
    // must run exactly once.
    Ads.touch (ad, 4);
    ad.onKeyDown (KeyEvent.KEYCODE_BACK, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue (ad.isFinishing());
    Ads.idleFor (300);
    assertEquals (1, told[0]);
    // Info and buy presses each produce their own report.
    Ads.await (() -> Ads.received ("action=quvyInfoTrack") && Ads.received ("action=quvyDownloadTrack"));
  }

  @Test
  public void overlayRebuildsForANewDisplaySizeAndResumesWhereItWas() throws Exception
  {
    ReliantBall game = Ads.start (true);
    // Tablet mode selects the overlay activity.
    AdColony.is_tablet = true;
    new AdColonyVideoAd().show (null);
    ActivityController<AdColonyVideo> controller = Ads.play (game);
    AdColonyVideo ad = controller.get();
    assertTrue (ad instanceof AdColonyOverlay);
    Ads.idleFor (1000);
    RuntimeEnvironment.setQualifiers ("w800dp-h1280dp");
    // The same activity survives the change to 800 by 1280 dp, resizes the video to 1280 high and
    // keeps playing from at least 1000 ms.
    controller.configurationChange();
    assertSame (ad, controller.get());
    assertEquals (1280, ad.video_view.getLayoutParams().height);
    assertTrue (ad.video_view.isPlaying());
    assertTrue (ad.video_view.getCurrentPosition() >= 1000);

    // A pause followed by a resume continues from where playback was rather than restarting.
    controller.pause().resume();
    Ads.idleFor (0);
    assertTrue (ad.video_view.isPlaying());
    assertTrue (ad.video_view.getCurrentPosition() >= 1000);
  }

  @Test
  public void rewardsVirtualCurrencyAfterTheAd() throws Exception
  {
    ReliantBall game = Ads.start (true);
    List<String> results = new ArrayList<String>();
    AdColonyVirtualCurrencyListener listener = (success, name, amount) -> results.add (success + " " + name + " " + amount);
    // Fails the test if called, proving that removal works.
    AdColonyVirtualCurrencyListener removed = (success, name, amount) -> fail();
    AdColony.addVirtualCurrencyListener (removed);
    AdColony.removeVirtualCurrencyListener (removed);
    AdColony.addVirtualCurrencyListener (listener);
    try
    {
      AdColonyVideoAd ad = new AdColonyVideoAd ("ADCOLONY_ZONE_ID");
      ad.zone_info = AdColony.adManager().findVideoZoneInfo ("ADCOLONY_ZONE_ID");
      ad.zone_info.setLastVCPlayDate ("never");
      assertTrue (ad.virtualCurrencyRewardAvailable());
      // 25 and Coins come from the zone's configuration.
      assertEquals (25, ad.virtualCurrencyRewardAmount());
      assertEquals ("Coins", ad.virtualCurrencyName());
      assertTrue (ad.showForVirtualCurrencyReward (null));
      AdColonyVideo video = Ads.play (game).get();
      Ads.toEnd();
      Ads.await (() -> results.size() == 1);
      assertEquals ("true Coins 25", results.get (0));
      Ads.press (video, 4);

      // When the server refuses, the listener hears false with the same name and amount.
      Ads.server.vc_refused = true;
      assertTrue (new AdColonyVideoAd ("ADCOLONY_ZONE_ID").showForVirtualCurrencyReward (null));
      Ads.play (game);
      Ads.toEnd();
      Ads.await (() -> results.size() == 2);
      assertEquals ("false Coins 25", results.get (1));
    }
    finally
    {
      // Static server and listener state is restored even if an assert fails.
      Ads.server.vc_refused = false;
      AdColony.removeVirtualCurrencyListener (listener);
    }
  }

  @Test
  public void virtualCurrencyHoldsItsDailyCapAndUnknownZones() throws Exception
  {
    Ads.start (true);
    AdColonyVideoAd unknown = new AdColonyVideoAd ("no_such_zone");
    assertFalse (unknown.virtualCurrencyRewardAvailable());
    assertEquals (0, unknown.virtualCurrencyRewardAmount());
    // Unknown zones give no reward, 0 and "undefined".
    assertEquals ("undefined", unknown.virtualCurrencyName());

    AdColonyVideoAd ad = new AdColonyVideoAd ("ADCOLONY_ZONE_ID");
    AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo ("ADCOLONY_ZONE_ID");
    zone.setLastVCPlayDate ("never");
    // Three awards in a day exhaust the reward; after that, showForVirtualCurrencyReward returns
    // false but still calls its callback.
    for (int award = 0; award < 3; ++award)
    {
      assertTrue (ad.virtualCurrencyRewardAvailable());
      zone.awardVirtualCurrency();
    }
    assertFalse (ad.virtualCurrencyRewardAvailable());
    boolean[] told = new boolean[1];
    assertFalse (ad.showForVirtualCurrencyReward (() -> told[0] = true));
    assertTrue (told[0]);
  }
}
