package com.evlevan.crossdj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The zone around the jog wheel; the wheel sits on the deck's outer side (left for deck A,
 * right for deck B).
 */
public class JogZoneLayout extends FrameLayout {

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL | (playerIdx == 0 ? Gravity.LEFT : Gravity.RIGHT);
        }
        requestLayout();
    }
}
