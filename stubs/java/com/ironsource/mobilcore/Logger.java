/*
 * Stand-in for the mobileCore SDK's Logger: writes to the Android log. Integration errors (level 2)
 * always show; the other levels only with LOG_TYPE.DEBUG.
 */
package com.ironsource.mobilcore;

import android.util.Log;

final class Logger {

	private static volatile MobileCore.LOG_TYPE logType = MobileCore.LOG_TYPE.PRODUCTION;

	static void setLogType(MobileCore.LOG_TYPE type) {
		logType = type;
	}

	static void log(String message, int level) {
		if (level <= 2 || logType == MobileCore.LOG_TYPE.DEBUG) {
			Log.println(level <= 2 ? Log.WARN : Log.DEBUG, "MobileCore", message);
		}
	}
}
