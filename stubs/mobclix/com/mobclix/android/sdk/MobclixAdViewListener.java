// Stand-in for the Mobclix SDK (not served by any package registry): only the members that
// MobclixManager calls. The listener that a banner view tells about its loads and clicks.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
  void onSuccessfulLoad (MobclixAdView view);
  void onFailedLoad (MobclixAdView view, int error_code);
  boolean onOpenAllocationLoad (MobclixAdView view, int code);
  void onAdClick (MobclixAdView view);
  String keywords();
  void onCustomAdTouchThrough (MobclixAdView view, String url);
  String query();
}
