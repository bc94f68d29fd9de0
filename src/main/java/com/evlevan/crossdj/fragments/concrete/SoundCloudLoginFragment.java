/*
 * Uses the shared web login for SoundCloud but handles the redirect itself. The redirect URI goes
 * to the mix session's remote media on a background thread, and when that reports a login, the
 * collection activity replaces this screen. The replacement is the SoundCloud library restored
 * from the saved state passed in the arguments, or the logged-in account screen when no state was
 * passed.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.fragments.generic.WebLoginFragment;

/**
 * The SoundCloud login of the collection (argument "parent_saved_state": the SoundCloud list to
 * return to). It takes the login page's redirect on itself, then shows that list, or the account.
 */
public class SoundCloudLoginFragment extends WebLoginFragment {

    @Override
    protected DjMixRemoteMedia.RemoteServices getRemoteService() {
        return DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
    }

    @Override
    protected String getRedirectUri() {
        return "crossdj://collection/soundcloud";
    }

    @Override
    protected void onRedirect(final String redirectUri) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The redirect URL, token included, goes to the remote media; a true result means
                // logged in.
                return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(redirectUri);
            }

            @Override
            protected void onPostExecute(Boolean loggedIn) {
                // getActivity is null once the fragment is detached while the task runs, and the
                // result is then dropped.
                if (loggedIn && getActivity() != null) {
                    Fragment.SavedState parentState = getArguments() != null
                            ? (Fragment.SavedState) getArguments().getParcelable(AbstractSongsFragment.PARENT_SAVED_STATE_KEY) : null;
                    Fragment next = parentState != null ? new SoundCloudLibraryFragment() : new SoundCloudLoggedFragment();
                    // A null state is allowed and leaves the account screen fresh.
                    next.setInitialSavedState(parentState);
                    ((CollectionActivity) getActivity()).replaceFragment(next);
                }
            }
        }.execute();
    }
}
