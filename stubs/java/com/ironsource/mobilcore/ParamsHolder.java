/*
 * Stand-in for the mobileCore SDK's ParamsHolder: a key and value added to a report.
 */
package com.ironsource.mobilcore;

final class ParamsHolder {

	static class Param {
		final String key;
		final String value;

		Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
