/*
 * Draws two half discs side by side inside the largest centred square that fits its bounds. Each
 * half keeps its own fill, border colour and border width in per-half arrays. The three setters
 * update one half or both, chosen through halves, and then invalidate, so each state change shows
 * at once.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * A pane button's round background, split in a left half for deck A and a right half for deck B.
 * Each half's border shows whether the pane is open on that deck's side (in the deck's colour,
 * thicker), and its fill whether the pane's effect is active on that deck.
 * Side 0 is the left half, 1 the right one, 10 both.
 */
public class DemiCircleDrawable extends Drawable {

    private static final int BORDER_COLOR = Color.GRAY;
    private static final int FILL_COLOR = 0xFF333333;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index 0 is the left half and index 1 the right half in all three arrays.
     */
    private final int[] mBorderColor = {BORDER_COLOR, BORDER_COLOR};
    private final boolean[] mOpened = new boolean[2];
    private final boolean[] mActive = new boolean[2];

    public DemiCircleDrawable(Resources resources) {
        mDensity = resources.getDisplayMetrics().density;
    }

    private static int[] halves(int side) {
        // Any side other than 10 indexes the arrays directly, so it must be 0 or 1.
        return side == 10 ? new int[]{0, 1} : new int[]{side};
    }

    /** colorState 1: the deck's colour (pane open), 0: the plain border */
    public void setColorBorder(int colorState, int side) {
        for (int half : halves(side))
            mBorderColor[half] = colorState == 1 ? ThemeUtils.getPlayerColor(half) : BORDER_COLOR;
        invalidateSelf();
    }

    public void setBorderOpened(boolean isOpened, int side) {
        for (int half : halves(side))
            mOpened[half] = isOpened;
        invalidateSelf();
    }

    public void setBorderActive(boolean isActive, int side) {
        for (int half : halves(side))
            mActive[half] = isActive;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds of 200×120 give a 120-wide square centred in them, shrunk by 4 dp on each side so
        // that even the thickest stroke stays inside the bounds.
        float size = Math.min(getBounds().width(), getBounds().height());
        float border = 4 * mDensity;
        RectF circle = new RectF(0, 0, size, size);
        circle.offset(getBounds().centerX() - size / 2, getBounds().centerY() - size / 2);
        circle.inset(border, border);
        for (int half = 0; half < 2; half++) {
            // The left half runs from 90 to 270 degrees, the right half from 270 to 90
            float start = half == 0 ? 90 : 270;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mActive[half] ? ThemeUtils.getPlayerColor(half) : FILL_COLOR);
            // useCenter true fills a wedge to the centre; the stroke below uses false, so only the
            // curved edge is drawn.
            canvas.drawArc(circle, start, 180, true, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            // An open half gets the full 4 dp border, and a closed half a third of that.
            mPaint.setStrokeWidth(mOpened[half] ? border : border / 3);
            mPaint.setColor(mBorderColor[half]);
            canvas.drawArc(circle, start, 180, false, mPaint);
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
