/*
 * Static helpers for the screens: toasts and OK dialogs, a check for Lollipop or later, time
 * formatting, and mirroring a view's horizontal placement. Mirroring swaps left and right layout
 * rules, gravities and margins on the view's LayoutParams, then sets them back.
 */
package com.evlevan.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

    /** Mirrors a view's place in its parent: left and right rules, margins and gravity swap */
    public static void invertLeftToRightLayout(View view) {
        // The checks below are separate because one LayoutParams can match several types. For
        // example, RelativeLayout.LayoutParams is also MarginLayoutParams, so its margins swap
        // too.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            int[] rules = lp.getRules();
            // Each pair is swapped whole, anchor ids included. LEFT_OF a view becomes RIGHT_OF
            // that view, and ALIGN_PARENT_LEFT's value moves to ALIGN_PARENT_RIGHT.
            int[][] pairs = {{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT},
                    {RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF}, {RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT},
                    {RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END},
                    {RelativeLayout.START_OF, RelativeLayout.END_OF}, {RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_END}};
            for (int[] pair : pairs) {
                // The first value is saved because addRule(pair[0], ...) replaces it. The second
                // value is read before anything is written.
                int first = rules[pair[0]];
                lp.addRule(pair[0], rules[pair[1]]);
                lp.addRule(pair[1], first);
            }
        }
        if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).gravity = invertGravity(((FrameLayout.LayoutParams) params).gravity);
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).gravity = invertGravity(((LinearLayout.LayoutParams) params).gravity);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
            int left = lp.leftMargin;
            lp.leftMargin = lp.rightMargin;
            lp.rightMargin = left;
        }
        // Setting the params again makes the view lay out with the change.
        view.setLayoutParams(params);
    }

    private static int invertGravity(int gravity) {
        // Only the horizontal bits change and the vertical ones are kept, so LEFT|CENTER_VERTICAL
        // becomes RIGHT|CENTER_VERTICAL. CENTER_HORIZONTAL stays as it is.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT)
            horizontal = Gravity.RIGHT;
        else if (horizontal == Gravity.RIGHT)
            horizontal = Gravity.LEFT;
        return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | horizontal;
    }

    /** A dialog with the title, the message and an OK button */
    public static void showMessage(String title, String message, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static boolean hasLollipop() {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * "m:ss" with whole seconds (e.g. 3:25), or "m:ss.t" with tenths when wholeSeconds is false
     * (e.g. 3:25.4); hours count as minutes.
     */
    public static String convertTimeToPresentableString(double timeMs, boolean wholeSeconds) {
        // Negative times clamp to 0, and the value truncates rather than rounds. 205,490 ms gives
        // 2054 tenths and 205 s, shown as "3:25" or "3:25.4".
        long tenths = (long) (Math.max(0, timeMs) / 100);
        long seconds = tenths / 10;
        String time = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return wholeSeconds ? time : time + "." + tenths % 10;
    }
}
