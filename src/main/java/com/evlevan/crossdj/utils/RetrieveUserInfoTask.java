/*
 * Makes one remote property request per wanted key on a background thread, showing the optional
 * progress view before and hiding it after on the main thread. The answer, keyed like mWantedKeys,
 * reaches the listener in onPostExecute, so the listener runs on the main thread and must not be
 * null.
 */
package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;

/**
 * Reads the logged-in user's properties (the wanted keys) from the remote service, showing the
 * progress view meanwhile, and hands those the service has to the listener: a listener tells an
 * incomplete answer by its size.
 */
public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String>> {

    public interface UserInfoRetrievalListener {
        void userInfoRetrieved(HashMap<String, String> userInfos);
    }

    private final View mProgressView;
    private final DjMixRemoteMedia.RemoteServices mService;
    private final String[] mWantedKeys;
    private final UserInfoRetrievalListener mListener;

    public RetrieveUserInfoTask(View progressView, DjMixRemoteMedia.RemoteServices service, String[] wantedKeys,
                                UserInfoRetrievalListener listener) {
        mProgressView = progressView;
        mService = service;
        mWantedKeys = wantedKeys;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressView != null)
            mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected HashMap<String, String> doInBackground(String... authToken) {
        HashMap<String, String> infos = new HashMap<String, String>();
        for (String key : mWantedKeys) {
            // Requests go one at a time in the order of the keys, so one slow answer delays all
            // the ones after it.
            String value = MixSession.getDjMixInstance().remoteMedia().getRemoteMediaUserProperty(mService, key);
            // Null or empty values are left out, so the map may hold fewer keys than were asked
            // for, or none.
            if (!TextUtils.isEmpty(value))
                infos.put(key, value);
        }
        return infos;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> infos) {
        if (mProgressView != null)
            mProgressView.setVisibility(View.GONE);
        // The listener is called even when the map is empty.
        mListener.userInfoRetrieved(infos);
    }
}
