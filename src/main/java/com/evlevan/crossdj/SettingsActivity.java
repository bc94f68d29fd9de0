/*
 * Shows the app's preference screen, built from the settings XML resource in the platform's
 * PreferenceActivity.
 */
package com.evlevan.crossdj;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evlevan.crossdjfree.R;

/**
 * The settings: the preferences that the engine (MusicService), the decks (PlayerFragment) and
 * the jog wheels read, opened from the main screen's menu.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences and their keys come entirely from R.xml.settings; custom entries such as
        // IntListPreference are inflated from it.
        addPreferencesFromResource(R.xml.settings);
    }
}
