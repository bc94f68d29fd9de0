/*
 * Stand-in for the mobileCore SDK's DirectToMarketUnit: it never has an offer, so it is never
 * ready and showing does nothing. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

final class DirectToMarketUnit {

	private static final DirectToMarketUnit instance = new DirectToMarketUnit();

	static DirectToMarketUnit getInstance() {
		return instance;
	}

	void init(Context context) {
	}

	boolean isReady() {
		return false;
	}

	void setReadyListener(OnReadyListener listener) {
	}

	void show(Activity activity) {
	}
}
