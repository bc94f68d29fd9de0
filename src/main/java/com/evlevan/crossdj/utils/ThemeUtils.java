package com.evlevan.crossdj.utils;

import com.evlevan.crossdjfree.R;

/**
 * The themes of the screens that belong to one deck.
 */
public class ThemeUtils {

    public static int sPlayerAThemeStyle = R.style.CrossDJTheme_PlayerA;
    public static int sPlayerBThemeStyle = R.style.CrossDJTheme_PlayerB;
}
