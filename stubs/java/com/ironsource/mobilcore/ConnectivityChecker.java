/*
 * Stand-in for the mobileCore SDK's ConnectivityChecker: asks the device's ConnectivityManager.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

	static boolean isConnected(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * The type uses the SDK's numbering of DeviceUtils.getConnectionType: 0 wifi, 1 cellular.
	 */
	static boolean isConnected(Context context, int type) {
		return DeviceUtils.getConnectionType(context) == type;
	}

	static boolean isOnline(Context context) {
		return isConnected(context);
	}
}
