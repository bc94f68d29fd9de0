package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evlevan.common.djmix.api.DjMixPlayer;

/**
 * The locators and loops pane of one deck.
 */
public class LocatorLoopView extends LinearLayout {

    private int mPlayerIdx;

    public LocatorLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /** The loop length as its label shows it, in beats: "1/4", "2", ... */
    public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId autoLoopLengthId) {
        double beats = autoLoopLengthId.beats;
        return beats >= 1 ? String.valueOf((int) beats) : "1/" + (int) Math.round(1 / beats);
    }
}
