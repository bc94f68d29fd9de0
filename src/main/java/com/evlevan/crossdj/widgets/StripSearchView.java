/*
 * Draws track markers over a SeekBar counted in milliseconds. setTrackDuration sets the scale. The
 * listener methods store the cue, cache, loop and locator values reported from outside, then ask
 * for a redraw. onDraw paints these values in layers over the standard bar. Every marker goes
 * through x(), so nothing is drawn until a positive duration is set, and negative values mark
 * unset markers.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The deck's seek strip, in ms of the track: over the waveform it marks the cue point, the cached
 * part, the loop and the locators that the engine reports.
 */
public class StripSearchView extends SeekBar {

    private final Paint mPaint = new Paint();
    private double mDuration;
    private double mCuePosition = -1;
    /**
     * Starts at 1, meaning all cached, so no shade is drawn before the first cache report.
     */
    private double mCachedPart = 1;
    private float mLoopStart = -1, mLoopEnd = -1;
    private float[] mLocators = new float[0];
    private int mColor = Color.WHITE;

    public StripSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mColor = ThemeUtils.getPlayerColor(playerIdx);
        // mutate() gives this bar its own drawable state, so the tint does not reach other bars
        // that share the drawable.
        getProgressDrawable().mutate().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setTrackDuration(double durationMs) {
        mDuration = durationMs;
        setMax((int) durationMs);
        invalidate();
    }

    public void resetLocatorsAndLoops() {
        mLocators = new float[0];
        mLoopStart = mLoopEnd = -1;
        // postInvalidate rather than invalidate, so these listeners can be called from a thread
        // other than the UI thread.
        postInvalidate();
    }

    public void cuePosListener(double positionMs) {
        mCuePosition = positionMs;
        postInvalidate();
    }

    /** The part of the track already in the cache, 0..1 */
    public void cacheProgressListener(double cachedPart) {
        mCachedPart = cachedPart;
        postInvalidate();
    }

    /** [0] loop start, [1] loop end in ms, [3] > 0 when the loop is on */
    public void loopListener(float[] loopParams, int tabSize) {
        // Both the size and the on flag must pass. A loop that is off stores -1 at both ends,
        // which fails the end > start test in onDraw.
        boolean on = tabSize >= 4 && loopParams[3] > 0;
        mLoopStart = on ? loopParams[0] : -1;
        mLoopEnd = on ? loopParams[1] : -1;
        postInvalidate();
    }

    /** The position in ms of each locator, negative when it is not set */
    public void locatorListener(float[] locators, int tabSize) {
        mLocators = java.util.Arrays.copyOf(locators, tabSize);
        postInvalidate();
    }

    /**
     * Maps ms to pixels inside the padding: width 1000, no padding, duration 200000 ms and
     * position 50000 ms give x = 250. Callers must make sure mDuration > 0.
     */
    private float x(double positionMs) {
        return (float) (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * positionMs / mDuration);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDuration <= 0)
            return;
        int h = getHeight();
        if (mCachedPart < 1) {
            mPaint.setColor(Color.argb(120, 0, 0, 0));
            canvas.drawRect(x(mDuration * mCachedPart), 0, getWidth(), h, mPaint);
        }
        if (mLoopEnd > mLoopStart) {
            mPaint.setColor(Color.argb(90, Color.red(mColor), Color.green(mColor), Color.blue(mColor)));
            canvas.drawRect(x(mLoopStart), 0, x(mLoopEnd), h, mPaint);
        }
        mPaint.setColor(Color.WHITE);
        for (float locator : mLocators) {
            if (locator >= 0)
                canvas.drawRect(x(locator) - 1, 0, x(locator) + 1, h / 2f, mPaint);
        }
        // Drawn last, so the cue line lies over the shade, the loop and the locators.
        if (mCuePosition >= 0) {
            mPaint.setColor(Color.RED);
            canvas.drawRect(x(mCuePosition) - 1, 0, x(mCuePosition) + 1, h, mPaint);
        }
    }
}
