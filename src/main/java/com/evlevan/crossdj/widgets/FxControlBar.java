/*
 * Paints its whole background in the colour of the deck passed to setPlayerIdx and draws nothing
 * else.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The bar behind the FX pane's controls (effect list and hold), in the deck's colour.
 */
public class FxControlBar extends View {

    public FxControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        setBackgroundColor(ThemeUtils.getPlayerColor(playerIdx));
    }
}
