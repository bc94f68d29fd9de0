package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the track list a track was picked from (its query, size and the track's position) and the
 * deck it went to, for automix to go on with that list.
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

    /**
     * Puts the tracks of the list in the automix queue, whose next track is then the one after the
     * picked one; returns the picked track, null when there is no list or it is empty.
     */
    MediaInfo queueList(Context context) {
        if (mContentUri == null)
            return null;
        Cursor c = context.getContentResolver().query(mContentUri, null, mSelection, mSelectionArgs, mSortOrder);
        if (c == null)
            return null;
        List<MediaInfo> tracks = new ArrayList<MediaInfo>();
        while (c.moveToNext())
            tracks.add(CollectionUtils.getMediaInfoFromRow(c));
        c.close();
        if (tracks.isEmpty())
            return null;
        MediaQueue queue = MediaQueue.getInstance(context);
        queue.clear();
        queue.add(tracks);
        queue.setCurrentIndex(mPosition >= 0 && mPosition < tracks.size() ? mPosition : 0);
        return queue.getNext();
    }
}
