/*
 * Stand-in for the mobileCore SDK's StringCodec: it leaves every string as it is. The hidden
 * literals stay hidden and nothing is decoded.
 */
package com.ironsource.mobilcore;

final class StringCodec {

	static String encode(String text) {
		return text;
	}

	static String decode(String text) {
		return text;
	}
}
