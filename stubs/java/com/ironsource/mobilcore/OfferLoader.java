/*
 * Stand-in for the mobileCore SDK's OfferLoader: only the show parameters that ShowSession hands
 * on. No offer is ever loaded and no ad server is reached.
 */
package com.ironsource.mobilcore;

final class OfferLoader {

	static final class ShowParams {
		MobileCore.AD_UNIT_SHOW_TRIGGER showTrigger;
		boolean videoClicked;
	}
}
