/*
 * A bare activity whose whole screen is one WebView, loading the static url field that the caller
 * must set before starting it.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page of an ad's info or buy link. */
public class AdColonyBrowser extends Activity
{
   static String url;

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      WebView web_view = new WebView(this);
      setContentView(web_view);
      web_view.loadUrl(url);
   }
}
