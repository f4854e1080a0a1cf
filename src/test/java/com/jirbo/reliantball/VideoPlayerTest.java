/*
 * Robolectric tests of the video activity: it plays the file named in the intent's video_filename
 * extra, searches save then media for a bare name, finishes when the video ends, is missing or
 * fails to load, and pauses and restarts with the activity. Each test idles the main looper after
 * setup so that posted preparation and start steps run.
 */
package com.jirbo.reliantball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
  ShadowMediaPlayer last_player;

  @Before
  public void mediaInfo()
  {
    // Every data source reports a 2000 ms video, so idling 3 seconds below passes its end.
    ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (2000, 0));
    // Keeps the shadow of the newest media player so a test can read which data source it was
    // given.
    ShadowMediaPlayer.setCreateListener ((player, shadow) -> last_player = shadow);
  }

  VideoPlayer play (String name)
  {
    Intent intent = new Intent().putExtra ("video_filename", name);
    VideoPlayer player = Robolectric.buildActivity (VideoPlayer.class, intent).setup().get();
    shadowOf (Looper.getMainLooper()).idle();
    return player;
  }

  @Test
  public void playsTheNamedVideoAndFinishesWhenItEnds() throws IOException
  {
    File video = File.createTempFile ("intro", ".mp4");
    VideoPlayer player = play (video.getPath());
    assertSame (player.view, shadowOf (player).getContentView());
    assertTrue (player.view.isPlaying());
    assertFalse (player.isFinishing());
    shadowOf (Looper.getMainLooper()).idleFor (Duration.ofSeconds (3));
    assertTrue (player.isFinishing());
  }

  @Test
  public void looksInSaveThenMedia() throws IOException
  {
    File save = new File ("save/clip.mp4"), media = new File ("media/clip.mp4");
    try
    {
      save.getParentFile().mkdirs();
      media.getParentFile().mkdirs();
      save.createNewFile();
      media.createNewFile();
      play ("clip.mp4");
      // With both files present save wins; once it is deleted, the same name falls through to
      // media.
      assertEquals (DataSource.toDataSource ("save/clip.mp4"), last_player.getDataSource());
      save.delete();
      play ("clip.mp4");
      assertEquals (DataSource.toDataSource ("media/clip.mp4"), last_player.getDataSource());
    }
    finally
    {
      save.delete();
      media.delete();
      save.getParentFile().delete();
      media.getParentFile().delete();
    }
  }

  @Test
  public void aMissingOrBrokenVideoFinishes() throws IOException
  {
    VideoPlayer missing = play ("no_such_video.mp4");
    // A name that resolves to no file is expected to leave no view and finish at once.
    assertNull (missing.view);
    assertTrue (missing.isFinishing());

    File video = File.createTempFile ("broken", ".mp4");
    // Makes the shadow player throw on this source, so loading it fails as an unreadable file
    // would.
    ShadowMediaPlayer.addException (DataSource.toDataSource (video.getPath()), new IOException ("unreadable"));
    assertTrue (play (video.getPath()).isFinishing());
  }

  @Test
  public void pauseSuspendsAndResumeStarts() throws IOException
  {
    File video = File.createTempFile ("intro", ".mp4");
    Intent intent = new Intent().putExtra ("video_filename", video.getPath());
    org.robolectric.android.controller.ActivityController<VideoPlayer> controller =
      Robolectric.buildActivity (VideoPlayer.class, intent).setup();
    shadowOf (Looper.getMainLooper()).idle();
    controller.pause();
    assertFalse (controller.get().view.isPlaying());
    controller.resume();
    assertTrue (controller.get().view.isPlaying());
  }
}
