/*
 * Reports connectivity from the ConnectivityManager's active network: connected at all, or
 * connected over Wi-Fi or mobile data in particular. No active network counts as not connected.
 */
package com.vallalio.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class NetWorkUtils {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Only the active network is checked, so while Wi-Fi is active the mobile check returns false
	 * even when mobile data is also up.
	 */
	private static boolean isConnected(Context context, int type) {
		NetworkInfo info = getManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == type;
	}

	private static ConnectivityManager getManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
