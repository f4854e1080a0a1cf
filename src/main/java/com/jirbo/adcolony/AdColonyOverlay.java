/*
 * Video ad activity that, when a configuration change alters the display size, rebuilds the layout
 * around video_view and video_overlay at the new size and resumes playback from the saved
 * position, using fields inherited from AdColonyVideo.
 */
package com.jirbo.adcolony;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

/** Video ad activity that rebuilds its layout when the display size changes. */
public class AdColonyOverlay extends AdColonyVideo
{
   public void onConfigurationChanged(Configuration new_config)
   {
      super.onConfigurationChanged(new_config);

      Display display = getWindowManager().getDefaultDisplay();
         int new_display_width = display.getWidth();
         int new_display_height = display.getHeight();

      // Acts only on a real size change; the stored size is updated first, so a repeat call with
      // the same size does nothing.
      if (new_display_width != display_width || new_display_height != display_height)
      {
         display_width = new_display_width;
         display_height = new_display_height;

         // properly handle landscape tablets
         if (AdColony.is_tablet)
         {
            if (new_display_width > new_display_height)
            {
               getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
               // A landscape tablet gets an opaque black backdrop and 90% of the height, so 800
               // becomes 720 after integer truncation. A portrait tablet gets a half-transparent
               // black backdrop.
               new_display_height *= 0.9;
            }
            else
               getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
         }

         // record the current video time
         video_seek_to_ms = video_view.getCurrentPosition();

         // rebuild the modified ad UI
         layout.removeAllViews();
         layout.addView(video_view, new FrameLayout.LayoutParams(new_display_width,new_display_height,Gravity.CENTER));
         layout.addView(video_overlay, new FrameLayout.LayoutParams(new_display_width,new_display_height,Gravity.CENTER));

         // resume video playback from the correct time
         if (!video_finished)
         {
            video_view.requestFocus();
            // Restores the position captured before the views were removed, then resumes only if
            // the video had not already finished.
            video_view.seekTo(video_seek_to_ms);
            video_view.start();
         }
      }
   }
}
