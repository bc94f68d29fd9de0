/*
 * Stand-in for the mobileCore SDK's MCISliderAPI: the slider calls that MobileCore.getSlider()
 * offers the app.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public interface MCISliderAPI {

	void closeSliderMenu(boolean animated);

	String getWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty);

	void hideWidget(String widgetName);

	boolean isSliderMenuOpen();

	void openSliderMenu(boolean animated);

	void setContentViewWithSlider(Activity activity, int layoutResID);

	void setContentViewWithSlider(Activity activity, int layoutResID, int sliderMenuResId);

	void setEmphasizedWidget(String widgetName);

	void setWidgetIconResource(String widgetName, int resourceId);

	void setWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty, String textValue);

	void showWidget(String widgetName);

	void toggleSliderMenu(boolean animated);
}
