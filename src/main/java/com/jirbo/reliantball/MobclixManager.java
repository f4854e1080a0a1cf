/*
 * Tracks five Mobclix banner slots, one per size kind, in parallel arrays holding each slot's
 * view, its load state, whether it is on screen and whether its refresh is paused. The jni-named
 * methods prepare, query, show and hide slots. Show and hide only post messages, and the handlers
 * later add the view to AndroidCore's layout or remove it while holding a lock on the visible
 * array. Load callbacks find the slot by view identity and set its loaded flag; a banner that is
 * hidden has its refresh paused.
 */
package com.jirbo.reliantball;

import android.os.Handler;
import android.os.Message;
import android.widget.AbsoluteLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

// MobclixManager -------------------------------------------------------------
public class MobclixManager implements MobclixAdViewListener
{
  /**
   * The index is the size kind; only kinds 0 and 1 ever get a view from jniMobclixPrepare.
   */
  MobclixAdView banners[] = new MobclixAdView[5];
  boolean loaded[] = new boolean[5];
  boolean visible[] = new boolean[5];
  boolean paused[] = new boolean[5] ;

  /**
   * Unscaled width and height for each kind; jniMobclixShow multiplies them by its scale argument.
   */
  int width[]  = new int[] {320, 300, 728,  120,  468};
  int height[] = new int[] { 50, 250,  90,  600,   60};

  // Constructor
  public MobclixManager (AndroidCore activity)
  {
    this.activity = activity;
    slagMobclixConfigure();

    // Slots 0 and 1 are created up front, after the native configure call, so they exist before
    // the first show.
    jniMobclixPrepare (0);
    jniMobclixPrepare (1);
  }

  /**
   * The flag checks keep pause() and resume() from being sent twice in a row to the same view.
   */
  public void pause_refresh (int i)
  {
    if (! paused[i])
    {
      paused[i] = true;
      banners[i].pause();
    }
  }

  public void resume_refresh (int i)
  {
    if (paused[i])
    {
      paused[i] = false;
      banners[i].resume();
    }
  }

  /**
   * A Handler made without a Looper runs its messages on the constructing thread, so every add and
   * remove happens there.
   */
  Handler show_ad_handler = new Handler()
  {
    public void handleMessage(Message m)
    {
      MobclixAdView mobclix_view = banners[m.what];
      if (mobclix_view != null)
      {
        synchronized (visible)
        {
          // A slot that is already visible is not added again, and the new position in m.obj is
          // not applied.
          if (! visible[m.what])
          {
            AndroidCore.instance.layout.addView (mobclix_view, (AbsoluteLayout.LayoutParams) m.obj);
            visible[m.what] = true;
          }
        }
        resume_refresh (m.what);
      }
    }
  };

  Handler hide_ad_handler = new Handler()
  {
    public void handleMessage (Message m)
    {
      MobclixAdView banner = (MobclixAdView) m.obj;
      synchronized (visible)
      {
        // Pausing happens even when the slot is no longer visible, so an off-screen banner ends up
        // paused.
        pause_refresh (m.what);

        if (visible[m.what])
        {
          AndroidCore.instance.layout.removeView (banner);
          visible[m.what] = false;
        }
      }
    }
  };

  public void onSuccessfulLoad (MobclixAdView banner)
  {
    // The callback gives only the view, so the slot is found by comparing references; the first
    // match ends the loop.
    for (int i = 0; i < 5; ++i)
    {
      if (banners[i] == banner)
      {
        loaded[i] = true;

        // Kill refresh timer if banner was made invisible since
        // last time we updated...
        if (! visible[i]) pause_refresh (i);

        System.out.println ("LOADED BANNER (id " + i + ")");
        break;
      }
    }
  }

  public void onFailedLoad (MobclixAdView banner, int error_code)
  {
    for (int i = 0; i < 5; ++i)
    {
      if (banners[i] == banner)
      {
        System.out.println ("BANNER FAILED TO LOAD (code " + error_code + ", id " + i + ")");
        loaded[i] = false;
        break;
      }
    }
  }

  public boolean onOpenAllocationLoad (MobclixAdView adView, int code)
  {
    return false;
  }

  public void onAdClick (MobclixAdView adView)
  {
    AndroidCore.instance.addPendingCustomEvent ("Mobclix::on_select_ad");
  }

  public String keywords() { return null; }

  public void onCustomAdTouchThrough (MobclixAdView adView, String get_url) {}

  public String query() { return null; }

  // Activity ----------------------------------------------------------------
  AndroidCore activity;

  // JNI ---------------------------------------------------------------------
  public native void slagMobclixConfigure();
  public void jniMobclixNativeConfigure (String s) { }

  public void jniMobclixPrepare (int kind)
  {
    if (kind < 0 || kind > 4)
    {
      AndroidCore.instance.trace ("ERROR: Illegal Mobclix size constant!");
      return;
    }

    // Preparing an existing slot returns at once, keeping the current view and its listener.
    if (banners[kind] != null) return;

    MobclixAdView mobclix_view = null;
    switch (kind)
    {
    case 0:  mobclix_view = new MobclixMMABannerXLAdView (AndroidCore.instance);
      break;
    case 1:  mobclix_view = new MobclixIABRectangleMAdView (AndroidCore.instance);
      break;
    default:
      AndroidCore.instance.trace ("Unsupported Mobclix ad size constant: " + kind);
      return;
    }

    banners[kind] = mobclix_view;
    // New views start marked unpaused, so a later pause_refresh reaches pause().
    paused[kind] = false;
    mobclix_view.addMobclixAdViewListener (this);
  }

  public boolean jniMobclixLoaded (int kind)
  {
    if (banners[kind] != null)
    {
      if (loaded[kind]) return true;
      // A prepared but unloaded slot has its refresh resumed so loading continues; an empty slot
      // gives false.
      resume_refresh (kind);
    }

    return false;
  }

  public void jniMobclixShow (int kind,
                              int x, int y, double scale)
  {
    if (banners[kind] == null)
      jniMobclixPrepare (kind);

    MobclixAdView mobclix_view = banners[kind];
    if (mobclix_view != null)
    {
      // For kind 1 at scale 0.5 this gives 150x125; fractional results are truncated by the int
      // cast.
      int w = (int) (width [kind] * scale);
      int h = (int) (height[kind] * scale);

      // visible changes only when this message runs; a hide sent before then is queued after it.
      show_ad_handler.obtainMessage (kind, new AbsoluteLayout.LayoutParams (w, h, x, y)).sendToTarget();
      resume_refresh (kind);
    }
  }

  /**
   * Every prepared slot is queued, so a show still pending is undone; pause and removal happen
   * later on the handler's thread.
   */
  public void jniMobclixHide()
  {
    for (int i = 0; i < 5; ++i)
    {
      // Empty slots are skipped because the hide handler would pause the view stored in that slot.
      if (banners[i] != null)
        hide_ad_handler.obtainMessage (i, banners[i]).sendToTarget();
    }
  }
}
