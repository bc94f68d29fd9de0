package com.evlevan.crossdj;

import android.net.Uri;

/**
 * Keeps the track list a track was picked from (its query, size and the track's position) and the
 * deck it went to, for automix to go on with that list. The issue "Folders, history, my mixes"
 * completes it.
 */
public class AutomixController {

    private static final AutomixController sInstance = new AutomixController();

    Uri mContentUri;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;
    int mTrackCount;
    int mPosition;
    String mDescription;
    int mPlayerIndex;

    public static AutomixController getInstance() {
        return sInstance;
    }

    public void updatePlaylistInfo(Uri contentUri, String selection, String[] selectionArgs, String sortOrder,
                                   int trackCount, int position, String description) {
        mContentUri = contentUri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mTrackCount = trackCount;
        mPosition = position;
        mDescription = description;
    }

    public void updatePlayerIndex(int playerIndex) {
        mPlayerIndex = playerIndex;
    }
}
