package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evlevan.crossdjfree.R;

/**
 * Decides on each run() whether to show the rating dialog, keeping its counters and timestamps in
 * the private "cross_rating" preferences file.
 */
public class RateMeManager {

    private static final String TAG = "CrossRating";

    // [SharedPreferences key]
    static class PREF {
        public static final String NAME = "cross_rating";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        /**
         * Set by both handleNow and handleNever. Once it is true, run() stops counting and never
         * prompts again until resetData clears it.
         */
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";
    }

    // Number of times the application must be launched before the prompt is shown the first time.
    private int mMinLaunchesUntilInitialPrompt = 3;

    // Number of days from the first time the application is launched until the prompt is shown the first time.
    private int mMinDaysUntilInitialPrompt = 1;

    // Number of launches for subsequent prompts.
    private int mMinLaunchesUntilNextPrompt = 10;

    // Number of days for subsequent prompts.
    private int mMinDaysUntilNextPrompt = 3;

    // In case we want to run the popup without a play store installed
    private Boolean mRunWithoutPlayStore = false;

    private Activity mActivity;

    private SharedPreferences mPreferences;

    public RateMeManager(Activity activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Clears every key in the file, including the don't-show flag, so the next run() starts over
     * with the initial-prompt thresholds.
     */
    public void resetData() {
        // Get SharedPreferences.
        SharedPreferences preferences = mActivity.getSharedPreferences(PREF.NAME, Activity.MODE_PRIVATE);

        // Clear all stored rating data.
        preferences.edit().clear().commit();

        Log.d(TAG, "Cleared RateMeMaybe shared preferences.");
    }

    /**
     * The dialog cannot be dismissed by touching outside it, but the back key still cancels it,
     * and then none of the handlers run.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_me);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Button rateNowBtn = (Button) dialog.findViewById(R.id.ratenow);
        rateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNow();
                dialog.dismiss();
            }
        });

        final Button dontAskBtn = (Button) dialog.findViewById(R.id.dontask);
        dontAskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNever();
                dialog.dismiss();
            }
        });

        final Button laterBtn = (Button) dialog.findViewById(R.id.later);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLater();
                dialog.dismiss();
            }
        });
    }

    // for debug mode display it no matter what
    public void forceShow() {
        showDialog();
    }

    /**
     * Each call counts as one launch, so call it once per app launch. All writes go through one
     * editor and are committed together at the end.
     */
    public void run() {
        boolean dontShow = mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false);
        if (!dontShow) {
            // Without a Play Store the method returns before anything is counted, unless
            // mRunWithoutPlayStore is set.
            if (!isPlayStoreInstalled()) {
                Log.d(TAG, "No Play Store installed on device.");
                if (!mRunWithoutPlayStore)
                    return;
            }

            SharedPreferences.Editor editor = mPreferences.edit();

            // Increment launch counter.
            long launchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
            editor.putInt(PREF.TOTAL_LAUNCH_COUNT, (int) launchCount);

            // Get date of first launch.
            long currentTime = System.currentTimeMillis();
            long dateOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
            // Zero means no first launch was recorded yet, so this launch becomes the reference
            // time.
            if (dateOfFirstLaunch == 0) {
                dateOfFirstLaunch = currentTime;
                editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, dateOfFirstLaunch);
            }

            // Get last prompt info
            long lastPromptTime = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

            // Number of launches since last prompt
            long nbLaunchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
            editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, (int) nbLaunchesSinceLastPrompt);

            // Wait at least n days before opening
            boolean shouldDisplayPopup = false;
            // With the defaults, the first prompt needs 3 launches and 1 day (86,400,000 ms) since
            // the first launch. Later prompts also need 10 launches and 3 days (259,200,000 ms)
            // since the last prompt. The 24L keeps the product in long arithmetic.
            if (launchCount >= mMinLaunchesUntilInitialPrompt) {
                if (currentTime - dateOfFirstLaunch >= (mMinDaysUntilInitialPrompt * 24L * 60 * 60 * 1000)) {
                    // Zero means no prompt was ever recorded, so the initial thresholds alone
                    // decide.
                    if (lastPromptTime == 0)
                        shouldDisplayPopup = true;
                    else {
                        // Subsequent prompts respect the period restrictions
                        if (nbLaunchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt) {
                            if (currentTime - lastPromptTime >= (mMinDaysUntilNextPrompt * 24L * 60 * 60 * 1000)) {
                                shouldDisplayPopup = true;
                            }
                        }
                    }
                }
            }

            // Storing the prompt time and writing 0 over the counter incremented above makes
            // "Later" and a cancelled dialog wait for the next-prompt thresholds. The later put
            // wins within the same editor.
            if (shouldDisplayPopup) {
                // Save last prompt time
                editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);

                // Reset # of launches since last prompt
                editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);

                showDialog();
            }

            // Runs whether or not the dialog was shown, so the launch counters are always saved.
            editor.commit();
        }
    }

    public void handleNever() {
        // Don't show again.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
        editor.commit();
    }

    /**
     * Nothing is stored here. The delay comes from the prompt time and counter reset that run()
     * already saved; after forceShow no such reset has happened.
     */
    public void handleLater() {
        // Nothing to do.
    }

    /**
     * The flag is committed before the store is opened, so the prompt stays off even when no
     * activity can handle the market URI.
     */
    public void handleNow() {
        // Don't show again.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
        editor.commit();

        // Open Play Store page
        try {
            mActivity
                    .startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mActivity.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Check if Play Store is installed on device.
     *
     * @return true if Play Store is installed, false otherwise.
     */
    private Boolean isPlayStoreInstalled() {
        PackageManager packageManager = mActivity.getPackageManager();

        try {
            // Looks up the Play Store package; NameNotFoundException means it is not installed.
            packageManager.getApplicationInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
