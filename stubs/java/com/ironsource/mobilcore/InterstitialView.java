/*
 * Stand-in for the mobileCore SDK's InterstitialView: the offer page of an interstitial. Aborting
 * or finishing stops the page; ShowSession then removes the view. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.content.Context;

final class InterstitialView extends OfferwallView {

	InterstitialView(Context context) {
		super(context);
	}

	void abort() {
		stopLoading();
	}

	/**
	 * No interstitial page is ever shown here, so the flag changes nothing.
	 */
	void finish(boolean flag) {
		stopLoading();
	}
}
