/*
 * Fixed deck colours and per-deck theme style ids; the theme ids are public mutable statics shared
 * by the whole app.
 */
package com.evlevan.crossdj.utils;

import android.graphics.Color;

import com.evlevan.crossdjfree.R;

/**
 * The colours and themes that tell the two decks apart.
 */
public class ThemeUtils {

    public static final int PLAYER_A_COLOR = Color.rgb(255, 140, 26);
    public static final int PLAYER_B_COLOR = Color.rgb(26, 163, 255);

    public static int sPlayerAThemeStyle = R.style.PlayerATheme;
    public static int sPlayerBThemeStyle = R.style.PlayerBTheme;

    public static int getPlayerColor(int playerIdx) {
        // Index 0 is deck A; any other index gives deck B's colour.
        return playerIdx == 0 ? PLAYER_A_COLOR : PLAYER_B_COLOR;
    }
}
