package com.evlevan.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
