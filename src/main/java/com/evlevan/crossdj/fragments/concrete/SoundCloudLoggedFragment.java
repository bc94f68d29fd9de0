/*
 * Account page for a signed-in SoundCloud user. It keeps the parent's list, loading and track
 * handling but uses its own layout and root URI, with an account header above the list. While
 * started, it listens for MixSession mode changes. On each change it reads the SoundCloud auth
 * token and either swaps to the welcome fragment when the token is empty, or fetches five user
 * fields on the thread pool. userInfoRetrieved then fills the header, which is hidden while a
 * search filter is active.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public final class SoundCloudLoggedFragment extends SoundCloudLibraryFragment implements MixSession.ModeListener, RetrieveUserInfoTask.UserInfoRetrievalListener {

    /**
     * Header holding the account details, hidden during a search.
     */
    private View mLoggedAccountLayout;
    private View mProgressView;

    @Override
    protected Uri getDefaultContentUri() {
        return Uri.parse("remote-track://SoundCloud/");
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.soundcloud_account_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and removing in onStop limits mode callbacks to the time the
        // fragment is started.
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    public void modeWillChange() {
    }

    @Override
    public void modeHasChanged() {
        String authToken = MixSession.getDjMixInstance().remoteMedia().getAuthToken(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);

        if (TextUtils.isEmpty(authToken)) {
            ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudWelcomeFragment());
        } else {
            // Requests exactly five keys; userInfoRetrieved rejects maps with fewer entries.
            RetrieveUserInfoTask retrieveUserInfoTask = new RetrieveUserInfoTask(mProgressView, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, new String[]{"UserName", "UserImageUrl", "followers_count", "track_count", "public_favorites_count"}, this);
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them.
            retrieveUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoggedAccountLayout = view.findViewById(R.id.soundcloudLoggedAccount);
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {

        // Re-evaluated on every loader creation, so typing a query hides the header and clearing
        // it shows the header again.
        if (mLoggedAccountLayout != null)
            mLoggedAccountLayout.setVisibility((TextUtils.isEmpty(mFilterText) ? View.VISIBLE : View.GONE));

        return super.onCreateLoader(id, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            // Logout here goes straight to a fresh login fragment without passing saved state, and
            // the item counts as handled.
            case R.id.cloud_logout:
                if (MixSession.getDjMixInstance() != null)
                    MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);

                ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudLoginFragment());

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void userInfoRetrieved(HashMap<String, String> userInfos) {
        // A map with fewer than the five requested fields, or a detached fragment, leaves the
        // header untouched.
        if (userInfos.size() < 5 || getActivity() == null)
            return;

        View rootView = getView();

        TextView userName = (TextView) rootView.findViewById(R.id.loggedName);
        userName.setText(userInfos.get("UserName"));
        TextView followers = (TextView) rootView.findViewById(R.id.loggedFollowers);
        followers.setText(userInfos.get("followers_count"));
        TextView streams = (TextView) rootView.findViewById(R.id.loggedStreams);
        streams.setText(userInfos.get("track_count"));
        TextView favorites = (TextView) rootView.findViewById(R.id.loggedFavorites);
        favorites.setText(userInfos.get("public_favorites_count"));

        final ImageView avatar = (ImageView) rootView.findViewById(R.id.loggedAvatar);

        // Picasso loads the avatar URL, resized to a square of avatar_size and center-cropped.
        Picasso.with(getActivity()).load(userInfos.get("UserImageUrl")).resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size).centerCrop().into(avatar);
    }
}
