/*
 * A FrameLayout that keeps its inflated layout for deck A and mirrors it left to right for deck B.
 */
package com.evlevan.crossdj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evlevan.common.utils.Utils;

/**
 * The zone around the jog wheel, beside the pitch fader: on its left for deck A, mirrored for
 * deck B.
 */
public class JogZoneLayout extends FrameLayout {

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        // Only index 1 mirrors; any other index leaves the layout unchanged.
        if (playerIdx == 1)
            Utils.invertLeftToRightLayout(this);
    }
}
