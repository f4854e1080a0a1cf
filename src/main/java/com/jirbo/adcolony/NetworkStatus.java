/*
 * Reports the device's current network type by querying ConnectivityManager again on every call,
 * through the activity returned by activity().
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Simple class that wraps the Android API for NetworkInfo */

class NetworkStatus
{
	static boolean usingWiFiNetwork ()
	{
		ConnectivityManager conn_mgr = (ConnectivityManager) AdColony.activity().getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = conn_mgr.getActiveNetworkInfo();
		// With no active network both checks give false, so status returns "offline".
		if (network_info == null)
			return false;
		return network_info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean usingMobileNetwork ()
	{
		ConnectivityManager conn_mgr = (ConnectivityManager) AdColony.activity().getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = conn_mgr.getActiveNetworkInfo();
		if (network_info == null)
			return false;
		return network_info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	static boolean isConnected ()
	{
		return usingWiFiNetwork() || usingMobileNetwork();
	}
	
	public static String status ()
	{
		// Wi-Fi is checked first; an active network of any other type also reports "offline".
		return usingWiFiNetwork() ? "wifi" : (usingMobileNetwork() ? "cell" : "offline");
	}
}
