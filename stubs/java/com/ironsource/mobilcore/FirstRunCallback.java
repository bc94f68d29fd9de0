/*
 * Stand-in for the mobileCore SDK's FirstRunCallback: it would handle the config of a first run,
 * but no config ever arrives without the ad server.
 */
package com.ironsource.mobilcore;

final class FirstRunCallback {

	FirstRunCallback(String firstRun) {
	}
}
