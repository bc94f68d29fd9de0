/*
 * Static helpers over the collection table: filling it from the media store, building where
 * clauses with their arguments into a LocalQueryMediaInfo, and reading a MediaInfo from any list
 * row. generateFilterForDataPath builds on generateFilterForText. getMediaInfoFromRow falls back
 * to computeFakeTrackId for rows that have only a path, which gives the same ids that folder scans
 * store.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossMediaStore;

import java.io.File;

/**
 * Helpers of the collection: the local library's rows, track ids, list filters.
 */
public class CollectionUtils {

    /**
     * Read by position: column i of MEDIA_STORE_COLUMNS is copied into COLLECTION_COLUMNS[i], so
     * both arrays must keep the same order and length.
     */
    private static final String[] MEDIA_STORE_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
    private static final String[] COLLECTION_COLUMNS = {"track_id", "title", "artist", "artist_id", "album",
            "album_id", "duration", "_data"};

    public static String convertTimeToPresentableString(long timeMs, boolean wholeSeconds) {
        return Utils.convertTimeToPresentableString(timeMs, wholeSeconds);
    }

    /**
     * The id of a file the media store does not know, made from its path: negative, so it never
     * meets a media store id.
     */
    public static long computeFakeTrackId(String absolutePath) {
        // A polynomial string hash from this seed, wrapping silently on overflow.
        long hash = 1125899906842597L;
        for (int i = 0; i < absolutePath.length(); i++)
            hash = 31 * hash + absolutePath.charAt(i);
        // Clearing the sign bit gives 0 to Long.MAX_VALUE, and -1 minus that gives -1 down to
        // Long.MIN_VALUE, so the result is always negative and the subtraction never overflows.
        return -1 - (hash & Long.MAX_VALUE);
    }

    /**
     * Copies the media store's music into the collection table: a new track gets a row (track_id =
     * the media store id), a known one its tags again; the BPM and key that the analysis stored
     * stay.
     */
    public static int updateCollectionFromMediaStore(Context context) {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MEDIA_STORE_COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (c == null)
            return 0;
        // The array is sized by the cursor's count and filled by row position, so each media store
        // row has exactly one slot.
        ContentValues[] rows = new ContentValues[c.getCount()];
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            // Every value goes in as text first; track_id is then put again below as a long,
            // replacing its text.
            for (int i = 0; i < COLLECTION_COLUMNS.length; i++)
                row.put(COLLECTION_COLUMNS[i], c.getString(i));
            row.put("track_id", c.getLong(0));
            rows[c.getPosition()] = row;
        }
        c.close();
        // An empty media store skips the insert and returns 0; otherwise the method returns the
        // count that bulkInsert reports.
        return rows.length == 0 ? 0 : context.getContentResolver().bulkInsert(CrossMediaStore.Collection.CONTENT_URI, rows);
    }

    /** Sets the query's selection to the title, artist or album containing the text; none for no text */
    public static void generateFilterForText(LocalQueryMediaInfo info, String filterText) {
        if (TextUtils.isEmpty(filterText)) {
            info.selectionAndFilterStr = null;
            info.selectionAndFilterArgs = null;
        } else {
            // The text is wrapped in % for a contains match; a % or _ typed in the text also acts
            // as a LIKE wildcard.
            String like = "%" + filterText + "%";
            info.selectionAndFilterStr = "(title LIKE ? OR artist LIKE ? OR album LIKE ?)";
            info.selectionAndFilterArgs = new String[]{like, like, like};
        }
    }

    /** Sets the query's selection to the tracks under the folder that match the text */
    public static void generateFilterForDataPath(LocalQueryMediaInfo info, File folder, String filterText) {
        generateFilterForText(info, filterText);
        String path = folder.getAbsolutePath();
        // The trailing separator keeps folder /music from matching /music2/a.mp3.
        String prefix = path.endsWith(File.separator) ? path : path + File.separator;
        // instr(_data, ?) = 1 holds only when _data starts with the prefix.
        String inFolder = "instr(_data, ?) = 1";
        if (info.selectionAndFilterStr == null) {
            info.selectionAndFilterStr = inFolder;
            info.selectionAndFilterArgs = new String[]{prefix};
        } else {
            info.selectionAndFilterStr = inFolder + " AND " + info.selectionAndFilterStr;
            // The folder's argument goes first to match its ? leading the clause; this copies
            // exactly the three arguments that generateFilterForText makes.
            info.selectionAndFilterArgs = new String[]{prefix, info.selectionAndFilterArgs[0],
                    info.selectionAndFilterArgs[1], info.selectionAndFilterArgs[2]};
        }
    }

    /**
     * The track of a list row, from the columns the row has (_id, track_id or audio_id, _data,
     * title, artist, album, duration, bpm, harmonic_key); without a track id, the fake id of its
     * path.
     */
    public static MediaInfo getMediaInfoFromRow(Cursor c) {
        MediaInfo media = new MediaInfo();
        int column = c.getColumnIndex("_id");
        if (column >= 0)
            media.Id = c.getLong(column);
        media.filePath = getString(c, "_data");
        media.title = getString(c, "title");
        media.artist = getString(c, "artist");
        media.album = getString(c, "album");
        // The id comes from track_id, else audio_id, else it is made from the path, so collection
        // rows, playlist member rows and plain file rows all get one.
        media.mvUniqueId = getString(c, "track_id");
        if (media.mvUniqueId == null)
            media.mvUniqueId = getString(c, "audio_id");
        if (media.mvUniqueId == null && media.filePath != null)
            media.mvUniqueId = String.valueOf(computeFakeTrackId(media.filePath));
        if ((column = c.getColumnIndex("duration")) >= 0)
            media.durationMs = c.getDouble(column);
        if ((column = c.getColumnIndex("bpm")) >= 0)
            media.Bpm = c.getFloat(column);
        // A null key column becomes -1, which getKeyFromIndex turns into an empty name.
        if ((column = c.getColumnIndex("harmonic_key")) >= 0)
            media.Key = KeyUtils.getKeyFromIndex(c.isNull(column) ? -1 : c.getInt(column));
        return media;
    }

    private static String getString(Cursor c, String columnName) {
        int column = c.getColumnIndex(columnName);
        return column < 0 ? null : c.getString(column);
    }
}
