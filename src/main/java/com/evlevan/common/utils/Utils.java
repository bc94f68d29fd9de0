package com.evlevan.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** A dialog with the title, the message and an OK button */
    public static void showMessage(String title, String message, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * "m:ss" with whole seconds (e.g. 3:25), or "m:ss.t" with tenths when wholeSeconds is false
     * (e.g. 3:25.4); hours count as minutes.
     */
    public static String convertTimeToPresentableString(double timeMs, boolean wholeSeconds) {
        long tenths = (long) (Math.max(0, timeMs) / 100);
        long seconds = tenths / 10;
        String time = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return wholeSeconds ? time : time + "." + tenths % 10;
    }
}
