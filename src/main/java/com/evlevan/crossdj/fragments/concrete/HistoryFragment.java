package com.evlevan.crossdj.fragments.concrete;

import android.support.v4.app.Fragment;

/**
 * The DJ sessions of the history and their tracks; the issue "Folders, history, my mixes" completes it.
 */
public class HistoryFragment extends Fragment {
}
