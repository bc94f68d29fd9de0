/*
 * A vertical fader that keeps one value from 0 to 1 in mProgress and draws it as a thumb over a
 * track. The value arrives by three paths: a drag or double tap calls changeProgress, which clamps
 * it and tells the listener; the engine calls progressListener, which stores it and passes it on
 * to a mapped cover component; and a cover move comes back through onCoverComponentChanged into
 * changeProgress. Only changeProgress calls the listener, so an engine update is never sent back
 * to the engine. onDraw reads mProgress with the same geometry that onTouchEvent uses to turn a
 * touch position into a value.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alcatel.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * A vertical slider for a mixer control (volume fader or EQ), 0 at the bottom and 1 at the top.
 * A drag tells the listener the value it moves to; the engine's value moves the thumb
 * (progressListener), and so does the cover's slider when one is mapped.
 */
public class CrossSlider extends View implements CoverManagerInterface.CoverListener {

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider verticalSlider, double progress_0_1);
    }

    /**
     * Keeps a drag on the slider from being taken by a parent, and resets the slider to its
     * neutral value on a double tap: the middle for an EQ, the top for the volume fader.
     */
    public static class OnBlockingSliderTouchListener implements OnTouchListener {
        private final CrossSlider mSlider;
        private final GestureDetector mGestureDetector;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, final CrossSlider slider, final boolean isVolumeFader) {
            mSlider = slider;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // This goes through changeProgress, so the listener is told about the reset
                    // just as it is for a drag; 1 is the top and 0.5 the middle.
                    slider.changeProgress(isVolumeFader ? 1 : 0.5);
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    // Every event of the second tap is consumed here, so it never reaches the
                    // slider's onTouchEvent, and the finger's position cannot override the reset
                    // value.
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // It is enough to ask on ACTION_DOWN, because Android keeps the request until the
            // gesture ends.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            // The slider's own touch handling follows the finger, except in a double tap's second touch
            return mGestureDetector.onTouchEvent(event);
        }
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb stays white until setPlayerIdx gives it the deck's colour.
     */
    private int mThumbColor = Color.WHITE;
    /**
     * A touch or cover move always leaves this within 0..1; the engine's value is stored as it
     * arrives.
     */
    private double mProgress = 0;
    private boolean mHideThumb;
    private OnCrossSliderChangeListener mListener;
    private CoverAPI.ComponentInfo mCoverComponent;
    private CoverAPI.PanelMode mCoverPanelMode;

    public CrossSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mThumbColor = ThemeUtils.getPlayerColor(playerIdx);
        invalidate();
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mListener = listener;
    }

    public void hideThumb(boolean hide) {
        mHideThumb = hide;
        invalidate();
    }

    public double getProgress() {
        return mProgress;
    }

    /** Maps the slider to a cover slider (null unmaps it) */
    public void setCoverComponents(CoverAPI.ComponentInfo componentInfo, CoverAPI.PanelMode panelMode) {
        // The old component is unregistered first, so only the latest mapping receives cover
        // moves.
        CoverManager.instance.unRegisterMappedComponent(mCoverComponent);
        mCoverComponent = componentInfo;
        mCoverPanelMode = panelMode;
        CoverManager.instance.registerMappedComponent(componentInfo, this);
    }

    /** Engine: the control's value */
    public void progressListener(double progress) {
        // The listener is not called here, so the engine's own value is not sent back to it.
        mProgress = progress;
        if (mCoverComponent != null) {
            mCoverComponent.x_value = (float) progress;
            CoverManager.instance.valueChanged(mCoverComponent, mCoverPanelMode);
        }
        invalidate();
    }

    /** The user moves the slider: the listener is told first */
    void changeProgress(double progress) {
        // The value is clamped before anyone sees it: 1.3 becomes 1 and -0.2 becomes 0.
        progress = Math.max(0, Math.min(1, progress));
        // The listener runs while mProgress still holds the old value, so getProgress inside the
        // callback returns the value from before the move.
        if (mListener != null)
            mListener.onSliderProgressWillChange(this, progress);
        mProgress = progress;
        invalidate();
    }

    private float thumbHeight() {
        // With a height of 800 the thumb is 100 tall.
        return getHeight() / 8f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The thumb's centre can move through height minus one thumb. With a height of 800
                // and a thumb of 100 the travel is 700. A touch at y 50 gives 1 - 0/700 = 1, y 400
                // gives 0.5, and y 750 gives 0. A touch past either end is clamped by
                // changeProgress.
                float travel = getHeight() - thumbHeight();
                changeProgress(1 - (event.getY() - thumbHeight() / 2) / travel);
                return true;
            default:
                // Up, cancel and other actions are consumed without changing the value.
                return true;
        }
    }

    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        // The cover's value goes through changeProgress, so it is clamped and passed to the
        // listener like a touch.
        changeProgress(componentInfo.x_value);
    }

    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        componentInfo.x_value = (float) mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), thumb = thumbHeight();
        mPaint.setColor(Color.GRAY);
        // A track 4 px wide is drawn from thumb/2 to height - thumb/2, the range the thumb's
        // centre covers.
        canvas.drawRect(width / 2 - 2, thumb / 2, width / 2 + 2, getHeight() - thumb / 2, mPaint);
        if (!mHideThumb) {
            // Progress 1 puts the thumb's top at 0 and progress 0 puts it at height - thumb, the
            // inverse of the mapping in onTouchEvent.
            float top = (float) ((1 - mProgress) * (getHeight() - thumb));
            mPaint.setColor(mThumbColor);
            canvas.drawRect(width / 8, top, width * 7 / 8, top + thumb, mPaint);
        }
    }
}
