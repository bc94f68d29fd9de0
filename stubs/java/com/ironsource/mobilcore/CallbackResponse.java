/*
 * Stand-in for the mobileCore SDK's CallbackResponse: how a show request tells the app that it
 * ended. Without the ad server it only ever ends with INTERSTITIAL_SHOW_ERROR or
 * INTERSTITIAL_NO_CONNECTION.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

	public static enum TYPE {
		INTERSTITIAL_NO_CONNECTION,
		INTERSTITIAL_BACK,
		INTERSTITIAL_QUIT,
		INTERSTITIAL_SHOW_ERROR
	}

	void onConfirmation(TYPE type);
}
