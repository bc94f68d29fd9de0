/*
 * Forwards the public slider calls to the SliderManager singleton, guarded by whether MobileCore
 * reports the slider ad unit as initialized. Each method first resolves its own
 * java.lang.reflect.Method. If DeviceUtils has not yet marked that method as reported, it sends an
 * "ad_unit_slider" event carrying the unit's enabled state and then marks the method. Only after
 * that does it check initialization again and delegate. When the unit is not initialized, actions
 * are dropped, queries return "" or false, and content-view setup falls back to the plain Activity
 * layout.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Holds no fields of its own; report-once bookkeeping goes through DeviceUtils and slider state
 * through SliderManager, so every instance behaves the same.
 */
class MCSliderProxy implements MCISliderAPI {

    public MCSliderProxy() {
    }

    @Override
    public void closeSliderMenu(boolean animated) {
        // Each new Object(){} is a distinct anonymous class whose enclosing method is the method
        // it is written in, so currentMethod identifies closeSliderMenu(boolean) without a
        // hard-coded name; the same block pasted into another method identifies that method
        // instead.
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        // Reporting runs before the init check, so usage is recorded even when the slider is off,
        // with is_unit_enabled then false; once markMethodReported has run, later calls skip the
        // event.
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        // Without an initialized slider unit the call does nothing.
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            SliderManager.getInstance().closeSliderMenu(animated);
        }
    }

    @Override
    public String getWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        // Default returned when the unit is not initialized.
        String property = "";
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            property = SliderManager.getInstance().getWidgetTextProperty(widgetName, textProperty);
        }
        return property;
    }

    @Override
    public void hideWidget(String widgetName) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // widgetName is forwarded as given; matching it to a widget is left to SliderManager.
            SliderManager.getInstance().hideWidget(widgetName);
        }
    }

    @Override
    public boolean isSliderMenuOpen() {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        // false is reported whenever the unit is not initialized, whatever the slider's actual
        // state.
        boolean isSliderOpen = false;
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            isSliderOpen = SliderManager.getInstance().isSliderMenuOpen();
        }
        return isSliderOpen;
    }

    @Override
    public void openSliderMenu(boolean animated) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            SliderManager.getInstance().openSliderMenu(animated);
        }
    }

    @Override
    public void setContentViewWithSlider(Activity activity, int layoutResID) {
        // getEnclosingMethod returns the Method with its parameter types, so this two-argument
        // overload and the three-argument one below are tracked separately: calling both sends two
        // events.
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            SliderManager.getInstance().setContentViewWithSlider(activity, layoutResID);
        } else {
            activity.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentViewWithSlider(Activity activity, int layoutResID, int sliderMenuResId) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            SliderManager.getInstance().setContentViewWithSlider(activity, layoutResID, sliderMenuResId);
        } else {
            activity.setContentView(layoutResID);
        }
    }

    @Override
    public void setEmphasizedWidget(String widgetName) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // The emphasis choice is forwarded only when the unit is initialized, otherwise
            // dropped.
            SliderManager.getInstance().setEmphasizedWidget(widgetName);
        }
    }

    @Override
    public void setWidgetIconResource(String widgetName, int resourceId) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // resourceId is passed through unchanged; resolving it against the app's resources
            // happens in SliderManager.
            SliderManager.getInstance().setWidgetIconResource(widgetName, resourceId);
        }
    }

    @Override
    public void setWidgetTextProperty(String widgetName, MCEWidgetTextProperties textProperty, String textValue) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // When the unit is not initialized, textValue is dropped, so a following
            // getWidgetTextProperty also yields "" rather than this value.
            SliderManager.getInstance().setWidgetTextProperty(widgetName, textProperty, textValue);
        }
    }

    @Override
    public void showWidget(String widgetName) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // Same gating as hideWidget: the widget stays as it was when the unit is not
            // initialized.
            SliderManager.getInstance().showWidget(widgetName);
        }
    }

    @Override
    public void toggleSliderMenu(boolean animated) {
        Method currentMethod = new Object() {
        }.getClass().getEnclosingMethod();
        if (!DeviceUtils.isMethodReported(currentMethod)) {
            DeviceUtils.createEvent("ad_unit_slider", currentMethod).addParam("is_unit_enabled", MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)).send();
            DeviceUtils.markMethodReported(currentMethod);
        }
        if (MobileCore.checkAdUnitInit(MobileCore.AD_UNITS.SLIDER)) {
            // The open/closed flip is decided inside SliderManager; this proxy does not consult
            // isSliderMenuOpen first.
            SliderManager.getInstance().toggleSliderMenu(animated);
        }

    }
}
