/*
 * A Drawable whose triangular path is fixed in the constructor from the given rect and drawn as
 * is, whatever bounds the drawable is given. The intrinsic size adds back the rect's offset as an
 * equal far margin. After construction, only the paint's colour, alpha and filter can change.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle pointing right, drawn in the given rect; its size is that of the rect with
 * the same margins on both sides, so that it stays centred.
 */
public class ArrowDrawable extends Drawable {

    public enum Orientation {
        right
    }

    private final Rect mArrowRect;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public ArrowDrawable(Rect arrowRect, int color, Orientation orientation) {
        mArrowRect = arrowRect;
        mPaint.setColor(color);
        // The path runs from the top-left corner to the middle of the right edge, then to the
        // bottom-left corner.
        mPath.moveTo(arrowRect.left, arrowRect.top);
        mPath.lineTo(arrowRect.right, arrowRect.centerY());
        mPath.lineTo(arrowRect.left, arrowRect.bottom);
        mPath.close();
    }

    @Override
    public int getIntrinsicWidth() {
        // A rect with left 4 and right 20 gives width 24, leaving a 4-pixel margin after the tip,
        // the same as before the base.
        return mArrowRect.left + mArrowRect.right;
    }

    @Override
    public int getIntrinsicHeight() {
        return mArrowRect.top + mArrowRect.bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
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
        // Translucent because the area around the triangle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
