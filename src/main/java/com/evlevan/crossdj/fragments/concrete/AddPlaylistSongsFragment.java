/*
 * Reuses the songs list, narrowed to rows with a non-negative track_id, and turns a tap into
 * checking or unchecking in the adapter instead of loading the song. The playlist URI comes from
 * saved state when there is any, otherwise from the arguments. On Back, the adapter's checked set
 * is written to that playlist before the usual back handling runs.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;

/**
 * The collection's songs to add to a playlist (members URI "playlist_uri"): a tap checks or
 * unchecks a song, Back adds the checked ones and goes back.
 */
public class AddPlaylistSongsFragment extends SongsFragment {

    public static final String PLAYLIST_URI_KEY = "playlist_uri";

    private Uri mPlaylistUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analysis options are hidden on this picking screen.
        setHasAnalysisOptions(false);
        // A state restored by class name comes without the arguments
        mPlaylistUri = (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelable(PLAYLIST_URI_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PLAYLIST_URI_KEY, mPlaylistUri);
    }

    /** Only the songs a playlist can hold: those with a media-store id, not a scanned file's fake id */
    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo info = super.computeAutomixQueryInfo();
        // concatenateWhere puts each clause in parentheses and joins them with AND, so an existing
        // OR in the filter cannot swallow the new condition. The argument is appended last to
        // match the position of its placeholder.
        info.selectionAndFilterStr = DatabaseUtils.concatenateWhere(info.selectionAndFilterStr, "track_id >= ?");
        info.selectionAndFilterArgs = DatabaseUtils.appendSelectionArgs(info.selectionAndFilterArgs, new String[]{"0"});
        return info;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return new AddPlaylistSongsAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        ((AddPlaylistSongsAdapter) mAdapter).checkPosition((AddPlaylistSongsViewHolder) vh, position);
    }

    @Override
    public boolean performBackOperation() {
        // mAdapter is null until the first load, and an empty set writes nothing to the playlist.
        if (mAdapter != null && !((AddPlaylistSongsAdapter) mAdapter).getTrackIdsAddedSet().isEmpty()) {
            new MediaPlaylist(getActivity(), mPlaylistUri).addMedia(((AddPlaylistSongsAdapter) mAdapter).getTrackIdsAddedSet());
        }
        // Whether Back is consumed is left to the superclass; the add happens either way.
        return super.performBackOperation();
    }
}
