/*
 * Tints the collection button in its deck's colour. As a blinking client, it switches between full
 * and 30% opacity on each blink tick.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The button that opens the collection, in its deck's colour; it blinks while the deck is empty.
 */
public class TintedCollectionButton extends ImageButton implements BlinkingCentral.BlinkingClient {

    public TintedCollectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void doBlink(boolean onState) {
        setAlpha(onState ? 1f : 0.3f);
    }

    @Override
    public void finishTransition() {
        // Back to full opacity, so the button is not left faded when blinking ends.
        setAlpha(1f);
    }
}
