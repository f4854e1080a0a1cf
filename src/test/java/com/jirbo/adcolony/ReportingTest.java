package com.jirbo.adcolony;

import static org.junit.Assert.*;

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
    File saved = new File (Ads.start (true).getFilesDir(), "reporting.properties");
    AdColonyVideoAd ad = new AdColonyVideoAd();
    ad.video_info = ad.zone_info.chooseVideo();
    Ads.server.requests.clear();
    ReportingManager.logVideoRequest (ad);
    ReportingManager.logVideoStart (ad);
    Ads.await (() -> Ads.received ("action=quvyRequestTrack") && Ads.received ("action=quvyStartTrack")
               && ! ReportingManager.submitting_entries);
    assertTrue (Ads.received ("<key>ADCOLONY_ZONE_ID</key>"));
    assertTrue (Ads.received ("<key>ADCOLONY_ZONE_ID.ad.mp4.ad1</key>"));

    Ads.stopServer();
    ReportingManager.logVideoRequest (ad);
    ReportingManager.logVideoStart (ad);
    Ads.await (() -> ! ReportingManager.submitting_entries);
    String kept = new String (Files.readAllBytes (saved.toPath()));
    assertTrue (kept, kept.contains ("\"request\"") && kept.contains ("\"start\""));

    Ads.server();
    ReportingManager.submit();
    Ads.await (() -> Ads.received ("action=quvyStartTrack") && ! ReportingManager.submitting_entries);
    assertTrue (Ads.received ("action=quvyRequestTrack"));
    assertFalse (new String (Files.readAllBytes (saved.toPath())).contains ("\"start\""));
  }
}
