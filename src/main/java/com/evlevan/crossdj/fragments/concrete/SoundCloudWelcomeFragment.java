/*
 * Shows a welcome layout with two buttons, each of which makes the collection activity replace
 * this screen: one with the SoundCloud login, the other with the SoundCloud library without an
 * account. The action bar is titled SoundCloud and its subtitle is cleared, so nothing from the
 * screen shown before stays.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdjfree.R;

/**
 * SoundCloud's first screen while no account is logged in: log in, or explore without an account.
 */
public class SoundCloudWelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ActionBarActivity, and a CollectionActivity for the buttons, or
        // these casts fail.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("SoundCloud");
            actionBar.setSubtitle(null);
        }

        View rootView = inflater.inflate(R.layout.soundcloud_welcome, container, false);
        rootView.findViewById(R.id.welcomeLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudLoginFragment());
            }
        });
        rootView.findViewById(R.id.welcomeExplore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudLibraryFragment());
            }
        });
        return rootView;
    }
}
