package com.evlevan.crossdj.hero;

import android.view.MotionEvent;

/**
 * The Alcatel "Hero" cover device: its touches drive the panes. Only on that device (see
 * CrossDJApplication.isCrossDJHero); the cover issue completes it.
 */
public class CoverManager {

    public static CoverManager instance = new CoverManager();

    /** True when the touch was the cover's and is handled */
    public boolean handleCoverTouchEvent(MotionEvent ev) {
        return false;
    }
}
