/*
 * Wraps a single MediaPlayer in a SurfaceView so that a MediaController can drive it. A
 * setVideoPath or setVideoSource call hands the source to the player and starts asynchronous
 * preparation. onPrepared then sets prepared and replays any seek or start that was deferred. The
 * prepared, start_when_prepared and seek_when_prepared fields are the state that the control
 * methods and onPrepared share. Failures to open a source are logged and posted through the
 * handler. The surface callback only attaches the display once the surface exists.
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;

/** A SurfaceView that plays one video through its own MediaPlayer. A start or seek asked for
    before the player is prepared happens once it is; a source that can't be opened goes to the
    error listener. */
public class CustomVideoView extends SurfaceView
   implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl
{
   /**
    * One player for the life of the view; the constructor registers this view as its prepared
    * listener, and stopPlayback releases it.
    */
   MediaPlayer player = new MediaPlayer();
   boolean prepared;
   boolean start_when_prepared;
   /**
    * Pending position in ms; 0 means no pending seek, since onPrepared only seeks when it is above
    * 0.
    */
   int seek_when_prepared;
   MediaController media_controller;
   MediaPlayer.OnErrorListener on_error;
   Handler handler = new Handler();

   public CustomVideoView(Context context)
   {
      super(context);
      // Without this callback surfaceCreated never runs, and the player never gets a display.
      getHolder().addCallback(this);
      player.setOnPreparedListener(this);
   }

   public void setVideoPath(String path)
   {
      try
      {
         player.setDataSource(path);
         player.prepareAsync();
      }
      catch (Exception e)
      {
         fail(path, e);
      }
   }

   public void setVideoPath(FileDescriptor fd)
   {
      try
      {
         player.setDataSource(fd);
         player.prepareAsync();
      }
      catch (Exception e)
      {
         fail(fd.toString(), e);
      }
   }

   public void setVideoSource(String name, AssetFileDescriptor asset_fd)
   {
      try
      {
         player.setDataSource(asset_fd.getFileDescriptor(), asset_fd.getStartOffset(), asset_fd.getLength());
         player.prepareAsync();
      }
      catch (Exception e)
      {
         fail(name, e);
      }
   }

   /** Tells the error listener, once it has been set, that the video could not be opened. */
   void fail(String source, Exception e)
   {
      AdColony.logError("Unable to open video " + source + ": " + e);
      // Posting defers the listener lookup until the handler runs it, so a listener set after
      // setVideoPath on the same thread is still told; if none is set by then, the failure is only
      // logged.
      handler.post(new Runnable()
      {
         public void run()
         {
            if (on_error != null)
               on_error.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
         }
      });
   }

   public void setMediaController(MediaController controller)
   {
      media_controller = controller;
      controller.setMediaPlayer(this);
      controller.setAnchorView(this);
   }

   public boolean onTouchEvent(MotionEvent event)
   {
      if (media_controller != null && event.getAction() == MotionEvent.ACTION_DOWN)
         media_controller.show();
      // Touches are consumed only when a controller exists, so the view then keeps receiving the
      // rest of each gesture.
      return media_controller != null;
   }

   public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
   {
      player.setOnCompletionListener(listener);
   }

   public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
   {
      // Kept here as well because fail() calls the listener itself rather than going through the
      // player.
      on_error = listener;
      player.setOnErrorListener(listener);
   }

   public void onPrepared(MediaPlayer mp)
   {
      prepared = true;
      // A seek to 0 is skipped; for example, seekTo(1500) before preparation lands here as a seek
      // to 1500.
      if (seek_when_prepared > 0)
         player.seekTo(seek_when_prepared);
      if (start_when_prepared)
         player.start();
   }

   public void start()
   {
      if (prepared)
         player.start();
      else
         start_when_prepared = true;
   }

   public void pause()
   {
      // Clearing the pending start means a pause issued before preparation keeps the video from
      // starting once it is ready.
      start_when_prepared = false;
      if (prepared)
         player.pause();
   }

   public void suspend()
   {
      pause();
   }

   public void seekTo(int ms)
   {
      if (prepared)
         player.seekTo(ms);
      else
         seek_when_prepared = ms;
   }

   public int getCurrentPosition()
   {
      // Before preparation this reports the pending seek target, so a controller shows where
      // playback will begin.
      return prepared ? player.getCurrentPosition() : seek_when_prepared;
   }

   public int getDuration()
   {
      return prepared ? player.getDuration() : -1;
   }

   public boolean isPlaying()
   {
      return prepared && player.isPlaying();
   }

   public void stopPlayback()
   {
      // The flags are cleared before release, so isPlaying, getDuration and getCurrentPosition
      // stop touching the released player.
      prepared = false;
      start_when_prepared = false;
      player.release();
   }

   public int getBufferPercentage() { return 100; }
   public boolean canPause() { return true; }
   public boolean canSeekBackward() { return true; }
   public boolean canSeekForward() { return true; }
   public int getAudioSessionId() { return player.getAudioSessionId(); }

   public void surfaceCreated(SurfaceHolder holder)
   {
      // The display is attached here only; surfaceDestroyed leaves it as it was.
      player.setDisplay(holder);
   }

   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

   public void surfaceDestroyed(SurfaceHolder holder) {}
}
