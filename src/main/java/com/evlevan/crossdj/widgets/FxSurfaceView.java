/*
 * Draws a frame in the deck's colour and, while the effect is on or the tutorial fakes it, a dot
 * at the position in mX and mY. The engine's position goes through positionListener, which also
 * writes it into the cover component when one is set. The pad reports touch and release to the
 * cover through setCoverComponentTouchState.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alcatel.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The FX pane's XY pad. It shows the effect's position as the engine reports it (x to the right,
 * y upwards, 0..1), lit while the effect is on, and mirrors it to the cover's pad when one is
 * mapped.
 */
public class FxSurfaceView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private boolean mEnabled;
    /**
     * Set only by the tutorial, it shows the dot even while the effect is off.
     */
    private boolean mFakePosition;
    private float mX = 0.5f, mY = 0.5f;
    private CoverAPI.ComponentInfo mCoverComponent;

    public FxSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mColor = ThemeUtils.getPlayerColor(playerIdx);
        invalidate();
    }

    /** Engine: FX_ENABLED */
    public void fxEnabledListener(int enabled) {
        // Any nonzero value counts as on.
        mEnabled = enabled != 0;
        invalidate();
    }

    /** Engine: XY */
    public void positionListener(double x, double y) {
        mX = (float) x;
        mY = (float) y;
        if (mCoverComponent != null) {
            mCoverComponent.x_value = mX;
            mCoverComponent.y_value = mY;
            // The cover is only told when a component is held; otherwise only the view updates.
            CoverManager.instance.valueChanged(mCoverComponent);
        }
        invalidate();
    }

    /** Back to the centre, where the pad rests */
    public void resetCoordinates() {
        // Only the view moves back to the centre; neither the engine nor the cover is told.
        mX = mY = 0.5f;
        invalidate();
    }

    /** The cover's pad to mirror (null for none); returns the one held before */
    public CoverAPI.ComponentInfo setCoverComponent(CoverAPI.ComponentInfo componentInfo) {
        CoverAPI.ComponentInfo previous = mCoverComponent;
        mCoverComponent = componentInfo;
        return previous;
    }

    /** The screen pad is touched or released: the cover's pad shows it */
    public void setCoverComponentTouchState(boolean touched) {
        if (mCoverComponent != null) {
            mCoverComponent.touched = touched;
            CoverManager.instance.valueChanged(mCoverComponent);
        }
    }

    /**
     * The pad's position as {x, y}; the boxed arguments cannot be written back, so a caller
     * reads the returned array.
     */
    public float[] getXY(Float x, Float y) {
        // The arguments are not read.
        return new float[]{mX, mY};
    }

    /** The tutorial shows the pad as if touched */
    public void setFakePosition(boolean fake) {
        mFakePosition = fake;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        // The right and bottom edges are drawn at width - 1 and height - 1 so the frame stays
        // within the view.
        canvas.drawRect(0, 0, width - 1, height - 1, mPaint);
        if (mEnabled || mFakePosition) {
            mPaint.setStyle(Paint.Style.FILL);
            // y is flipped so 1 is the top. On a 400×200 view, x 0.25 and y 0.75 put the dot at
            // (100, 50) with a radius of 20.
            canvas.drawCircle(mX * width, (1 - mY) * height, Math.min(width, height) / 10f, mPaint);
        }
    }
}
