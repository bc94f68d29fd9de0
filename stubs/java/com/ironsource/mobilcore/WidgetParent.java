/*
 * Stand-in for the mobileCore SDK's WidgetParent: a slider widget that holds other widgets.
 */
package com.ironsource.mobilcore;

import android.content.Context;

abstract class WidgetParent extends WidgetBase {

	WidgetParent(Context context, WidgetHost host) {
		super(context, host);
	}
}
