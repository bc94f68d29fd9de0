/*
 * Stand-in for the mobileCore SDK's StickeezUnit: it never has an offer, so it is never ready or
 * showing, and show, hide and the positions do nothing. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

final class StickeezUnit {

	private static final StickeezUnit instance = new StickeezUnit();

	static StickeezUnit getInstance() {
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

	boolean isShowingOffers() {
		return false;
	}

	void setReadyListener(OnReadyListener listener) {
	}

	void show(Activity activity) {
	}

	void hide() {
	}

	void setPosition(MobileCore.EStickeezPosition position) {
	}

	void setPositionBelowView(Activity activity, int viewId) {
	}
}
