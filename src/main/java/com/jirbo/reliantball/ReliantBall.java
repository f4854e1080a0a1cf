/*
 * Game activity that configures AdColony when created, builds the Mobclix banner manager once on
 * first start, and shows AdColony video ads, reporting each finished video back to the engine as a
 * custom event.
 */
package com.jirbo.reliantball;

import android.os.Bundle;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

// ReliantBall ----------------------------------------------------------------
public class ReliantBall extends AndroidCore implements AdColonyVideoListener
{
  MobclixManager mobclix_manager;

  public void onCreate (Bundle state)
  {
    super.onCreate (state);
    AdColony.configure(this, "1.0", "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID");
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public void onStart()
  {
    super.onStart();

    // onStart runs each time the activity becomes visible; the null check keeps a single manager
    // and banner set.
    if (mobclix_manager == null)
      mobclix_manager = new MobclixManager (this);
  }

  public void jniShowAdColonyVideoAd()
  {
    AdColonyVideoAd ad = new AdColonyVideoAd();
    ad.show(this);
  }

  public void onAdColonyVideoFinished()
  {
    addPendingCustomEvent ("AdColony::video_finished", 0.0, null);

  }
}
