/*
 * Stand-in for the mobileCore SDK's EventSender: offer tracking and events go to the ad server, so
 * they are dropped here and nothing is sent.
 */
package com.ironsource.mobilcore;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventSender {

	static void trackOffer(JSONObject offer) {
	}

	static void store(JSONObject event) {
	}

	static void sendEvent(String flowType, String flowName, String action, String extra,
			MobileCore.AD_UNIT_SHOW_TRIGGER showTrigger) {
	}

	static String toJsonString(JSONArray array) {
		return array.toString();
	}
}
