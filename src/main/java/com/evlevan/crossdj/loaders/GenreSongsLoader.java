/*
 * Loads in two queries: first the audio ids of the genre's members, then the collection rows whose
 * track_id is among them, combined with the caller's selection, arguments and order. The id clause
 * of the last load is kept for getFinalWhereClause, and the collection cursor notifies the
 * loader's observer when it changes.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

/**
 * Loads a genre's songs from the collection: the genre's members (a media store genre members
 * URI) pick the collection rows, which carry the BPM and key.
 */
public class GenreSongsLoader extends CursorLoader {

    private final Uri mGenreMembersUri;
    private String mFinalWhereClause;
    /** Made where the loader is, on the main thread */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public GenreSongsLoader(Context context, Uri genreMembersUri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, CrossMediaStore.Collection.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        mGenreMembersUri = genreMembersUri;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor members = getContext().getContentResolver().query(mGenreMembersUri,
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
        // A failed members query gives no cursor at all.
        if (members == null)
            return null;
        // The ids are numbers read from the media store, written into the clause so that the clause
        // alone (without arguments) selects the genre's tracks, as automix takes it
        StringBuilder ids = new StringBuilder();
        while (members.moveToNext())
            ids.append(ids.length() == 0 ? "" : ",").append(members.getLong(0));
        members.close();
        // E.g. ids 3, 8 and 15 give "track_id IN (3,8,15)".
        mFinalWhereClause = "track_id IN (" + ids + ")";
        Cursor cursor = getContext().getContentResolver().query(getUri(), getProjection(),
                DatabaseUtils.concatenateWhere(mFinalWhereClause, getSelection()), getSelectionArgs(), getSortOrder());
        if (cursor != null) {
            // Counting fills the cursor here, on the loader thread, rather than on its first use
            // on the main thread.
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    /** The selection of the genre's tracks in the collection table, from the last load */
    public String getFinalWhereClause() {
        return mFinalWhereClause;
    }
}
