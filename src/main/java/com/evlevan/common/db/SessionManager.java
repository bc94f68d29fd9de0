package com.evlevan.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;

/**
 * The DJ session of this run of the app: it is written to the history, with each track that
 * starts playing on a deck.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private final MixSession mixSession;
    private long historyId = -1;
    private int trackCount = 0;
    private final MediaInfo[] lastTracks = new MediaInfo[2];

    /** A new run of the engine (a new engine session) starts a new DJ session */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null || instance.mixSession != MixSession.getDjMixInstance())
            instance = new SessionManager(context.getApplicationContext());
        return instance;
    }

    private SessionManager(Context context) {
        this.context = context;
        mixSession = MixSession.getDjMixInstance();
    }

    /** The history row of the session, -1 until a track has played */
    public long getHistoryId() {
        return historyId;
    }

    /** Adds the deck's track to the session unless it is the one that deck played last */
    public void updateHistorySessionWithNewTrack(int deck) {
        MediaInfo media = MixSession.getDjMixInstance().mediaLoader().getMedia(deck);
        if (media == null || media.equals(lastTracks[deck]))
            return;
        lastTracks[deck] = media;
        long now = System.currentTimeMillis();
        if (historyId < 0) {
            ContentValues session = new ContentValues();
            session.put("name", DateFormat.format("yyyy-MM-dd kk:mm", now).toString());
            Uri sessionUri = context.getContentResolver().insert(CrossMediaStore.History.CONTENT_URI, session);
            historyId = Long.parseLong(sessionUri.getLastPathSegment());
        }
        ContentValues track = new ContentValues();
        track.put("ref_id", media.Id);
        track.put("ref_table", media.sourceType == 3 ? "collectionCloud" : media.sourceType == 1 ? "myMixes" : "collection");
        track.put("track_number", ++trackCount);
        track.put("start_time", now);
        context.getContentResolver().insert(
                CrossMediaStore.History.CONTENT_URI.buildUpon().appendPath(String.valueOf(historyId)).appendPath("tracks").build(), track);
    }
}
