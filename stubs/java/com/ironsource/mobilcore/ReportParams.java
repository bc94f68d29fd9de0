/*
 * Stand-in for the mobileCore SDK's ReportParams: the slider widgets' name for ParamsHolder's
 * key and value.
 */
package com.ironsource.mobilcore;

final class ReportParams {

	static final class Param extends ParamsHolder.Param {
		Param(String key, String value) {
			super(key, value);
		}
	}
}
