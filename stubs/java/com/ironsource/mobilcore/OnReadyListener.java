/*
 * Stand-in for the mobileCore SDK's OnReadyListener: no unit ever gets an offer here, so it is
 * never called.
 */
package com.ironsource.mobilcore;

public interface OnReadyListener {

	void onReady(MobileCore.AD_UNITS adUnit);
}
