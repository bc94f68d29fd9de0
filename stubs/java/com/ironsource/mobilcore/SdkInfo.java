/*
 * Stand-in for the mobileCore SDK's SdkInfo: the build version put in reports.
 */
package com.ironsource.mobilcore;

final class SdkInfo {

	static final String BUILD_VERSION = "stand-in";
}
