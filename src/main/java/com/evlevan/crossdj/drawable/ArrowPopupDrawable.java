/*
 * Draws a popup background as one filled path: a rounded body, shortened by the arrow height on
 * the arrow's side, plus a triangle whose base lies on that body edge and whose tip reaches the
 * bounds edge. The setters only store geometry or paint values and invalidate; draw reads them
 * again on every call. getPadding reserves the same strip on the arrow's side, so content stays on
 * the body.
 */
package com.evlevan.crossdj.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A popup background: a rounded rectangle with an arrow on its top (or bottom) edge pointing at
 * the popup's anchor. The arrow's side is kept free of content through the padding.
 */
public class ArrowPopupDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mArrowGravity = Gravity.TOP;
    private int mArrowHeight;
    private int mArrowCenter;
    private int mRoundedCorners;

    public void setArrowGravity(int gravity) {
        mArrowGravity = gravity;
        invalidateSelf();
    }

    public void setArrowHeight(int px) {
        mArrowHeight = px;
        invalidateSelf();
    }

    /** Pixels from the left edge */
    public void setArrowCenter(int px) {
        mArrowCenter = px;
        invalidateSelf();
    }

    public void setRoundedCorners(int px) {
        mRoundedCorners = px;
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Any gravity other than BOTTOM, including combined flags, puts the arrow on top.
        boolean top = mArrowGravity != Gravity.BOTTOM;
        RectF body = new RectF(b.left, b.top + (top ? mArrowHeight : 0), b.right, b.bottom - (top ? 0 : mArrowHeight));
        mPath.reset();
        mPath.addRoundRect(body, mRoundedCorners, mRoundedCorners, Path.Direction.CW);
        // The arrow's base lies on the body's edge, its tip on the drawable's edge
        float baseY = top ? body.top : body.bottom;
        float tipY = top ? b.top : b.bottom;
        // Clamped so the base, which is twice the arrow height wide, stays inside the bounds. For
        // example, with width 200 and height 10, a center of 5 draws at 10 and a center of 250
        // draws at 190. The half-base equals the height, so the tip is a right angle.
        float center = b.left + Math.max(mArrowHeight, Math.min(b.width() - mArrowHeight, mArrowCenter));
        mPath.moveTo(center - mArrowHeight, baseY);
        mPath.lineTo(center, tipY);
        mPath.lineTo(center + mArrowHeight, baseY);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        boolean top = mArrowGravity != Gravity.BOTTOM;
        // Only the arrow's side is padded; the sides and the opposite edge get none.
        padding.set(0, top ? mArrowHeight : 0, 0, top ? 0 : mArrowHeight);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners and the areas beside the arrow are left
        // unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
