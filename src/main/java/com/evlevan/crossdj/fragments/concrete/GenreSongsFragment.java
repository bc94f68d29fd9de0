/*
 * Lists the songs of one genre and adjusts how the queries used for playback are built. The loader
 * sorts by the selected sort column, and after each load its final where clause is stored. For
 * sort indexes 3 and 5, the automix query then runs against the whole collection, limited by that
 * stored clause.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.loaders.GenreSongsLoader;

public class GenreSongsFragment extends SongsFragment {

    private String mTrackSelectionStr;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortName = "title";
        if (mSortColumns != null) {
            if (mSortColumnIndex < mSortColumns.length) {
                sortName = mSortColumns[mSortColumnIndex].columnDBName;
            }
        }
        // For example, with no sort columns and ascending order, this gives "title ASC ".
        final String sortOrder = sortName + (mAscendantOrder ? " ASC " : " DESC ");
        return new GenreSongsLoader(getActivity(), mContentUri, null, null, null, sortOrder);
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[]{"audio_id", "_data", "title", "duration"};

        return localQueryInfo;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        super.onLoadFinished(loader, data);
        // keep the loader's track selection for automix queries on the collection
        mTrackSelectionStr = ((GenreSongsLoader) loader).getFinalWhereClause();
    }

    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();

        // Sort indexes 3 and 5 query the collection through mTrackSelectionStr; every other index
        // queries the genre URI directly.
        if(mSortColumnIndex != 3 && mSortColumnIndex != 5) {
            localQueryInfo.contentMediaUri = mContentUri;
        }
        else{ // query the collection, restricted to the loaded tracks
            localQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            localQueryInfo.selectionAndFilterStr = mTrackSelectionStr;
        }


        // The sort is applied in both cases, after the URI has been chosen.
        computeColumnSortToLocalQuery(localQueryInfo);

        return localQueryInfo;
    }
}
