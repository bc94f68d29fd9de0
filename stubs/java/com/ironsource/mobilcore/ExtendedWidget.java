/*
 * Stand-in for the mobileCore SDK's ExtendedWidget: a slider widget that redraws its views after
 * its texts change.
 */
package com.ironsource.mobilcore;

interface ExtendedWidget {

	void updateViews();
}
