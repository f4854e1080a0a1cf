// Stand-in for the Mobclix SDK (not served by any package registry): a 300x250 rectangle banner view.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixIABRectangleMAdView extends MobclixAdView
{
  public MobclixIABRectangleMAdView (Context context)
  {
    super (context);
  }
}
