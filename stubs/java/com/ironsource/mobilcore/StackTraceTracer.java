/*
 * Stand-in for the mobileCore SDK's StackTraceTracer: the integration trace is for the ad server,
 * so tracing is never enabled and nothing is recorded.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.SharedPreferences;

final class StackTraceTracer {

	private static final StackTraceTracer instance = new StackTraceTracer();

	static StackTraceTracer getInstance() {
		return instance;
	}

	void setup(Context context, MobileCore.LOG_TYPE logType) {
	}

	boolean isEnabled() {
		return false;
	}

	void recordLine(int line) {
	}

	void recordStackTrace(StackTraceElement[] stackTrace) {
	}

	void recordInitCall() {
	}

	void recordFirstInit() {
	}

	void recordContext(Context context) {
	}

	void recordDeveloperHash(String devHash, Context context, SharedPreferences.Editor editor) {
	}
}
