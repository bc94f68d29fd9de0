/*
 * Stand-in for the mobileCore SDK's InterstitialUnit: it never has an offer, so it is never ready
 * and a show request ends at once with INTERSTITIAL_SHOW_ERROR. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

final class InterstitialUnit {

	private static final InterstitialUnit instance = new InterstitialUnit();

	static InterstitialUnit getInstance() {
		return instance;
	}

	void init(Context context) {
	}

	void refresh() {
	}

	boolean isReady() {
		return false;
	}

	boolean isShowing() {
		return false;
	}

	void setReadyListener(OnReadyListener listener) {
	}

	/**
	 * Ends the way a session ends when its offer is missing: the callback, when there is one, is
	 * told INTERSTITIAL_SHOW_ERROR.
	 */
	void show(Activity activity, CallbackResponse callback, MobileCore.AD_UNIT_SHOW_TRIGGER trigger) {
		Logger.log("Interstitial | no offer to show", 3);
		if (callback != null) {
			callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
		}
	}
}
