/*
 * Stand-in for the mobileCore SDK's SliderManager: the slider menu is built from the ad server's
 * widgets, so there is no menu here. The app's layout is still set as the content view, the menu
 * is always closed and no widget has a text. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

final class SliderManager {

	private static final SliderManager instance = new SliderManager();

	static SliderManager getInstance() {
		return instance;
	}

	void init(Context context) {
	}

	void refresh() {
	}

	void setContentViewWithSlider(Activity activity, int layoutResID) {
		activity.setContentView(layoutResID);
	}

	void setContentViewWithSlider(Activity activity, int layoutResID, int sliderMenuResId) {
		activity.setContentView(layoutResID);
	}

	boolean isSliderMenuOpen() {
		return false;
	}

	void openSliderMenu(boolean animated) {
	}

	void closeSliderMenu(boolean animated) {
	}

	void toggleSliderMenu(boolean animated) {
	}

	void showWidget(String widgetName) {
	}

	void hideWidget(String widgetName) {
	}

	void setEmphasizedWidget(String widgetName) {
	}

	void setWidgetIconResource(String widgetName, int resourceId) {
	}

	void setWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty, String textValue) {
	}

	String getWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty) {
		return "";
	}
}
