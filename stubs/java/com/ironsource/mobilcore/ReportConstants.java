/*
 * Stand-in for the mobileCore SDK's ReportConstants: the report types, actions and flows that the
 * reports carry. The reports themselves never reach an ad server.
 */
package com.ironsource.mobilcore;

final class ReportConstants {

	static final String ERROR_FLOW = "error";
	static final String EVENT_FLOW = "event";

	enum ReportType {
		REPORT_TYPE_ERROR,
		REPORT_TYPE_RES,
		REPORT_TYPE_EVENT,
		REPORT_TYPE_INIT;

		/**
		 * Turns the ordinal that ReportIntentBuilder writes back into its type.
		 */
		static ReportType fromValue(int value) {
			if (value < 0 || value >= values().length) {
				throw new IllegalArgumentException("No report type " + value);
			}
			return values()[value];
		}
	}

	enum ReportAction {
		REPORT_ACTION_IMPRESSION,
		REPORT_ACTION_CLICK,
		REPORT_ACTION_COMPLETE,
		REPORT_ACTION_REGRET,
		REPORT_ACTION_NO_THANKS,
		REPORT_ACTION_QUIT;

		String getValue() {
			return name();
		}
	}
}
