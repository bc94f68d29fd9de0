package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * The tutorial overlay over the main screen. The panes report the window zones of the controls
 * that the tutorial points at; the FX pane is asked to show the state a step explains.
 */
public class DynamicTutoView extends View {

    /** Lets a tutorial step set the FX pane as it explains it */
    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx);
    }

    final Rect fxPadZone = new Rect();
    final Rect selectFxBtnZone = new Rect();
    final Rect fxHoldBtnZone = new Rect();
    final Rect volumeZone = new Rect();
    final Rect hiEqZone = new Rect();
    final Rect midEqZone = new Rect();
    final Rect lowEqZone = new Rect();
    final Rect monitorBtnZone = new Rect();
    TutoForFxListener tutoForFxListener;

    public DynamicTutoView(Context context) {
        super(context);
    }

    public void setTutoForFxListener(TutoForFxListener listener) {
        tutoForFxListener = listener;
    }

    public void setFxPadZone(int left, int top, int right, int bottom) {
        fxPadZone.set(left, top, right, bottom);
    }

    public void setSelectFxBtnZone(int left, int top, int right, int bottom) {
        selectFxBtnZone.set(left, top, right, bottom);
    }

    public void setFxHoldBtnZone(int left, int top, int right, int bottom) {
        fxHoldBtnZone.set(left, top, right, bottom);
    }

    public void setVolumeZone(int left, int top, int right, int bottom) {
        volumeZone.set(left, top, right, bottom);
    }

    public void setHiEqZone(int left, int top, int right, int bottom) {
        hiEqZone.set(left, top, right, bottom);
    }

    public void setMidEqZone(int left, int top, int right, int bottom) {
        midEqZone.set(left, top, right, bottom);
    }

    public void setLowEqZone(int left, int top, int right, int bottom) {
        lowEqZone.set(left, top, right, bottom);
    }

    public void setMonitorBtnZone(Rect zone) {
        monitorBtnZone.set(zone);
    }
}
