/*
 * Serves one deck, identified by playerIdx. The caller sets the deck's current media, then either
 * saves analysis results (bpm, key) into that media's row, or loads the stored bpm back into the
 * engine's player for this deck. Every read and write picks the table and the id column by whether
 * the media is remote, and matches the row on mvUniqueId. The context and the media are volatile
 * and are copied into locals before use, so a concurrent destroy or media change cannot null them
 * between the check and the query.
 */
package com.evlevan.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.KeyUtils;

/**
 * Per-deck bridge between the collection database and the engine: stores the analysis results of
 * the deck's current media and hands the stored values back to the engine.
 */
public class MvCollectionController {

    /** MediaInfo.sourceType of a remote track, kept in collectionCloud */
    private static final int SOURCE_REMOTE = 3;

    private final int playerIdx;
    /**
     * Nulled by destroy; the methods skip their work when they read null here.
     */
    private volatile Context context;
    private volatile MediaInfo currentMedia;

    private MvCollectionController(int playerIdx, Context context) {
        this.playerIdx = playerIdx;
        this.context = context;
    }

    public static MvCollectionController create(int playerIdx, Context context) {
        return new MvCollectionController(playerIdx, context);
    }

    /** After this every other call does nothing */
    public void destroy() {
        context = null;
        currentMedia = null;
    }

    /** null means the deck is empty */
    public void setCurrentMediaInfo(MediaInfo media) {
        currentMedia = media;
    }

    public void saveBpm(float bpm) {
        ContentValues values = new ContentValues();
        values.put("bpm", bpm);
        // currentMedia may be null at this point; update checks for that.
        update(currentMedia, values);
    }

    /** A key name KeyUtils does not know is not saved */
    public void saveKey(String key) {
        final MediaInfo media = currentMedia;
        // Resolved before anything is written, so an unknown key leaves the stored key untouched.
        final int keyIndex = KeyUtils.getIndexFromKey(key);
        if (media == null || keyIndex < 0)
            return;
        ContentValues values = new ContentValues();
        // The remote and local tables name the key column differently.
        values.put(isRemote(media) ? "key" : "harmonic_key", keyIndex);
        update(media, values);
    }

    /** Gives the engine the stored bpm of the current media, when there is one */
    public void loadCueLoopsToDjMixEngine() {
        final MediaInfo media = currentMedia;
        final Context ctx = context;
        if (media == null || media.mvUniqueId == null || ctx == null)
            return;
        double bpm = 0;
        Cursor c = ctx.getContentResolver().query(tableUri(media), new String[] { "bpm" }, idColumn(media) + " = ?",
                new String[] { media.mvUniqueId }, null);
        if (c != null) {
            // A null column leaves bpm at 0, which the check below treats as nothing stored.
            if (c.moveToFirst() && !c.isNull(0))
                bpm = c.getDouble(0);
            c.close();
        }
        // Only a positive bpm is handed over, as a one-element parameter array for this deck's
        // player slot.
        if (bpm > 0)
            MixSession.getDjMixInstance().player().setDbParams(playerIdx, new double[] { bpm });
    }

    private void update(MediaInfo media, ContentValues values) {
        final Context ctx = context;
        if (media == null || media.mvUniqueId == null || ctx == null)
            return;
        // When no row matches mvUniqueId nothing changes; no row is inserted.
        ctx.getContentResolver().update(tableUri(media), values, idColumn(media) + " = ?",
                new String[] { media.mvUniqueId });
    }

    private static boolean isRemote(MediaInfo media) {
        return media.sourceType == SOURCE_REMOTE;
    }

    private static Uri tableUri(MediaInfo media) {
        return isRemote(media) ? CrossMediaStore.CollectionCloud.CONTENT_URI : CrossMediaStore.Collection.CONTENT_URI;
    }

    /** The column that holds mvUniqueId */
    private static String idColumn(MediaInfo media) {
        return isRemote(media) ? "track_code_id" : "track_id";
    }
}
