/*
 * Stand-in for the mobileCore SDK's MCEWidgetTextProperties: the texts of a slider widget.
 */
package com.ironsource.mobilcore;

public enum MCEWidgetTextProperties {
	MAIN_TEXT,
	SECONDARY_TEXT,
	BADGE_TEXT
}
