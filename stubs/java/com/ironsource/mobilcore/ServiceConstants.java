/*
 * Stand-in for the mobileCore SDK's ServiceConstants: the kind of work handed to MobileCoreReport.
 */
package com.ironsource.mobilcore;

final class ServiceConstants {

	enum ServiceType {
		SERVICE_TYPE_REPORT
	}
}
