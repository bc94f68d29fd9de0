package com.evlevan.crossdj.fragments.concrete;

import android.support.v4.app.Fragment;

/**
 * SoundCloud's first screen while no account is logged in; the SoundCloud issue completes it.
 */
public class SoundCloudWelcomeFragment extends Fragment {
}
