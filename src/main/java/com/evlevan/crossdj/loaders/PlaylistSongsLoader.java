/*
 * Runs two queries off the main thread. The first reads the playlist's members, giving member ids
 * and audio ids. The second reads the collection rows whose track_id is one of those audio ids and
 * that pass the text filter. The song rows are matched back to members by track id, and a
 * MappedCursor pairs each kept member with its song row, in collection order or playlist order.
 * Members whose track the collection lacks, or that the filter drops, get no row. The returned
 * cursor is watched by the loader's observer and is notified through the playlist's URI.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.LongSparseArray;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.Arrays;

/**
 * Loads a playlist's songs as a MappedCursor: the collection rows (projection) of the members of
 * a media store playlist members URI (selection, arguments). With sortOnCollection the sort order
 * names collection columns and the rows follow it; otherwise it sorts the members (e.g.
 * "play_order") and the rows follow the playlist. A filter text keeps the songs whose title,
 * artist or album contains it. The list reloads when the members change.
 */
public class PlaylistSongsLoader extends CursorLoader {

    private final boolean mSortOnCollection;
    private final String mFilterText;
    /** Made where the loader is, on the main thread */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public PlaylistSongsLoader(Context context, Uri playlistMembersUri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, boolean sortOnCollection, String filterText) {
        super(context, playlistMembersUri, projection, selection, selectionArgs, sortOrder);
        mSortOnCollection = sortOnCollection;
        mFilterText = filterText;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        // Only _ID and AUDIO_ID are read, at columns 0 and 1; the caller's sort order applies to
        // the members only when the rows follow the playlist.
        Cursor members = resolver.query(getUri(), new String[]{MediaStore.Audio.Playlists.Members._ID,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID}, getSelection(), getSelectionArgs(),
                mSortOnCollection ? null : getSortOrder());
        if (members == null)
            return null;
        long[] memberIds = new long[members.getCount()];
        long[] audioIds = new long[members.getCount()];
        String[] args = new String[members.getCount()];
        // This builds one "?" per member, joined by commas: 2n-1 chars all ',' with every even
        // index then set to '?', so 3 members give "?,?,?". With no members the array and the IN
        // list are empty.
        char[] marks = new char[Math.max(0, 2 * args.length - 1)];
        Arrays.fill(marks, ',');
        while (members.moveToNext()) {
            // getPosition counts from 0 as moveToNext advances, so the three arrays fill in the
            // members' order.
            int i = members.getPosition();
            memberIds[i] = members.getLong(0);
            audioIds[i] = members.getLong(1);
            args[i] = String.valueOf(audioIds[i]);
            marks[2 * i] = '?';
        }
        members.close();

        LocalQueryMediaInfo filter = new LocalQueryMediaInfo();
        CollectionUtils.generateFilterForText(filter, mFilterText);
        // concatenateWhere puts the IN clause first, so the member ids come before the filter's
        // arguments in the argument array.
        Cursor songs = resolver.query(CrossMediaStore.Collection.CONTENT_URI, getProjection(),
                DatabaseUtils.concatenateWhere("track_id IN (" + new String(marks) + ")", filter.selectionAndFilterStr),
                filter.selectionAndFilterArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, filter.selectionAndFilterArgs),
                mSortOnCollection ? getSortOrder() : null);
        if (songs == null)
            return null;

        // Where each track is among the songs
        LongSparseArray<Integer> songPositions = new LongSparseArray<Integer>();
        int trackIdColumn = songs.getColumnIndexOrThrow("track_id");
        // A track that appears twice among the songs keeps only its last row, since put
        // overwrites.
        while (songs.moveToNext())
            songPositions.put(songs.getLong(trackIdColumn), songs.getPosition());
        int count = 0;
        int[] rows = new int[memberIds.length];
        long[] rowMemberIds = new long[memberIds.length];
        // Collection order walks the song rows in order and, for each, takes every member holding
        // that track, so a track added twice to the playlist gives two adjacent rows.
        if (mSortOnCollection) {
            for (int song = 0; song < songs.getCount(); song++) {
                for (int i = 0; i < audioIds.length; i++) {
                    if (songPositions.get(audioIds[i], -1) == song) {
                        rows[count] = song;
                        rowMemberIds[count++] = memberIds[i];
                    }
                }
            }
        } else {
            // Playlist order takes each member in turn and looks up its song row; members with no
            // row are dropped, and count stays below the member count.
            for (int i = 0; i < audioIds.length; i++) {
                Integer song = songPositions.get(audioIds[i]);
                if (song != null) {
                    rows[count] = song;
                    rowMemberIds[count++] = memberIds[i];
                }
            }
        }
        // Edits of the playlist reload it
        songs.setNotificationUri(resolver, getUri());
        // copyOf trims the arrays to the rows kept; the same song row may appear more than once.
        Cursor cursor = new MappedCursor(songs, Arrays.copyOf(rows, count), Arrays.copyOf(rowMemberIds, count));
        cursor.registerContentObserver(mObserver);
        return cursor;
    }
}
