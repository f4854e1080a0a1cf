/*
 * Robolectric tests of the ad configuration cycle. The first checks that a start downloads every
 * asset and saves the zone and resource properties. It then checks that a relaunch keeps unchanged
 * files, deletes unlisted ones and keeps the device ID. The second checks that with no storage
 * room nothing downloads, and that DataDownloader leaves no file behind for a wrong hash or a
 * second URL.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;

import com.jirbo.reliantball.ReliantBall;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigurationTest
{
  static final String[] files = { "info-icon-normal.png", "info-icon-pushed.png", "buy-icon-normal.png",
    "buy-icon-pushed.png", "replay-icon-normal.png", "replay-icon-pushed.png", "continue-icon-normal.png",
    "continue-icon-pushed.png", "ad.mp4", "endcard.png" };

  @Test
  public void fetchesSavesAndReloadsTheConfiguration() throws Exception
  {
    ReliantBall game = Ads.start (true);
    for (String name : files)
      assertTrue (name, Ads.data (name).exists());
    assertTrue (new File (game.getFilesDir(), "zone.properties").exists());
    assertTrue (new File (game.getFilesDir(), "resource.properties").exists());
    assertTrue (Ads.received ("&app_version=1.0&"));
    String device_id = AdColony.deviceID();

    // A known timestamp lets the later assert prove that the relaunch did not rewrite ad.mp4.
    Ads.data ("ad.mp4").setLastModified (1000000);
    // A file the configuration does not list, which the refresh must delete.
    Ads.data ("old.mp4").createNewFile();
    Ads.server.requests.clear();
    Ads.launch (true);
    // The saved configuration makes the video available before the relaunch's refresh finishes.
    assertTrue (AdColony.adManager().isVideoAvailable());
    Ads.await (() -> ! AdColony.adManager().refreshing);
    assertEquals (1000000, Ads.data ("ad.mp4").lastModified());
    assertFalse (Ads.data ("old.mp4").exists());
    assertEquals (device_id, AdColony.deviceID());
    assertTrue (Ads.received ("zid=ADCOLONY_ZONE_ID"));
  }

  @Test
  public void keepsNoFileWithAWrongHashAndDownloadsNothingWithoutRoom() throws Exception
  {
    Ads.start (false);
    assertTrue (AdColony.adManager().storage_full);
    assertFalse (Ads.data ("ad.mp4").exists());
    assertFalse (AdColony.adManager().isVideoAvailable());

    String path = Ads.data ("ad.mp4").getPath();
    // The expected hash "0123" is one the downloaded file does not have, so success stays false.
    DataDownloader downloader = new DataDownloader ("http://www.adserver.example/clients/videos/ad.mp4", path, 0, "0123");
    downloader.run();
    assertFalse (downloader.success);
    new DataDownloader ("http://www.adserver.example/clients/videos/none.mp4", Ads.data ("none.mp4").getPath(), 0, null).run();
    // The prefix match also counts files whose names carry extra suffixes after ad.mp4 or
    // none.mp4, so no leftover of either download may remain.
    assertEquals (0, new File (AdColony.adManager().data_dir).list ((dir, name) -> name.startsWith ("ad.mp4") || name.startsWith ("none.mp4")).length);
  }
}
