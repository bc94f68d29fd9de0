/*
 * Walks each given folder on a background thread. It first loads the paths the collection already
 * holds under that folder, then recurses through the subfolders using that one set. Each new audio
 * file is probed by the decoder, and only files with a positive duration are inserted, one insert
 * per file. The total added is shown in a toast on the main thread.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdjfree.R;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Scans folders, with their subfolders, into the collection: each audio file the decoder reads
 * and the collection does not hold yet gets a row (track_id = the fake id of its path), with its
 * tags when the file has some, else its file name as title and, as the folder list shows it, an
 * empty artist and album. Linked folders are not followed.
 */
public class ScanFoldersTask extends AsyncTask<File, Void, Integer> {

    private final Context mContext;

    public ScanFoldersTask(Context context) {
        // Keeps the application context, so the task holds no activity alive while it runs.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(File... folders) {
        int added = 0;
        // Known paths are looked up once per root folder and shared by its whole subtree.
        for (File folder : folders)
            added += scan(folder, getCollectionPaths(folder));
        return added;
    }

    @Override
    protected void onPostExecute(Integer added) {
        // added is both the plural's quantity and its format argument.
        Toast.makeText(mContext, mContext.getResources().getQuantityString(R.plurals.tracks_added_to_the_collection,
                added, added), Toast.LENGTH_SHORT).show();
    }

    private int scan(File folder, Set<String> known) {
        int added = 0;
        File[] entries = folder.listFiles();
        // listFiles gives null for an unreadable folder or for a path that is not a directory, and
        // nothing is added there.
        if (entries == null)
            return 0;
        for (File entry : entries) {
            if (entry.isDirectory()) {
                if (!isLink(entry))
                    added += scan(entry, known);
            } else if (MemoryUtils.isAudioFile(entry.getName()) && !known.contains(entry.getAbsolutePath())) {
                // A duration of 0 or less means the decoder cannot read the file, which is then
                // skipped and not counted.
                long durationMs = DjMixDroidDecoder.getTrackSize(entry.getAbsolutePath());
                if (durationMs > 0) {
                    mContext.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, getTrackValues(entry, durationMs));
                    added++;
                }
            }
        }
        return added;
    }

    private static ContentValues getTrackValues(File file, long durationMs) {
        ContentValues values = new ContentValues();
        // This is the same fake id that getMediaInfoFromRow computes for a row that has only a
        // path.
        values.put("track_id", CollectionUtils.computeFakeTrackId(file.getAbsolutePath()));
        values.put("_data", file.getAbsolutePath());
        values.put("duration", durationMs);
        // Defaults are set first so the tags only replace them; a missing or empty title keeps the
        // file name, while any non-null artist or album, even an empty one, is kept.
        values.put("title", file.getName());
        values.put("artist", "");
        values.put("album", "");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException when the file cannot be opened, and the
            // catch below takes it.
            retriever.setDataSource(file.getAbsolutePath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (!TextUtils.isEmpty(title))
                values.put("title", title);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist != null)
                values.put("artist", artist);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (album != null)
                values.put("album", album);
        } catch (RuntimeException e) {
            // no tags readable: the file name stays the title
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        return values;
    }

    /** The paths of the collection's tracks under the folder */
    private Set<String> getCollectionPaths(File folder) {
        Set<String> paths = new HashSet<String>();
        LocalQueryMediaInfo query = new LocalQueryMediaInfo();
        // With no filter text, only the folder prefix clause is used.
        CollectionUtils.generateFilterForDataPath(query, folder, null);
        Cursor c = mContext.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_data"},
                query.selectionAndFilterStr, query.selectionAndFilterArgs, null);
        if (c != null) {
            while (c.moveToNext())
                paths.add(c.getString(0));
            c.close();
        }
        return paths;
    }

    /** A folder reached through a link, which may lead back up the tree */
    private static boolean isLink(File folder) {
        try {
            // A real subfolder's canonical path equals its parent's canonical path plus its name;
            // a linked folder resolves elsewhere, so Music/loop pointing at Music resolves to
            // Music, not Music/loop.
            return !folder.getCanonicalFile().equals(new File(folder.getParentFile().getCanonicalFile(), folder.getName()));
        } catch (IOException e) {
            // A folder whose path cannot be resolved is treated as a link and is not entered.
            return true;
        }
    }
}
