/*
 * One class serves two levels, chosen by its content URI. The History URI lists sessions, newest
 * first; a session's URI, history/<id>/tracks, lists its tracks in the provider's order. A session
 * tap builds a new HistoryFragment for the tracks, carrying this fragment's saved state and class
 * so Back can rebuild it, and hands it to the change-fragment listener. A track tap resolves the
 * track's identity from its source table and gives it to the activity.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.adapters.TrackRowsAdapter;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjfree.R;

/**
 * The DJ sessions of the history, the latest first; a session opens its tracks (history/#/tracks)
 * in the order they were played, and a tapped track goes to the deck.
 */
public class HistoryFragment extends LocalLibraryListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no search on the history.
        setHasSearchOptions(false);
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.history;
    }

    @Override
    protected String getNameColumn() {
        return "name";
    }

    /** True for the list of sessions, false for a session's tracks */
    private boolean isSessionList() {
        return CrossMediaStore.History.CONTENT_URI.equals(mContentUri);
    }

    @Override
    protected String getSortOrder() {
        // A null order leaves a session's tracks in the provider's order.
        return isSessionList() ? "_id DESC" : null;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return isSessionList() ? new HistoryAdapter(getActivity(), data)
                : new TrackRowsAdapter(getActivity(), data, getString(R.string.personal_mix));
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        if (c == null)
            return;
        if (isSessionList()) {
            Bundle args = new Bundle();
            args.putString("titleName", c.getString(c.getColumnIndexOrThrow("name")));
            // For example, session _id 7 gives the History URI followed by 7/tracks.
            args.putParcelable(CONTENT_URI_KEY, mContentUri.buildUpon()
                    .appendPath(c.getString(c.getColumnIndexOrThrow("_id"))).appendPath("tracks").build());
            args.putParcelable(PARENT_SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(this));
            args.putString(PARENT_CLASS_NAME, getClass().getName());
            HistoryFragment sessionTracks = new HistoryFragment();
            sessionTracks.setArguments(args);
            // With no listener set, a session tap does nothing.
            if (mChangeFragmentListener != null)
                mChangeFragmentListener.onNeedToChangeFragment(this, sessionTracks, null);
        } else {
            ((CollectionActivity) getActivity()).onMediaSelected(this, getTrack(c), null, null);
        }
    }

    /**
     * The track of a session's row, with the id its table gives it: a collection track's track_id,
     * a remote track's code; a recorded mix has the fake id of its path.
     */
    private MediaInfo getTrack(Cursor c) {
        MediaInfo media = CollectionUtils.getMediaInfoFromRow(c);
        // ref_table names the table the row came from. Any table besides the two collections gets
        // no lookup and keeps the ids the row gave.
        String table = c.getString(c.getColumnIndexOrThrow("ref_table"));
        String idColumn = null;
        if ("collection".equals(table)) {
            idColumn = "track_id";
        } else if ("collectionCloud".equals(table)) {
            idColumn = "track_code_id";
            media.sourceType = 3;
        } else {
            media.sourceType = 1;
        }
        if (idColumn != null) {
            Uri tableUri = "collection".equals(table) ? CrossMediaStore.Collection.CONTENT_URI : CrossMediaStore.CollectionCloud.CONTENT_URI;
            // Runs synchronously during the tap. It matches the row whose _id equals media.Id in
            // the referenced table. A null cursor or no match leaves mvUniqueId as
            // getMediaInfoFromRow set it.
            Cursor row = getActivity().getContentResolver().query(tableUri, new String[]{idColumn}, "_id = ?",
                    new String[]{String.valueOf(media.Id)}, null);
            if (row != null) {
                if (row.moveToFirst())
                    media.mvUniqueId = row.getString(0);
                row.close();
            }
        }
        return media;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty text is replaced only on the sessions level; mEmptyView is cast to TextView.
        if (isSessionList())
            ((TextView) mEmptyView).setText(R.string.no_dj_session_yet);
    }
}
