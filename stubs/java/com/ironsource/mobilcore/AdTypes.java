/*
 * Stand-in for the mobileCore SDK's AdTypes: the offer types come from the ad server, so no type is
 * known and every offer counts as missing.
 */
package com.ironsource.mobilcore;

final class AdTypes {

	static final class AdType {

		static AdType fromName(String name) {
			return null;
		}
	}
}
