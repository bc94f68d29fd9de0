/*
 * Base for the collection's cursor lists. Subclasses give the name column, the adapter and the
 * default URI. onCreateLoader queries mContentUri, filtered by a LIKE on the name column and
 * ordered by getSortOrder. The first load creates the adapter and later loads swap the cursor.
 * openList shows a child list in the activity, carrying the saved state and class of the screen
 * this list sits on, so Back can rebuild that screen. Sort-order and analysis options are turned
 * off, and the sort preferences return null.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdjfree.R;

/**
 * A cursor list of the collection: the local library's media store lists (artists, albums,
 * genres, playlists), the history, the mixes; searchable on its name column. A tapped item opens its own list in the activity, whose way back is the
 * screen this list is on.
 */
public abstract class LocalLibraryListFragment extends AbstractSongsFragment<Cursor> {

    /** The column that is searched and sorted on */
    protected abstract String getNameColumn();

    protected abstract RecyclerViewCursorAdapter createAdapter(Cursor data);

    /** The title of the list when it is given none */
    protected int getDefaultTitleRes() {
        return R.string.local_library;
    }

    /**
     * By default the list is sorted on the name column; subclasses may return null for the
     * provider's order.
     */
    protected String getSortOrder() {
        return getNameColumn();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        // Only fills the title when the superclass left mTitle empty.
        if (TextUtils.isEmpty(mTitle))
            mTitle = getString(getDefaultTitleRes());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For example, the filter "mo" on albums gives "album LIKE ?" with "%mo%". The text is
        // bound as an argument, though % or _ typed by the user still act as wildcards.
        String selection = TextUtils.isEmpty(mFilterText) ? null : getNameColumn() + " LIKE ?";
        String[] selectionArgs = selection == null ? null : new String[]{"%" + mFilterText + "%"};
        return new CursorLoader(getActivity(), mContentUri, null, selection, selectionArgs, getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is made once; later loads, after a filter change or a data change, only swap
        // its cursor.
        if (mAdapter == null)
            setRecyclerAdapter(createAdapter(data));
        else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor and an empty one both show the empty view.
        manageEmptyView(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the loader's cursor from the adapter before the loader invalidates it.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    /** The tapped item's row */
    protected Cursor getCursorAt(int position) {
        // May be null; every caller returns when it is.
        return ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
    }

    /**
     * Shows the list in the activity. Back leads to the screen this list is on: the local library
     * pager when it is one of its tabs.
     */
    protected void openList(AbstractSongsFragment<?> list, Bundle args) {
        // As a pager tab, the parent is the pager, so Back restores the pager with its tabs; for
        // example, a tap in the Artists tab saves the pager's state, not the tab's.
        Fragment parent = getParentFragment() != null ? getParentFragment() : this;
        args.putParcelable(PARENT_SAVED_STATE_KEY, parent.getFragmentManager().saveFragmentInstanceState(parent));
        args.putString(PARENT_CLASS_NAME, parent.getClass().getName());
        list.setArguments(args);
        ((CollectionActivity) getActivity()).replaceFragment(list);
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // The sort preferences and columns are null because sort-order options are off in
        // onCreate.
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
    protected int getDefaultSearchHintRes() {
        return R.string.search;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }
}
