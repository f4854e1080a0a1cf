/*
 * Checks that leaving the foreground makes Analytics post an appTrack with plays and session
 * times. When the server is down, the same session must be saved to analytics.properties instead.
 * foreground fakes this process's importance through ActivityManager and waits for
 * Analytics.instance.active to follow.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Process;

import com.jirbo.reliantball.ReliantBall;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
  static void foreground (ReliantBall game, boolean foreground)
  {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    // Only this process is listed, under its own pid, with the importance chosen.
    info.pid = Process.myPid();
    info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                 : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf ((ActivityManager) game.getSystemService ("activity")).setProcesses (Arrays.asList (info));
    Ads.await (() -> Analytics.instance.active == foreground);
  }

  @Test
  public void postsTheSessionWhenTheAppLeavesTheForeground() throws Exception
  {
    ReliantBall game = Ads.start (true);
    Thread.sleep (1500);  // the monitor of an earlier configure ends within a second
    foreground (game, true);
    // Clearing here means any appTrack found must come from leaving the foreground.
    Ads.server.requests.clear();
    foreground (game, false);
    Ads.await (() -> Ads.received ("action=appTrack"));
    assertTrue (Ads.received ("\"d_plays\":"));
    assertTrue (Ads.received ("\"d_session_times\":["));

    File saved = new File (game.getFilesDir(), "analytics.properties");
    // With the server stopped the post fails, and deleting the earlier save lets the later exists
    // check prove a fresh save.
    Ads.stopServer();
    foreground (game, true);
    saved.delete();
    foreground (game, false);
    Ads.await (() -> saved.exists());
    String kept = new String (Files.readAllBytes (saved.toPath()));
    assertTrue (kept, kept.contains ("\"d_session_times\":["));
    // Restarted because the server is static and later tests expect it running.
    Ads.server();
  }
}
