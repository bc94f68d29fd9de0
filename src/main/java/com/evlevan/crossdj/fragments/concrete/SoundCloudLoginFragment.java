package com.evlevan.crossdj.fragments.concrete;

import android.support.v4.app.Fragment;

/**
 * The SoundCloud login (argument "parent_saved_state": the screen to return to); the SoundCloud issue completes it.
 */
public class SoundCloudLoginFragment extends Fragment {
}
