/*
 * Helpers shared by the Robolectric ad tests. One AdServer is started lazily and reused across
 * tests. launch and start build ReliantBall with a fixed memory class, optional storage room and a
 * fixed video duration. await and idleFor advance the main looper. play, toEnd, press and touch
 * then drive the video activity and its end card in that order.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.jirbo.reliantball.ReliantBall;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the game with ads against the ad server stand-in, as a device with room for them. */
public class Ads
{
  public static AdServer server;

  public static AdServer server() throws IOException
  {
    // Started once and kept in the static field until stopServer clears it.
    if (server == null)
      server = AdServer.start();
    return server;
  }

  public static void stopServer() throws IOException
  {
    server().stop();
    server = null;
  }

  /** Creates the game on a device with enough memory, and with enough storage when roomy. */
  public static ActivityController<ReliantBall> launch (boolean roomy) throws IOException
  {
    server();
    ActivityController<ReliantBall> game = Robolectric.buildActivity (ReliantBall.class);
    // Set before setup so that the game's onCreate already sees it.
    shadowOf ((ActivityManager) game.get().getSystemService ("activity")).setMemoryClass (64);
    if (roomy)
      ShadowStatFs.registerStats (game.get().getFilesDir(), 100000, 100000, 100000);
    // Every media source reports 3000 ms, which the 3500 ms idle in toEnd outlasts.
    ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (3000, 0));
    // These static flags are reset because other tests change them.
    AdColony.ads_disabled = false;
    AdColony.is_tablet = false;
    return game.setup();
  }

  public static ReliantBall start (boolean roomy) throws IOException
  {
    ReliantBall game = launch (roomy).get();
    await (() -> ! AdColony.adManager().refreshing);
    return game;
  }

  /** Runs the main looper until the condition holds, for at most 15 seconds. */
  public static void await (BooleanSupplier condition)
  {
    // 300 passes of 50 ms each; the condition is checked before every idle, and the final assert
    // fails the test if it never held.
    for (int i = 0; i < 300 && ! condition.getAsBoolean(); ++i)
    {
      shadowOf (Looper.getMainLooper()).idle();
      try { Thread.sleep (50); } catch (InterruptedException e) { }
    }
    assertTrue (condition.getAsBoolean());
  }

  public static boolean received (String text)
  {
    synchronized (server.requests)
    {
      // Iterates under the list's lock so it doesn't race writers that take the same lock.
      return server.requests.stream().anyMatch (request -> request.contains (text));
    }
  }

  public static File data (String name)
  {
    // data_dir is joined by plain concatenation, so it must already end with a separator.
    return new File (AdColony.adManager().data_dir + name);
  }

  /** Builds the ad activity that the game started and lets its video start. */
  @SuppressWarnings ("unchecked")
  public static ActivityController<AdColonyVideo> play (Activity game) throws Exception
  {
    Intent intent = shadowOf (game).getNextStartedActivity();
    // Builds whichever AdColonyVideo subclass the intent names, so both phone and tablet
    // activities work here.
    Class<AdColonyVideo> type = (Class<AdColonyVideo>) Class.forName (intent.getComponent().getClassName());
    ActivityController<AdColonyVideo> ad = Robolectric.buildActivity (type, intent).setup();
    // Runs the tasks that are already due, such as preparation and the start of playback.
    idleFor (0);
    return ad;
  }

  public static void idleFor (int ms)
  {
    shadowOf (Looper.getMainLooper()).idleFor (Duration.ofMillis (ms));
  }

  /** Plays the video to its end, once the reports sent so far are through. */
  public static void toEnd()
  {
    // Waiting for reports first keeps their order apart from the ones the end card will send.
    await (() -> ! ReportingManager.submitting_entries);
    idleFor (3500);
  }

  /** Presses end card button 1 to 4 (info, buy, replay, continue), each report sent on its own. */
  public static void press (AdColonyVideo ad, int button)
  {
    touch (ad, button);
    // 300 ms outlasts the 250 ms delay before the button acts.
    idleFor (300);
  }

  /** Touches an end card button, which acts 250 ms later. */
  public static void touch (AdColonyVideo ad, int button)
  {
    await (() -> ! ReportingManager.submitting_entries);
    AdColonyVideo.VideoOverlay overlay = ad.video_overlay;
    // Buttons sit 78 bitmap pixels apart with their centers 30 pixels in; for example, button 2 is
    // at (left_margin + 108) times bitmap_scale, and every button is at row 270.
    float x = (overlay.left_margin + 78 * (button - 1) + 30) * overlay.bitmap_scale;
    overlay.dispatchTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, x, 270 * overlay.bitmap_scale, 0));
  }
}
