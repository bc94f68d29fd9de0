package com.evlevan.crossdj.fragments.concrete;

import android.support.v4.app.Fragment;

/**
 * The recorded mixes; the issue "Folders, history, my mixes" completes it.
 */
public class MyMixesFragment extends Fragment {
}
