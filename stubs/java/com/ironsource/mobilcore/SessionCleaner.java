/*
 * Stand-in for the mobileCore SDK's SessionCleaner: no show session is ever opened without an offer,
 * so there is nothing to clean.
 */
package com.ironsource.mobilcore;

final class SessionCleaner {

	static final class Task implements Runnable {
		@Override
		public void run() {
		}
	}

	static void clear() {
	}
}
