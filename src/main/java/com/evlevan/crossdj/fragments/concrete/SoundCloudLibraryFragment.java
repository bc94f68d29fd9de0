/*
 * Shows SoundCloud tracks and folders in a recycler list, filled by RemoteMediaLoader under two
 * loader ids. The content loader creates or replaces the adapter's list, and the pagination loader
 * appends a page when the adapter asks for more. Tapping a folder-like entry opens a nested
 * instance of this fragment on that entry's path. Tapping a track builds a MediaInfo, writes it
 * into the cloud collection table on a background task keyed by a cleaned unique id, and then
 * hands it to the activity. The options menu offers login or logout depending on stored SoundCloud
 * auth, and both lead to the login fragment.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.loaders.RemoteMediaLoader;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.mvlib.R;

import java.util.List;

public class SoundCloudLibraryFragment extends AbstractSongsFragment<List<RemoteMediaDesc>> {

    /**
     * Attached only after a first content load that returned at least TRACK_LIMIT entries. The
     * next page starts at the count the adapter already holds, so with 50 rows loaded it asks for
     * offset 50, going forward. Restarting the pagination loader rather than the content loader
     * makes onLoadFinished append instead of replace.
     */
    protected RemoteMediaAdapter.OnPaginationListener mOnPaginationListener = new RemoteMediaAdapter.OnPaginationListener() {
        @Override
        public void onPaginationRequested() {
            Bundle args = new Bundle();
            int totalRemoteMediaDesc = ((RemoteMediaAdapter) mAdapter).getTotalRemoteMediaDesc();
            args.putInt("indexOffset", totalRemoteMediaDesc);
            args.putBoolean("loadForward", true);
            getLoaderManager().restartLoader(R.id.loader_pagination, args, SoundCloudLibraryFragment.this);
        }


    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sort menu is off because the getSort* overrides below all return null.
        setHasSortOrderOptions(false);
        setHasOptionsMenu(true);
        setHasAnalysisOptions(false);

        // A title already set for this fragment is kept; the fixed name is only a fallback.
        if (TextUtils.isEmpty(mTitle))
            mTitle = "SoundCloud";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.evlevan.crossdjfree.R.menu.cloud_action_menu, menu);

        MenuItem loginItem = menu.findItem(com.evlevan.crossdjfree.R.id.cloud_login);
        MenuItem logoutItem = menu.findItem(com.evlevan.crossdjfree.R.id.cloud_logout);

        // On the search URI the search action is expanded at once, so the user can type
        // immediately.
        if (TextUtils.equals("remote-track://SoundCloud/search", mContentUri.toString()))
            menu.findItem(com.evlevan.crossdjfree.R.id.action_search).expandActionView();

        // Without a DjMix instance the auth state can't be read, so only login is offered.
        if (MixSession.getDjMixInstance() == null) {
            logoutItem.setVisible(false);
            return;
        }

        // Exactly one of login and logout stays visible, chosen by whether SoundCloud auth info is
        // stored.
        if (MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD))
            loginItem.setVisible(false);
        else
            logoutItem.setVisible(false);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        int id = item.getItemId();

        switch (id) {
            case com.evlevan.crossdjfree.R.id.cloud_login:
            case com.evlevan.crossdjfree.R.id.cloud_logout:

                // Logout clears the stored SoundCloud auth first, then falls through to the same
                // login screen that login opens.
                if (id == com.evlevan.crossdjfree.R.id.cloud_logout) {
                    if (MixSession.getDjMixInstance() != null)
                        MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
                }

                SoundCloudLoginFragment soundCloudLoginFragment = new SoundCloudLoginFragment();
                Bundle args = new Bundle();
                // This fragment's saved state travels with the login fragment, so the list can be
                // restored afterwards.
                args.putParcelable(PARENT_SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(SoundCloudLibraryFragment.this));
                soundCloudLoginFragment.setArguments(args);

                ((CollectionActivity) getActivity()).replaceFragment(soundCloudLoginFragment);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;


    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {

        // The empty-view text is set before loading starts. When offline, the message and list
        // area are shown at once. The search URI with no query gets a prompt, and anything else
        // gets "no results" ready for an empty response. manageEmptyView(false) keeps it hidden
        // until results arrive.
        if (!Connectivity.isConnected(getActivity())) {
            ((TextView) mEmptyView).setText(com.evlevan.crossdjfree.R.string.no_internet_connect_and_try_again);
            manageEmptyView(true);
            setRecyclerViewShown(true);
        } else {
            if (TextUtils.equals("remote-track://SoundCloud/search", mContentUri.toString()) && TextUtils.isEmpty(mFilterText)) {
                ((TextView) mEmptyView).setText(com.evlevan.crossdjfree.R.string.search_your_favorite_tracks_in_soundcloud);
                manageEmptyView(false);
            } else {
                ((TextView) mEmptyView).setText(com.evlevan.crossdjfree.R.string.no_results);
                manageEmptyView(false);
            }
        }

        int indexOffset = 0;
        boolean loadForward = true;
        // With no args, as for a first content load, loading starts at offset 0 going forward.
        if (args != null) {
            indexOffset = args.getInt("indexOffset");
            loadForward = args.getBoolean("loadForward");
        }

        String queryPath = mContentUri.toString();
        // Any filter text forces the search path whatever the current URI, so a query typed while
        // browsing explore searches SoundCloud.
        if (!TextUtils.isEmpty(mFilterText))
            queryPath = "remote-track://SoundCloud/search";

        // Only a full content load hides the list while loading; pagination keeps the current rows
        // visible.
        if (id == R.id.loader_content) {
            setRecyclerViewShownNoAnimation(false);
        }

        return new RemoteMediaLoader(getActivity(), DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, queryPath, mFilterText, indexOffset, loadForward);
    }

    @Override
    public void onLoadFinished(Loader<List<RemoteMediaDesc>> loader, List<RemoteMediaDesc> data) {
        switch (loader.getId()) {
            case R.id.loader_content:

                // The first result creates the adapter. Pagination is enabled only when a full
                // page came back, since a shorter page means there is nothing more to fetch.
                if (mAdapter == null) {
                    RemoteMediaAdapter remoteAdapter = new RemoteMediaAdapter(getActivity(), data);
                    setRecyclerAdapter(remoteAdapter);
                    if (data.size() >= RemoteMediaLoader.TRACK_LIMIT) {
                        remoteAdapter.setOnPaginationListener(mOnPaginationListener);
                        remoteAdapter.setPaginationActive(true);
                    }
                } else {
                    ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(data);
                    setRecyclerViewShown(true);
                }

                // An empty result still reveals the list area so that the empty view can be seen.
                boolean isEmpty = data.size() > 0 ? false : true;

                if (isEmpty)
                    setRecyclerViewShown(true);

                manageEmptyView(isEmpty);

                break;
            // Pagination results are added after the rows already shown.
            case R.id.loader_pagination:
                ((RemoteMediaAdapter) mAdapter).addRemoteMediaDescList(data);
                break;
        }

        ((RemoteMediaAdapter) mAdapter).setSearchQuery(mFilterText);

        // The subtitle counts every row the adapter now holds, using the count both to pick the
        // plural form and as its format argument.
        mSubtitle = getResources().getQuantityString(com.evlevan.crossdjfree.R.plurals.number_of_items, mAdapter.getItemCount(), mAdapter.getItemCount());
        onActionBarTitleChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<RemoteMediaDesc>> loader) {
        // Drops the adapter's list when the loader's data is no longer valid.
        if (mAdapter != null)
            ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(null);
    }

    @Override
    public void onDestroyView() {
        // Detaches the pagination callback so the adapter can't restart a loader for a fragment
        // whose view is gone.
        if (mAdapter != null)
            ((RemoteMediaAdapter) mAdapter).setOnPaginationListener(null);

        super.onDestroyView();
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int dataPosition, View parentView) {
        // A position with no entry is ignored.
        final RemoteMediaDesc remoteMedia = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(dataPosition);

        if (remoteMedia == null)
            return;

        // Containers are opened, not played. The child gets the entry's full path as its content
        // URI, plus this fragment's URI, saved state and class name, so going back can rebuild
        // this list.
        if (remoteMedia.mightContainSubFolders() || remoteMedia.mightContainSubItems()) {
            Bundle args = new Bundle();
            args.putString("titleName", remoteMedia.getName());
            args.putParcelable(CONTENT_URI_KEY, Uri.parse(remoteMedia.getFullpath()));
            args.putParcelable(PARENT_CONTENT_URI_KEY, mContentUri);
            args.putParcelable(PARENT_SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(this));
            args.putString(PARENT_CLASS_NAME, this.getClass().getName());

            SoundCloudLibraryFragment soundcloudLibraryFragment = new SoundCloudLibraryFragment();
            soundcloudLibraryFragment.setArguments(args);
            // fragment changing
            if (mChangeFragmentListener != null)
                mChangeFragmentListener.onNeedToChangeFragment(this, soundcloudLibraryFragment, null);
            return;
        }

        final MediaInfo mediaInfo = new MediaInfo();

        // '@', ':', '\' and '/' are each replaced by '-', so "x:1/2" becomes "x-1-2". This value
        // is the track_code_id used for the database lookup below.
        String uniqueId = remoteMedia.getTrackUniqueID();
        uniqueId = uniqueId.replace("@", "-");
        uniqueId = uniqueId.replace(":", "-");
        uniqueId = uniqueId.replace("\\", "-");
        uniqueId = uniqueId.replace("/", "-");

        mediaInfo.mvUniqueId = uniqueId;
        // The playable path is a URL obtained from the session's remote-media API for the track's
        // download id.
        mediaInfo.filePath = MixSession.getInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, remoteMedia.getDownloadID());

        String durationString = remoteMedia.getProperty("duration");
        // Duration is stored only when it is purely digits, so "215000" gives 215000.0 while "" or
        // "3:35" leaves the default.
        if (!TextUtils.isEmpty(durationString) && TextUtils.isDigitsOnly(durationString))
            mediaInfo.durationMs = Double.parseDouble(durationString);

        mediaInfo.title = remoteMedia.getName();
        mediaInfo.artist = remoteMedia.getProperty("artist");
        mediaInfo.artworkPath = remoteMedia.getProperty("artworkUrl");

        mediaInfo.sourceType = 3;// remote

        // The database write happens before the media is handed to the activity.
        manageRemoteMediaInfoInDatabase(mediaInfo);
    }

    /**
     * Shows an indeterminate progress dialog and, off the main thread, looks up the cloud
     * collection row by track_code_id. It updates that row or inserts a new one, setting
     * mediaInfo.Id from the row id. Back on the main thread it dismisses the dialog and passes
     * mediaInfo to the activity.
     */
    private void manageRemoteMediaInfoInDatabase(final MediaInfo mediaInfo) {
        final ContentResolver resolver = getActivity().getContentResolver();
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(com.evlevan.crossdjfree.R.string.loading), true);

        AsyncTask<MediaInfo, Void, Boolean> syncRemoteWithDBTask = new AsyncTask<MediaInfo, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(MediaInfo... params) {
                MediaInfo mediaInfo = params[0];
                boolean mediaRetrieved = false;
                Boolean result;

                // Only _id is read from the result.
                Cursor cursor = resolver.query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{"_id", "title"},
                        "track_code_id=?", new String[]{mediaInfo.mvUniqueId}, null

                );

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        mediaRetrieved = true;
                        // The remote name is kept, and the update below stores it.
                        mediaInfo.Id = cursor.getLong(0);
                    }
                    cursor.close();
                }

                // The same values serve both update and insert. track_code_id is added only on
                // insert, because the update matches rows on it.
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", mediaInfo.title);
                contentValues.put("artist", mediaInfo.artist);
                contentValues.put("duration", mediaInfo.durationMs);
                contentValues.put("cover_art", mediaInfo.artworkPath);
                contentValues.put("_data", mediaInfo.filePath);

                if (mediaRetrieved) {
                    //Update music collection_cloud (typically, the track title could have changed)

                    int numRowUpdated = resolver.update(CrossMediaStore.CollectionCloud.CONTENT_URI, contentValues,
                            "track_code_id = ?", new String[]{mediaInfo.mvUniqueId}
                    );

                    result = numRowUpdated > 0;
                } else {
                    // Add new music to database collection_cloud
                    contentValues.put("track_code_id", mediaInfo.mvUniqueId);

                    Uri resultUri = resolver.insert(CrossMediaStore.CollectionCloud.CONTENT_URI, contentValues);
                    // An insert counts as successful only when a URI other than null or the table
                    // URI comes back. A numeric last segment such as ".../42" gives Id 42.
                    if (resultUri != CrossMediaStore.CollectionCloud.CONTENT_URI && resultUri != null) {
                        String lastId = resultUri.getLastPathSegment();
                        if (TextUtils.isDigitsOnly(lastId)) {
                            mediaInfo.Id = Long.parseLong(lastId);
                        }
                        result = true;
                    } else result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs only while the fragment is attached. The Boolean result is not consulted,
                // so the media is handed on even if the database write failed.
                if (getActivity() != null) {

                    if (progress != null)
                        progress.dismiss();

                    ((CollectionActivity) getActivity()).onMediaSelected(SoundCloudLibraryFragment.this, mediaInfo, null, null);
                }
            }
        };

        syncRemoteWithDBTask.execute(mediaInfo);
    }

    /**
     * Sorting is disabled: no preference names and no sort columns.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.evlevan.crossdjfree.R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Used when no content URI is supplied; the explore feed.
        return Uri.parse("remote-track://SoundCloud/explore");

    }

    @Override
    protected int getDefaultSearchHintRes() {
        return com.evlevan.crossdjfree.R.string.search_for_online_tracks;
    }
}
