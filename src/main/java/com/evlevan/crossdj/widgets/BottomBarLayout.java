/*
 * A LinearLayout that draws a 2-pixel line across its top in the colour set by setPlayerIdx; until
 * then the paint's colour 0 is fully transparent.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The deck's bottom bar of transport buttons, with a line in the deck's colour on top.
 */
public class BottomBarLayout extends LinearLayout {

    private final Paint mLinePaint = new Paint();

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a LinearLayout with no background skips onDraw and the line is never
        // drawn.
        setWillNotDraw(false);
        mLinePaint.setColor(0);
    }

    public void setPlayerIdx(int playerIdx) {
        mLinePaint.setColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line is drawn before the children, so a child reaching the top edge covers it.
        canvas.drawRect(0, 0, getWidth(), 2, mLinePaint);
    }
}
