/*
 * Shows the songs of a collection URI through a cursor loader whose query is built from the list's
 * state: content URI, search filter text, and the chosen sort column and direction. The same query
 * is rebuilt for three uses: the loader, the automix query handed on with a tapped song, and the
 * analysis query with fewer columns. Results go into one cursor adapter, which the first load
 * creates and each later load gives a new cursor. The empty view follows the row count.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjfree.R;

/**
 * The songs of the collection (or of a collection URI given as "content_uri", e.g. an album's),
 * searchable and sortable; a tapped song goes to the deck.
 */
public class SongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title that is already set is kept; only an empty or null one falls back to the library
        // title.
        if (TextUtils.isEmpty(mTitle))
            mTitle = getString(R.string.local_library);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is rebuilt on each load, so a restarted loader picks up the current filter and
        // sort.
        LocalQueryMediaInfo query = computeAutomixQueryInfo();
        return new CursorLoader(getActivity(), query.contentMediaUri, CrossContentProvider.defaultSongColumns,
                query.selectionAndFilterStr, query.selectionAndFilterArgs, query.sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first cursor creates the adapter; later cursors are swapped into the same adapter.
        if (mAdapter == null)
            setRecyclerAdapter(createAdapter(data));
        else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor counts as empty, as does a cursor with zero rows.
        manageEmptyView(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is going away, so the adapter lets go of it.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return new SongsAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        // The position is an adapter position; getPositionForContent maps it to the content index
        // used for the queue.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        if (c == null)
            return;
        MediaInfo mediaInfo = CollectionUtils.getMediaInfoFromRow(c);
        // Album art is addressed by the media store album art URI of the row's album_id, e.g.
        // album_id 12 gives .../albumart/12.
        mediaInfo.artworkPath = "content://media/external/audio/albumart/" + c.getLong(c.getColumnIndexOrThrow("album_id"));
        // The song's index within the content, so the automix query built from the same state can
        // start at it.
        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
        ((CollectionActivity) getActivity()).onMediaSelected(this, mediaInfo, computeAutomixQueryInfo(),
                getString(R.string.automixing, mTitle));
    }

    /** The list's own query: mContentUri with the search filter, in the chosen order */
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo info = new LocalQueryMediaInfo();
        info.contentMediaUri = mContentUri;
        CollectionUtils.generateFilterForText(info, mFilterText);
        computeColumnSortToLocalQuery(info);
        return info;
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo info = computeAutomixQueryInfo();
        // Same filter and order as the list, cut down to the columns the analysis reads.
        info.columnNames = new String[]{"track_id", "_data", "title", "duration"};
        return info;
    }

    /** The sort order of the chosen column and direction, e.g. "bpm DESC" */
    protected void computeColumnSortToLocalQuery(LocalQueryMediaInfo info) {
        // Title is the fallback when there are no sort columns or the saved index runs past them,
        // e.g. index 6 with six columns.
        String sortName = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length)
            sortName = mSortColumns[mSortColumnIndex].columnDBName;
        info.sortOrder = sortName + (mAscendantOrder ? " ASC" : " DESC");
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "songs_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "songs_sort_orientation_order";
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    /** The order matters: indexes are saved, and 3 (bpm) and 5 (key) exist in the collection only */
    @Override
    protected SortColumnItem[] getSortColumns() {
        // Parallel arrays: entry i of names and entry i of columns form item i, so both need the
        // same length and order.
        int[] names = {R.string.title, R.string.artists, R.string.albums, R.string.bpm, R.string.duration, R.string.key};
        String[] columns = {"title", "artist", "album", "bpm", "duration", "harmonic_key"};
        SortColumnItem[] items = new SortColumnItem[columns.length];
        for (int i = 0; i < columns.length; i++) {
            items[i] = new SortColumnItem();
            items[i].columnPresentableName = getString(names[i]);
            items[i].columnDBName = columns[i];
        }
        return items;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }
}
