/*
 * Stand-in for the mobileCore SDK's CipherUtils: it leaves the bytes as they are. It is used only
 * on the way to the ad server, which is never reached.
 */
package com.ironsource.mobilcore;

final class CipherUtils {

	static byte[] encrypt(byte[] data, int flags) {
		return data;
	}
}
