/*
 * Plays a full-screen video ad, then shows an end screen with four image buttons drawn over the
 * video area. The static fields are shared with AdColonyVideoAd.show, which resets them before it
 * starts a subclass of this activity. They outlive any one activity instance, so the playback
 * position, the measured video size and the finished state carry over a pause and resume. onResume
 * rebuilds the layout every time, stacking a VideoOverlay centered on top of a centered
 * CustomVideoView. The overlay listens for completion and errors and draws a countdown while the
 * video plays; after completion it maps touches to one of four buttons, whose action runs after a
 * short delay.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.IOException;

abstract public class AdColonyVideo extends Activity
{
   /**
    * Display size, normalized in onCreate so that display_width is always the longer side.
    */
   int display_width;
   int display_height;
   /**
    * Size of the video's drawing rect as last measured by the overlay; 0 means not yet measured,
    * so onResume falls back to the display size.
    */
   static int video_width;
   static int video_height;
   CustomVideoView video_view;
   FrameLayout layout;
   VideoOverlay video_overlay;
   
   /**
    * Playback position saved in onPause and restored by seekTo in onResume; it also sets the
    * overlay's start_time_ms.
    */
   static int video_seek_to_ms;
   static boolean is_replay;
   static boolean video_finished;
   static AdColonyVideoAd video_ad;
   
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE); 
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (AdColony.is_tablet)
      {
         // On tablets the background is opaque black in landscape and half-transparent black in
         // portrait; phones always get opaque black and are forced into landscape.
         Display display = getWindowManager().getDefaultDisplay(); 
         display_width = display.getWidth(); 
         display_height = display.getHeight();
         if (display_width > display_height)
            getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
         else
            getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
      }
      else
      {
         getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      Display display = getWindowManager().getDefaultDisplay(); 
      display_width = display.getWidth(); 
      display_height = display.getHeight();
      // Swap so the values describe a landscape frame whatever the current orientation, e.g.
      // 480x800 becomes 800x480.
      if (display_width < display_height)
      {
         int temp = display_width;
         display_width = display_height;
         display_height = temp;
      }
      // The hardware volume keys adjust the music stream, which the video plays on.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }   
   
   public void onResume()
   {
      super.onResume();
      
      // The whole view tree is rebuilt on each resume because onPause drops video_view.
      layout = new FrameLayout(this);
      int w = video_width;
      int h = video_height;
      // Until the overlay has measured the video, fill the display; on a landscape tablet the
      // height is cut to 90%, e.g. 1280x800 gives 1280x720.
      if (w == 0)
      {
         w = display_width;
         h = display_height;
         if (AdColony.is_tablet && w > h)
            h = (int)(0.9 * h);   
      }
            
      video_view = new CustomVideoView(this);
      layout.addView(
         video_view,
         new FrameLayout.LayoutParams(w,h,Gravity.CENTER));
      
      // The overlay is added second, so it draws over the video and gets touches first.
      video_overlay = new VideoOverlay();
      layout.addView(
         video_overlay,
         new FrameLayout.LayoutParams(w,h,Gravity.CENTER));
      
      setContentView(layout);

      video_view.setOnCompletionListener(video_overlay);
      video_view.setOnErrorListener(video_overlay);
      // With internal storage the file is opened here and its descriptor is handed to the view. If
      // the file can't be opened, the ad is reported as unsuccessful and the activity closes
      // before playback starts.
      if (AdManager.using_internal_storage)
      {
         FileInputStream stream;
         try
         {
            stream = new FileInputStream(video_ad.video_info.video_filepath);
            video_view.setVideoPath(stream.getFD());
            stream.close();
         }
         catch (IOException e)
         {
            AdColony.logError("Unable to play video: "+video_ad.video_info.video_filepath);
            video_ad.onFinished(false);
            finish();
            return;
         }
      }
      else
         video_view.setVideoPath(video_ad.video_info.video_filepath);
      
      // After completion nothing is restarted, because the overlay constructor has already
      // switched to the end screen.
      if (!video_finished)
      {
         video_view.requestFocus();
         video_view.seekTo(video_seek_to_ms);
         video_view.start();
      }
   }
   
   public void onPause()
   {
      // Remember the position so the next onResume seeks back to it, and null the view so onDraw
      // and the button handler stop using it while paused.
      if (video_view != null)
      {
         video_seek_to_ms = video_view.getCurrentPosition();
         video_view.stopPlayback();
         video_view = null;
      }
      else
         video_seek_to_ms = 0;
      super.onPause();
   }
   
   public boolean onKeyDown(int keycode, KeyEvent event)
   {
      boolean handled = false;
      // Back is always consumed. During playback it does nothing; only once the video has finished
      // does it close the ad as a successful view.
      if (keycode == KeyEvent.KEYCODE_BACK)
      {
         handled = true;
         if (video_finished)
         {
            ReportingManager.logVideoContinueClick(video_ad);
            video_ad.onFinished(true);
            finish();
         }
      }
      if (!handled)
         handled = super.onKeyDown(keycode, event);
      return handled;
   }
   
   public boolean onKeyUp(int keycode, KeyEvent event)
   {
      boolean handled = false;
      // Back releases are consumed too, so the base activity never acts on them.
      if (keycode == KeyEvent.KEYCODE_BACK)
         handled = true;
      if (!handled)
         handled = super.onKeyUp(keycode, event);
      return handled;
   }
   
   /**
    * Overlay drawn over the video: a countdown during playback and, after completion, a rotated
    * background image with four buttons. The arrays index buttons 0 to 3, but selected_button and
    * onButton number them 1 to 4, with 0 meaning no button pressed.
    */
   class VideoOverlay extends View implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
   {
      /**
       * Wall-clock time at which playback would have begun, given the saved position.
       */
      long start_time_ms = System.currentTimeMillis() - video_seek_to_ms;
      float bitmap_scale = 1;
      /**
       * Set whenever the video size changes, so the next adjustSize rescales every bitmap.
       */
      boolean request_adjustment = true;
      boolean error;
      /**
       * Left x of the first button column, used by onTouchEvent; adjustSize recomputes it from the
       * centered background.
       */
      int left_margin = 92;
      
      Paint paint = new Paint();
      Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Matrix matrix = new Matrix();
      Rect bounds = new Rect();
      Matrix info_matrix = new Matrix();
      Matrix get_matrix = new Matrix();
      Matrix replay_matrix = new Matrix();
      Matrix continue_matrix = new Matrix();
      
      Bitmap[] original_normal_buttons = new Bitmap[4];
      Bitmap[] original_pressed_buttons = new Bitmap[4];
      Bitmap[] scaled_normal_buttons = new Bitmap[4];
      Bitmap[] scaled_pressed_buttons = new Bitmap[4];
      Matrix[] button_matrices = new Matrix[4];

      Bitmap original_background;
      Bitmap scaled_background;
      int selected_button;
      int video_duration_ms;
      
      VideoOverlay()
      {
         super(AdColony.activity());
         // A missing background or any missing button image reports a playback error, which closes
         // the activity, and the error flag makes onDraw draw nothing.
         original_background = BitmapFactory.decodeFile(video_ad.video_info.image_filepath);
         if (original_background == null)
         {
            onError(null,0,0);
            error = true;
            return;
         }
         scaled_background = original_background;
         
         AdManager.ResourceGroup resources = AdColony.adManager().resources;
                     
         original_normal_buttons[0] = resources.get("info-icon-normal").bitmap();
         original_normal_buttons[1] = resources.get("buy-icon-normal").bitmap();
         original_normal_buttons[2] = resources.get("replay-icon-normal").bitmap();
         original_normal_buttons[3] = resources.get("continue-icon-normal").bitmap();
         
         original_pressed_buttons[0] = resources.get("info-icon-pushed").bitmap();
         original_pressed_buttons[1] = resources.get("buy-icon-pushed").bitmap();
         original_pressed_buttons[2] = resources.get("replay-icon-pushed").bitmap();
         original_pressed_buttons[3] = resources.get("continue-icon-pushed").bitmap();
        
         for (int i = 0; i < 4; i++)
         {
            if (original_normal_buttons[i] == null || original_pressed_buttons[i] == null)
            {
               onError(null,0,0);
               error = true;
               return;
            }
            // Until adjustSize runs, the scaled images are the originals.
            scaled_normal_buttons[i] = original_normal_buttons[i];
            scaled_pressed_buttons[i] = original_pressed_buttons[i];
            button_matrices[i] = new Matrix();
         }
         // When the overlay is recreated after the video has already ended, it goes straight to
         // the end screen.
         if (AdColonyVideo.video_finished)
            onAdColonyVideoFinished();
         paint.setColor(0xffffffff);
         text_paint.setColor(0xc0ffffff);
         text_paint.setTextSize(20);
      }
      
      public void onDraw(Canvas canvas)
      {
         if (error)
            return;
         
         adjustSize();
         
         if (video_finished)
         {
            // End screen: black fill, then the background, then each button in its normal or
            // pressed image.
            canvas.drawARGB(255,0,0,0);
            canvas.drawBitmap(scaled_background, matrix, paint);

            for (int i = 0; i < 4; i++)
            {
               Bitmap img = scaled_normal_buttons[i];
               if (i+1 == selected_button)
                  img = scaled_pressed_buttons[i];
               canvas.drawBitmap(img, button_matrices[i], paint);
            }
         }
         else
         {
            if (video_view != null)
            {
               int elapsed_ms = video_view.getCurrentPosition();
               
               int ms_left = video_duration_ms - elapsed_ms;
               // Round up to whole seconds: 1500 ms left shows 2, 1000 ms shows 1, and 0 or less
               // shows nothing.
               int seconds_left = (ms_left + 999) / 1000;
               
               // The countdown is only shown after the first half second of playback.
               if (elapsed_ms >= 500)
               {
                  // The text baseline is 4 pixels above the bottom of the video area, and 24 more
                  // on tablets.
                  int y = video_height-4;
               
                  if (AdColony.is_tablet)
                     y -= 24;

                  if (seconds_left > 1)
                     canvas.drawText("Your app will resume in "+seconds_left+" seconds",16,y,text_paint);
                  else if (seconds_left == 1)
                     canvas.drawText("Your app will resume in 1 second",16,y,text_paint);
               }
            }
            
            // Redraw continuously during playback so the countdown keeps ticking.
            invalidate();
         }
      }
      
      /**
       * Button actions run from a delayed message, so the pressed image stays on screen for 250 ms
       * first.
       */
      Handler on_button_press_handler = new Handler()
      {
         public void handleMessage(Message message)
         {
            // A press that lands after the ad was closed or paused is dropped.
            if (video_view != null && !isFinishing())
               onButton(message.what);
         }
      };
      
      /**
       * Buttons 1 and 2 open the info or download link: a "market:" link goes to the system
       * viewer, anything else to AdColonyBrowser through its static url. Button 3 replays the
       * video, and button 4 closes the ad as a successful view.
       */
      void onButton(int button)
      {
         String url;
         switch (button)
         {
            case 1:
               selected_button = 0;
               ReportingManager.logVideoInfoClick(video_ad);
               url = video_ad.video_info.infoLink();
               AdColonyBrowser.url = url;
               if (url.startsWith("market:"))
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               else
                  startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
               break;
            case 2:
               selected_button = 0;
               ReportingManager.logVideoBuyClick(video_ad);
               url = video_ad.video_info.downloadLink();
               AdColonyBrowser.url = url;
               if (url.startsWith("market:"))
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               else
                  startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
               break;
            case 3:
               ReportingManager.logVideoRequest(video_ad);
               ReportingManager.logVideoStart(video_ad);
               // The replay is reported as a new request and start, and is_replay makes the
               // completion impression count as a replay.
               is_replay = true;
               video_finished = false;
               video_view.requestFocus();
               // Resetting the saved position means a pause during the replay resumes from the
               // start.
               video_seek_to_ms = 0;
               video_view.start();
               selected_button = 0;
               invalidate();
               break;
            case 4:
               video_view.stopPlayback();
               ReportingManager.logVideoContinueClick(video_ad);
               finish();
               // onFinished(true) awards virtual currency if the ad was shown for it.
               video_ad.onFinished(true);
               break;
         }
      }
      
      public boolean onTouchEvent(MotionEvent motion_event)
      {
         if (motion_event.getAction() == MotionEvent.ACTION_DOWN)
         {
            // Only one press is handled at a time: further touches are ignored until the handler
            // runs and clears selected_button, or closes the ad for button 4.
            if (selected_button == 0 && video_finished)
            {
               // Touch points are divided by bitmap_scale and matched to a band 70 high starting
               // at y 238, then to four columns 62 wide and 78 apart. With left_margin 92 the
               // columns are x 92-153, 170-231, 248-309 and 326-387; a touch between columns
               // selects nothing.
               int x = (int)(motion_event.getX() / bitmap_scale);
               int y = (int)(motion_event.getY() / bitmap_scale);
         
               if (y >= 238 && y < 238+70)
               {
                  int button = 0;

                  if (x >= left_margin && x < left_margin+62)
                     button = 1;
                  else if (x >= left_margin+78 && x < left_margin+78+62)
                     button = 2;
                  else if (x >= left_margin+78+78 && x < left_margin+78+78+62)
                     button = 3;
                  else if (x >= left_margin+78+78+78 && x < left_margin+78+78+78+62)
                     button = 4;
               
                  if (button > 0)
                  {
                     selected_button = button;
                     on_button_press_handler.sendMessageDelayed(on_button_press_handler.obtainMessage(button), 250);
                     invalidate();
                  }
               }
            }
         }
         // Every touch is consumed, so none reaches the video view.
         return true;
      }
      
      public void adjustSize()
      {
         if (video_view != null)
         {  
            // The duration is read until a positive value arrives; the countdown subtracts the
            // elapsed time from it.
            if (video_duration_ms <= 0)
               video_duration_ms = video_view.getDuration();
            
            video_view.getDrawingRect(bounds);
            // Track the video's drawing rect in the static size, resize the overlay to match, and
            // ask for rescaling.
            if (bounds.width() != video_width || bounds.height() != video_height)
            {
               video_width = bounds.width();
               video_height = bounds.height();
               setLayoutParams(new FrameLayout.LayoutParams(video_width,video_height,Gravity.CENTER));
               request_adjustment = true; 
            }
         }
         
         if (request_adjustment)
         {
            request_adjustment = false;
            
            // Scale images to fill the video width/height... vertically
            bitmap_scale = video_height / (float)original_background.getWidth();
            // The background is drawn rotated a quarter turn, so its width is fitted to the video
            // height and its height to the video width, keeping the smaller factor. A zero factor
            // falls back to 1.
            float alt_scale = video_width / (float)original_background.getHeight();
            if (alt_scale < bitmap_scale)
               bitmap_scale = alt_scale;
            if (bitmap_scale == 0)
               bitmap_scale = 1;
            
            int bitmap_width = (int)(bitmap_scale * original_background.getWidth());
            int bitmap_height = (int)(bitmap_scale * original_background.getHeight());
            
            scaled_background = Bitmap.createScaledBitmap(original_background, bitmap_width, bitmap_height, true);
            // Example: an 800x480 video and a 480x320 background give scale 1 (alt 2.5), a 480x320
            // scaled image, and left_margin (800-320)/2 + 92 = 332.
            left_margin = (video_width - bitmap_height) / 2;
            
            // Rotating by -90 puts the image above the origin; translating by bitmap_width moves
            // it back down, and the x shift centers it, e.g. to x 240-559, y 0-479.
            matrix.setRotate(-90);
            matrix.postTranslate((video_width - bitmap_height)/2,bitmap_width);
            
            left_margin += 92;
            
            // Buttons are scaled to 70x62 times the factor, rotated like the background, and
            // placed 78 units apart at y 308, all scaled.
            int new_w = (int)(70 * bitmap_scale);
            int new_h = (int)(62 * bitmap_scale);
            
            for (int i = 0; i < 4; i++)
            {
               scaled_normal_buttons[i] = Bitmap.createScaledBitmap(original_normal_buttons[i], new_w, new_h, true);
               scaled_pressed_buttons[i] = Bitmap.createScaledBitmap(original_pressed_buttons[i], new_w, new_h, true);
               button_matrices[i].setRotate(-90);
               button_matrices[i].postTranslate((left_margin+i*78)*bitmap_scale,308*bitmap_scale);
            }
         }
      }
      
      public void onAdColonyVideoFinished()
      {
         // Also called from the constructor; it switches onDraw and touch handling to the end
         // screen.
         video_finished = true;
         requestFocus();
         invalidate();
      }
      
      public void onCompletion(MediaPlayer player)
      {
         AdColony.logInfo("AdColony video finished.");        
         // The impression is logged only on natural completion, flagged as a replay if the video
         // was started from button 3.
         ReportingManager.logVideoImpression(video_ad, is_replay);
         onAdColonyVideoFinished();
      }
      
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
         // Any playback error, including missing images reported by the constructor, closes the
         // activity and reports the ad as not shown successfully; returning true marks the error
         // as handled.
         AdColony.logError("Error playing AdColony video.");
         AdColonyVideo.this.finish();
         video_ad.onFinished(false);
         return true;
      } 
   }   
}
