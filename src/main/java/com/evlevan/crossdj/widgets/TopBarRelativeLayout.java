/*
 * Draws a 2-pixel line in the deck's colour along the bottom edge of the bar.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The deck's top bar, underlined in the deck's colour.
 */
public class TopBarRelativeLayout extends RelativeLayout {

    private final Paint mLinePaint = new Paint();

    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this the line would never be drawn.
        setWillNotDraw(false);
        // Colour 0 is fully transparent, so the line stays invisible until setPlayerIdx is called.
        mLinePaint.setColor(0);
    }

    public void setPlayerIdx(int playerIdx) {
        mLinePaint.setColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), mLinePaint);
    }
}
