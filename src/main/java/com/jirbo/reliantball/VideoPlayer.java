/*
 * Full-screen activity that plays the video named in the intent extra "video_filename" and closes
 * itself when playback completes or fails. The file is looked up under "save/", then "media/",
 * then as the bare path, and last as an app asset under "media/". Asset videos are played from an
 * opened file descriptor, and the rest by path. Playback is suspended on pause and started on
 * resume.
 */
package com.jirbo.reliantball;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import com.jirbo.adcolony.CustomVideoView;

import java.io.File;
import java.io.IOException;

//{{ VideoPlayer -----------------------------------------------------------
public class VideoPlayer extends Activity
  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  CustomVideoView view;

  public void onCreate (Bundle saved_state)
  {
    super.onCreate (saved_state);

    // Free up some memory...
    System.gc();

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    String filename = extras.getString ("video_filename");

    // Fullscreen video player...
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);

    AssetFileDescriptor asset_fd = null;
    // Example for "intro.mp4": checks save/intro.mp4, then media/intro.mp4, then intro.mp4, and
    // only then tries the asset media/intro.mp4.
    if (new File("save/" + filename).exists())
    {
      filename = "save/" + filename;
    }
    else if (new File("media/" + filename).exists())
    {
      filename = "media/" + filename;
    }
    else if (! new File(filename).exists())
    {
      asset_fd = open_asset_fd ("media/" + filename);
      if (asset_fd == null)
      {
        // With no file and no asset the activity finishes before creating a view, so view stays
        // null.
        System.out.println ("NO SUCH VIDEO: " + filename);
        finish();
        return;
      }
      // The asset path is passed to setVideoSource along with its descriptor.
      filename = "media/" + filename;
    }

    view = new CustomVideoView (getApplicationContext());
    setContentView (view);
    if (asset_fd != null)
      view.setVideoSource (filename, asset_fd);
    else
      view.setVideoPath (filename);
    view.setMediaController (new MediaController (this));
    view.requestFocus();
    view.setOnCompletionListener (this);
    view.setOnErrorListener (this);
  }

  public void onPause()
  {
    super.onPause();
    // view is null when onCreate returned early for a missing video.
    if (view != null)
      view.suspend();
  }

  public void onResume()
  {
    super.onResume();
    if (view != null)
      view.start();
  }

  public void onCompletion (MediaPlayer player)
  {
    finish();
  }

  public boolean onError (MediaPlayer player, int what, int extra)
  {
    System.out.println ("ERROR playing video.");
    finish();
    return false;
  }
  
  // Returns null if the asset can't be opened.
  public AssetFileDescriptor open_asset_fd (String filename)
  {
    AssetFileDescriptor fd = null;
    try
    {
      // An IOException leaves fd null, which onCreate treats as a missing video.
      fd = getAssets().openFd (filename);
    }
    catch (IOException e) { }
    return fd;
  }
}
//}} VideoPlayer -----------------------------------------------------------
