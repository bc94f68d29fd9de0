/*
 * Dims the whole window except one rectangle, the control of the current step, and writes that
 * step's text next to it. The zones are window-coordinate rectangles filled in from outside: the
 * panes call the setters, and onLayoutChange is attached to the play button, sync button, pitch
 * fader and jog wheel. Each tap moves mStep forward; showStep then opens the right pane, toggles
 * the pitch fader and tells the FX listener what to show. After the last step mStep becomes -1 and
 * the view is gone.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdjfree.R;

/**
 * The tutorial overlay over the main screen. The panes report the window zones of the controls
 * that the tutorial points at; the FX pane is asked to show the state a step explains.
 */
public class DynamicTutoView extends View implements View.OnLayoutChangeListener {

    /** Lets a tutorial step set the FX pane as it explains it */
    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx);
    }

    /**
     * These zones hold window coordinates; onDraw moves them into this view's coordinates.
     */
    final Rect fxPadZone = new Rect();
    final Rect selectFxBtnZone = new Rect();
    final Rect fxHoldBtnZone = new Rect();
    final Rect volumeZone = new Rect();
    final Rect hiEqZone = new Rect();
    final Rect midEqZone = new Rect();
    final Rect lowEqZone = new Rect();
    final Rect monitorBtnZone = new Rect();
    final Rect playBtnZone = new Rect();
    final Rect syncBtnZone = new Rect();
    final Rect pitchZone = new Rect();
    final Rect jogZone = new Rect();
    TutoForFxListener tutoForFxListener;

    /** The steps: the zone each one points at and what it says */
    private final Rect[] stepZones = {playBtnZone, syncBtnZone, pitchZone, jogZone, selectFxBtnZone, fxPadZone, fxHoldBtnZone,
            volumeZone, hiEqZone, midEqZone, lowEqZone, monitorBtnZone};
    private final int[] stepTexts = {R.string.tuto_play, R.string.tuto_sync, R.string.tuto_pitch, R.string.tuto_jog, R.string.tuto_select_fx,
            R.string.tuto_fx_pad, R.string.tuto_fx_hold, R.string.tuto_volume, R.string.tuto_hi_eq, R.string.tuto_mid_eq,
            R.string.tuto_low_eq, R.string.tuto_monitor};
    /**
     * -1 means no tutorial is running.
     */
    private int mStep = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mLocation = new int[2];

    public DynamicTutoView(Context context) {
        super(context);
        // The text is 16 dp tall.
        mPaint.setTextSize(getResources().getDisplayMetrics().density * 16);
    }

    /** Shows the first step */
    public void start() {
        mStep = 0;
        showStep();
    }

    public int getStep() {
        return mStep;
    }

    private void showStep() {
        setVisibility(mStep >= 0 ? VISIBLE : GONE);
        // The FX steps show deck A's FX pane, the mixer steps its mixer pane, the others its deck
        ((CrossDJActivity) getContext()).showTutoPane(mStep >= 7 ? R.integer.eq_index : mStep >= 4 ? R.integer.fx_index : 0);
        // The pitch step shows deck A's pitch fader, which starts hidden; the end hides it again
        View togglePitch = ((CrossDJActivity) getContext()).findViewById(R.id.toggle_pitch_btn);
        // && binds before ||: the pitch fader is clicked only when its state differs from what the
        // step needs, so a repeated call does not flip it back.
        if (mStep == 2 && !togglePitch.isSelected() || mStep < 0 && togglePitch.isSelected())
            togglePitch.performClick();
        // The FX steps show the effect list, the hold button or a fake pad position
        if (tutoForFxListener != null && mStep >= 4 && mStep <= 6)
            tutoForFxListener.needToCallSpecificLayout(mStep == 4, mStep == 6, mStep == 5);
        invalidate();
    }

    /** A touch goes to the next step, the last one closes the tutorial */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap on the last step, index 11, gives -1 and ends the tutorial.
            mStep = mStep + 1 < stepZones.length ? mStep + 1 : -1;
            if (mStep < 0 && tutoForFxListener != null)
                tutoForFxListener.needToCallSpecificLayout(false, false, false);
            showStep();
        }
        // Every touch is consumed, so nothing under the overlay reacts during the tutorial.
        return true;
    }

    /** The deck's play button, sync button, pitch fader and jog wheel report where they are */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The jog wheel reports its vinyl zone rather than its view bounds.
        if (v instanceof AbstractJogWheel) {
            jogZone.set(((AbstractJogWheel) v).calculateVinylZoneForTuto());
            return;
        }
        v.getLocationInWindow(mLocation);
        // Any view that is neither the play nor the sync button is taken as the pitch fader.
        Rect zone = v.getId() == R.id.playBtn ? playBtnZone : v.getId() == R.id.syncBtn ? syncBtnZone : pitchZone;
        zone.set(mLocation[0], mLocation[1], mLocation[0] + v.getWidth(), mLocation[1] + v.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStep < 0)
            return;
        // A copy is offset so the stored window zone is not changed.
        Rect zone = new Rect(stepZones[mStep]);
        getLocationInWindow(mLocation);
        zone.offset(-mLocation[0], -mLocation[1]);
        Path shade = new Path();
        // With even-odd filling, the area inside both rectangles is left unfilled, which cuts a
        // clear hole over the zone.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(new RectF(zone), Path.Direction.CW);
        // Black at alpha 170 of 255.
        mPaint.setColor(Color.argb(170, 0, 0, 0));
        canvas.drawPath(shade, mPaint);
        mPaint.setColor(Color.WHITE);
        // The text goes 1.5 text heights below the zone if it fits, otherwise one text height
        // above it. With a height of 1000 and a text size of 32, a zone ending at 960 gets its
        // text above, since 960 + 48 is not below 1000.
        float textY = zone.bottom + mPaint.getTextSize() * 1.5f < getHeight() ? zone.bottom + mPaint.getTextSize() * 1.5f : zone.top - mPaint.getTextSize();
        String text = getResources().getString(stepTexts[mStep]);
        // The text starts at the zone's left edge, held between 8 px from the left and 8 px before
        // the right edge minus the text width.
        canvas.drawText(text, Math.max(8, Math.min(zone.left, getWidth() - 8 - mPaint.measureText(text))), textY, mPaint);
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
