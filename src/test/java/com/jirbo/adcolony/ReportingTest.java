/*
 * Tests ReportingManager end to end. It posts request and start events, keeps unsent ones in
 * reporting.properties while the server is down and resends them on submit. When the server
 * refuses one zone, only that zone's entries are kept.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;

import com.jirbo.reliantball.ReliantBall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest
{
  @Test
  public void postsEventsAndKeepsWhatCouldNotBeSent() throws Exception
  {
    ReliantBall game = Ads.start (true);
    File saved = new File (game.getFilesDir(), "reporting.properties");
    // Checks that plain HTTPRequest.post reaches the tracking URL and gets a Success reply.
    assertTrue (HTTPRequest.post ("http://www.tracking.example", "", "text/plain").contains ("Success"));
    AdColonyVideoAd ad = new AdColonyVideoAd();
    // Picks a video from the default zone so that the logged entries have a video to name.
    ad.video_info = ad.zone_info.chooseVideo();
    Ads.server.requests.clear();
    ReportingManager.logVideoRequest (ad);
    ReportingManager.logVideoStart (ad);
    Ads.await (() -> Ads.received ("action=quvyRequestTrack") && Ads.received ("action=quvyStartTrack")
               && ! ReportingManager.submitting_entries);
    assertTrue (Ads.received ("<key>ADCOLONY_ZONE_ID</key>"));
    // Entry keys are the zone, then zone.video.ad for per-video entries.
    assertTrue (Ads.received ("<key>ADCOLONY_ZONE_ID.ad.mp4.ad1</key>"));

    Ads.stopServer();
    // With the server stopped, these entries fail to send and must land in the saved file.
    ReportingManager.logVideoRequest (ad);
    ReportingManager.logVideoStart (ad);
    Ads.await (() -> ! ReportingManager.submitting_entries);
    String kept = new String (Files.readAllBytes (saved.toPath()));
    assertTrue (kept, kept.contains ("\"request\"") && kept.contains ("\"start\""));

    Ads.server();
    ReportingManager.submit();
    Ads.await (() -> Ads.received ("action=quvyStartTrack") && ! ReportingManager.submitting_entries);
    assertTrue (Ads.received ("action=quvyRequestTrack"));
    // After a successful resend, the start entry is gone from the file.
    assertFalse (new String (Files.readAllBytes (saved.toPath())).contains ("\"start\""));

    AdColony.configure (game, "1.0", "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID", "OTHER_ZONE");
    Ads.await (() -> ! AdColony.adManager().refreshing);
    Ads.server.refused = "OTHER_ZONE";
    // Holding the list's lock while logging all four entries keeps a submission that takes the
    // same lock from starting part way through.
    synchronized (ReportingManager.pending_entries)
    {
      for (String zone : new String[] { "ADCOLONY_ZONE_ID", "OTHER_ZONE" })
      {
        ad = new AdColonyVideoAd (zone);
        ad.zone_info = AdColony.adManager().findVideoZoneInfo (zone);
        ad.video_info = ad.zone_info.chooseVideo();
        ReportingManager.logVideoRequest (ad);
        ReportingManager.logVideoStart (ad);
      }
    }
    Ads.await (() -> ! ReportingManager.submitting_entries);
    Ads.server.refused = null;
    kept = new String (Files.readAllBytes (saved.toPath()));
    // Kept entries use zone|video|ad keys, and the accepted zone's entries have all been sent.
    assertTrue (kept, kept.contains ("\"OTHER_ZONE\"") && kept.contains ("\"OTHER_ZONE|ad.mp4|ad1\""));
    assertFalse (kept, kept.contains ("ADCOLONY_ZONE_ID"));
  }
}
