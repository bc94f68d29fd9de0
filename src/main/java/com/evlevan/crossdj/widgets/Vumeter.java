/*
 * Fills the view from the bottom, in the chosen colour, up to a height proportional to a clamped
 * level.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A deck's level meter: a bar in the deck's colour that rises from the bottom with the level.
 */
public class Vumeter extends View {

    private final Paint mPaint = new Paint();
    private float mVolume = 0;

    public Vumeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setVolumeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** The level, 0..1 */
    public void setVolume(float volume) {
        // Out-of-range levels are clamped, so 1.4 draws a full bar and -0.2 an empty one.
        mVolume = Math.max(0, Math.min(1, volume));
        invalidate();
    }

    public float getVolume() {
        return mVolume;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // The top edge is the height minus the filled part: height 200 and level 0.25 give a bar
        // from 150 to 200.
        canvas.drawRect(0, height - height * mVolume, getWidth(), height, mPaint);
    }
}
