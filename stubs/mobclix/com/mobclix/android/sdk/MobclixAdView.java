// Stand-in for the Mobclix SDK (not served by any package registry): only the members that
// MobclixManager calls. A banner view that "loads" a plain placeholder ad, a solid colour, when it
// is created and on each resume, tells its listeners, and tells them of a click.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

public class MobclixAdView extends View
{
  ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
  boolean paused;
  Handler handler = new Handler();

  Runnable load = new Runnable()
  {
    public void run()
    {
      if (paused) return;
      setBackgroundColor (Color.rgb (40, 90, 200));
      for (MobclixAdViewListener listener : listeners)
        listener.onSuccessfulLoad (MobclixAdView.this);
    }
  };

  public MobclixAdView (Context context)
  {
    super (context);
    setClickable (true);
    handler.post (load);
  }

  public void addMobclixAdViewListener (MobclixAdViewListener listener)
  {
    listeners.add (listener);
  }

  public void pause()
  {
    paused = true;
  }

  public void resume()
  {
    paused = false;
    handler.post (load);
  }

  public boolean performClick()
  {
    super.performClick();
    for (MobclixAdViewListener listener : listeners)
      listener.onAdClick (this);
    return true;
  }
}
