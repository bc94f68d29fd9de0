/*
 * Changes the members of one media store playlist through a ContentResolver. The constructor keeps
 * the members URI and parses the playlist id from it. move reorders members by play position
 * through MediaStore, removeMedia deletes one member row, and addMedia appends audio ids whose
 * play orders continue from the current member count.
 */
package com.evlevan.common.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Collection;

/**
 * Edits one media store playlist through its members URI
 * (content://media/external/audio/playlists/&lt;id&gt;/members).
 */
public class MediaPlaylist {

    private final ContentResolver mContentResolver;
    private final Uri mMembersUri;
    private final long mPlaylistId;

    /**
     * The URI must end in a numeric id followed by one more segment. A non-numeric segment throws
     * NumberFormatException, and a URI with fewer than two segments throws
     * IndexOutOfBoundsException.
     */
    public MediaPlaylist(Context context, Uri playlistMembersUri) {
        mContentResolver = context.getContentResolver();
        mMembersUri = playlistMembersUri;
        // The id is the segment before "members"
        mPlaylistId = Long.parseLong(playlistMembersUri.getPathSegments().get(playlistMembersUri.getPathSegments().size() - 2));
    }

    /** Moves the member at play position from to play position to */
    public boolean move(int from, int to) {
        return MediaStore.Audio.Playlists.Members.moveItem(mContentResolver, mPlaylistId, from, to);
    }

    /** Removes one member row (the members' _id, not the track id) */
    public boolean removeMedia(long playlistMemberRowId) {
        // True when the delete matched at least one row with that member _id.
        return mContentResolver.delete(mMembersUri, MediaStore.Audio.Playlists.Members._ID + " = ?",
                new String[]{String.valueOf(playlistMemberRowId)}) > 0;
    }

    /** Appends the tracks (media store audio ids) after the last member */
    public int addMedia(Collection<Long> audioIds) {
        // Only the row count is needed, because it becomes the first new play order: 5 existing
        // members give new tracks the orders 5, 6, 7. A null cursor leaves the start at 0.
        Cursor members = mContentResolver.query(mMembersUri, new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null, null);
        int playOrder = 0;
        if (members != null) {
            playOrder = members.getCount();
            members.close();
        }
        ContentValues[] values = new ContentValues[audioIds.size()];
        int i = 0;
        for (Long audioId : audioIds) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder + i);
            i++;
        }
        // The result is the row count that bulkInsert reports.
        return mContentResolver.bulkInsert(mMembersUri, values);
    }
}
