/*
 * Fills its bounds, less a 2 px margin, with one of three colours, and adds an inner frame when
 * the pad loops. The playing and looping flags are set by the pad's owner; the blink phase comes
 * from doBlink and finishTransition, the only methods here that invalidate.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evlevan.crossdj.BlinkingCentral;

/**
 * A sampler pad's background: grey, in the deck's colour while its sample plays, lighter in the
 * blink's on phase, framed while the pad loops.
 */
public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient {

    private static final int IDLE_COLOR = 0xFF333333;
    private static final int BLINK_COLOR = 0xFF808080;
    private static final int MARGIN = 2;
    private static final int LOOP_BORDER = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private boolean mPlaying;
    private boolean mActiveLoop;
    private boolean mBlinkOn;

    public SamplerPadDrawable(int color) {
        mColor = color;
    }

    /**
     * This does not invalidate; the change shows at the next draw.
     */
    public void setPlayingState(boolean playing) {
        mPlaying = playing;
    }

    public void setShouldDrawActiveLoop(boolean activeLoop) {
        mActiveLoop = activeLoop;
    }

    @Override
    public void doBlink(boolean onState) {
        mBlinkOn = onState;
        invalidateSelf();
    }

    @Override
    public void finishTransition() {
        // When blinking ends, the pad goes back to the idle grey.
        mBlinkOn = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mPaint.setStyle(Paint.Style.FILL);
        // A playing pad shows the deck colour whatever the blink phase; otherwise the blink
        // decides between the lighter grey and idle.
        mPaint.setColor(mPlaying ? mColor : mBlinkOn ? BLINK_COLOR : IDLE_COLOR);
        canvas.drawRect(bounds.left + MARGIN, bounds.top + MARGIN, bounds.right - MARGIN, bounds.bottom - MARGIN, mPaint);
        if (mActiveLoop) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(LOOP_BORDER);
            // The frame is white over the deck-coloured fill of a playing pad and deck-coloured
            // over grey.
            mPaint.setColor(mPlaying ? Color.WHITE : mColor);
            // The stroke is centred on its rectangle, so an inset of 2 + 2 = 4 puts its outer edge
            // exactly on the fill's 2 px margin.
            float inset = MARGIN + LOOP_BORDER / 2f;
            canvas.drawRect(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
