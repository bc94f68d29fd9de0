/*
 * Stand-in for the mobileCore SDK's AdUnitEventListener: no unit ever changes its availability
 * without the ad server, so no event type is sent and the listener is never called.
 */
package com.ironsource.mobilcore;

public interface AdUnitEventListener {

	public static enum EVENT_TYPE {
	}

	void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType);
}
