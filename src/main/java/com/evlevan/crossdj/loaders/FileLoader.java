/*
 * Runs on the loader's background thread. It queries the collection for the tracks under the
 * folder, lists the folder's entries, and turns each audio file into a MediaInfo: either the
 * collection row for that path, or one built from the file alone. Files are sorted by the column
 * named in the sort order, reversed for descending, and folders by their natural order. A content
 * observer registered on the collection URI at construction forces a new load on each change and
 * is unregistered on reset.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists a folder (its path as the URI): its audio files, in the order of a collection column
 * ("title ASC", ...), then its subfolders by name, each with the number of its subfolders and
 * audio files. A file the collection holds has the collection's tags, BPM and key, another one
 * its file name as title. With a filter text, only the folders whose name and the files whose
 * name, title, artist or album contain it are listed. A change of the collection (a scan, an
 * analysis) lists the folder again.
 */
public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    private final Uri mFolder;
    private final String mFilterText;
    private final String mSortColumn;
    private final boolean mAscending;
    /** Made where the loader is, on the main thread */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public FileLoader(Context context, Uri folder, String filterText, String sortOrder, boolean ascending) {
        super(context);
        mFolder = folder;
        mFilterText = filterText;
        // Only the column name is kept, e.g. "bpm DESC" gives "bpm"; the direction comes from the
        // ascending flag, and sortOrder must not be null.
        mSortColumn = sortOrder.split(" ")[0];
        mAscending = ascending;
        // Registered for descendants too, so a change on any URI under the collection triggers a
        // reload.
        context.getContentResolver().registerContentObserver(CrossMediaStore.Collection.CONTENT_URI, true, mObserver);
    }

    @Override
    protected void onStartLoading() {
        // Every start loads again; no earlier result is delivered in its place.
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public FolderContainer loadInBackground() {
        // The URI's string is used as a file path, so it must be a plain path, not a content or
        // file URI.
        File folder = new File(mFolder.toString());
        Map<String, MediaInfo> collectionTracks = getCollectionTracks(folder);
        List<FileDesc> files = new ArrayList<FileDesc>();
        List<FileDesc> folders = new ArrayList<FileDesc>();
        // Null when the path is not a readable folder, and the result is then empty.
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                FileDesc desc = new FileDesc(entry.getAbsolutePath());
                if (entry.isDirectory()) {
                    // Folders are matched by name only, and their content is counted only when
                    // they match.
                    if (matches(entry.getName())) {
                        countContent(desc);
                        folders.add(desc);
                    }
                } else if (MemoryUtils.isAudioFile(entry.getName())) {
                    MediaInfo media = collectionTracks.get(entry.getAbsolutePath());
                    // A file missing from the collection gets an id from computeFakeTrackId of its
                    // path, plus empty artist and album, which a non-empty filter never matches.
                    if (media == null) {
                        media = new MediaInfo();
                        media.filePath = entry.getAbsolutePath();
                        media.mvUniqueId = String.valueOf(CollectionUtils.computeFakeTrackId(entry.getAbsolutePath()));
                        media.artist = "";
                        media.album = "";
                    }
                    if (TextUtils.isEmpty(media.title))
                        media.title = entry.getName();
                    // What the decoder reads; 0 for a file it cannot read
                    media.durationMs = DjMixDroidDecoder.getTrackSize(entry.getAbsolutePath());
                    if (matches(entry.getName()) || matches(media.title) || matches(media.artist) || matches(media.album)) {
                        desc.mediaInfo = media;
                        files.add(desc);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<FileDesc>() {
            @Override
            public int compare(FileDesc lhs, FileDesc rhs) {
                int order = compareMedia(lhs.mediaInfo, rhs.mediaInfo);
                // Descending negates each comparison; equal items keep their listing order, since
                // the sort is stable.
                return mAscending ? order : -order;
            }
        });
        Collections.sort(folders);
        return new FolderContainer(files, folders);
    }

    /** The collection's tracks under the folder, by path */
    private Map<String, MediaInfo> getCollectionTracks(File folder) {
        Map<String, MediaInfo> tracks = new HashMap<String, MediaInfo>();
        LocalQueryMediaInfo query = new LocalQueryMediaInfo();
        CollectionUtils.generateFilterForDataPath(query, folder, null);
        Cursor c = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                CrossContentProvider.defaultSongColumns, query.selectionAndFilterStr, query.selectionAndFilterArgs, null);
        if (c != null) {
            while (c.moveToNext()) {
                MediaInfo media = CollectionUtils.getMediaInfoFromRow(c);
                // Keyed by filePath, the same absolute path each listed entry is looked up by.
                tracks.put(media.filePath, media);
            }
            c.close();
        }
        return tracks;
    }

    private boolean matches(String text) {
        // A case-insensitive substring test: an empty filter matches everything, and a null text
        // matches nothing otherwise, e.g. filter "Mix" matches "my mixes".
        return TextUtils.isEmpty(mFilterText) || (text != null && text.toLowerCase().contains(mFilterText.toLowerCase()));
    }

    private static void countContent(FileDesc folder) {
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Only direct entries are counted; subfolders are not descended into.
                if (entry.isDirectory())
                    folder.numFolders++;
                else if (MemoryUtils.isAudioFile(entry.getName()))
                    folder.numFiles++;
            }
        }
    }

    /** The order of the sort column, as the collection sorts it */
    private int compareMedia(MediaInfo lhs, MediaInfo rhs) {
        // bpm, duration and harmonic_key compare as numbers; every other column, including an
        // unknown one, compares as text, with title as the fallback.
        if ("bpm".equals(mSortColumn))
            return Float.compare(lhs.Bpm, rhs.Bpm);
        if ("duration".equals(mSortColumn))
            return Double.compare(lhs.durationMs, rhs.durationMs);
        if ("harmonic_key".equals(mSortColumn))
            return KeyUtils.getIndexFromKey(lhs.Key) - KeyUtils.getIndexFromKey(rhs.Key);
        String left = "artist".equals(mSortColumn) ? lhs.artist : "album".equals(mSortColumn) ? lhs.album : lhs.title;
        String right = "artist".equals(mSortColumn) ? rhs.artist : "album".equals(mSortColumn) ? rhs.album : rhs.title;
        // A null field sorts like an empty string and so comes first in ascending order; the text
        // comparison is case-sensitive.
        return (left == null ? "" : left).compareTo(right == null ? "" : right);
    }
}
