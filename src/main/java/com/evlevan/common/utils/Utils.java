package com.evlevan.common.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Pairs of RelativeLayout rules that mirror each other */
    private static final int[][] MIRRORED_RULES = {
            {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT},
            {RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF},
            {RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT},
            {RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END},
            {RelativeLayout.START_OF, RelativeLayout.END_OF},
            {RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_END}};

    /**
     * Mirrors a view's place in its parent, left to right: its RelativeLayout rules, its layout
     * gravity and its horizontal margins.
     */
    public static void invertLeftToRightLayout(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
            int[] rules = relativeParams.getRules();
            for (int[] pair : MIRRORED_RULES) {
                int first = rules[pair[0]], second = rules[pair[1]];
                relativeParams.addRule(pair[0], second);
                relativeParams.addRule(pair[1], first);
            }
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.gravity = mirrorGravity(frameParams.gravity);
        } else if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.gravity = mirrorGravity(linearParams.gravity);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            int left = margins.leftMargin;
            margins.leftMargin = margins.rightMargin;
            margins.rightMargin = left;
        }
        view.setLayoutParams(params);
    }

    private static int mirrorGravity(int gravity) {
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT)
            horizontal = Gravity.RIGHT;
        else if (horizontal == Gravity.RIGHT)
            horizontal = Gravity.LEFT;
        return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | horizontal;
    }
}
