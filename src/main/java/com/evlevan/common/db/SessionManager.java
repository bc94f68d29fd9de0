/*
 * Keeps one DJ session per engine session, rebuilding the singleton when
 * MixSession.getDjMixInstance returns a different object. updateHistorySessionWithNewTrack creates
 * the history row on the first track, then appends numbered track rows under it. Publishing a mix
 * has two steps, keyed by service. First preparedUpload stores the details, and
 * fillExtraDetailsForSoundcloud may add to them. Then launchUpload removes the details and sends
 * them from a background task. Only one mix id is kept, so the latest preparedUpload decides whose
 * track list gets added.
 */
package com.evlevan.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjfree.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The DJ session of this run of the app: it is written to the history, with each track that
 * starts playing on a deck. It also publishes recorded mixes: an upload is prepared per service,
 * then launched in the background, so it outlives the screen that asked for it.
 */
public class SessionManager {

    /**
     * Replaced wholesale in getInstance, which drops the old session's history id, track count and
     * prepared uploads.
     */
    private static SessionManager instance;

    private final Context context;
    /**
     * The engine session this instance belongs to; getInstance compares it by identity.
     */
    private final MixSession mixSession;
    private long historyId = -1;
    private int trackCount = 0;
    /**
     * The last media of each deck, indexed by deck, so a deck that re-announces the same track is
     * not logged twice.
     */
    private final MediaInfo[] lastTracks = new MediaInfo[2];
    /** The prepared upload of each service: its details, with the files under MIX and COVER */
    private final Map<DjMixRemoteMedia.RemoteServices, Map<String, String>> uploads =
            new EnumMap<DjMixRemoteMedia.RemoteServices, Map<String, String>>(DjMixRemoteMedia.RemoteServices.class);
    private long uploadMixId;
    private static final String MIX = "mix_path";
    private static final String COVER = "cover_path";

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
        // The comparison uses equals, so what counts as the same track is decided by MediaInfo's
        // equality.
        if (media == null || media.equals(lastTracks[deck]))
            return;
        lastTracks[deck] = media;
        long now = System.currentTimeMillis();
        if (historyId < 0) {
            ContentValues session = new ContentValues();
            session.put("name", DateFormat.format("yyyy-MM-dd kk:mm", now).toString());
            Uri sessionUri = context.getContentResolver().insert(CrossMediaStore.History.CONTENT_URI, session);
            // The new row's id is read from the last path segment of the URI the insert returns.
            historyId = Long.parseLong(sessionUri.getLastPathSegment());
        }
        ContentValues track = new ContentValues();
        track.put("ref_id", media.Id);
        // ref_table names the table that media.Id belongs to: sourceType 3 is collectionCloud, 1
        // is myMixes, and anything else is collection.
        track.put("ref_table", media.sourceType == 3 ? "collectionCloud" : media.sourceType == 1 ? "myMixes" : "collection");
        // Numbers start at 1 and run across both decks in play order.
        track.put("track_number", ++trackCount);
        track.put("start_time", now);
        context.getContentResolver().insert(
                CrossMediaStore.History.CONTENT_URI.buildUpon().appendPath(String.valueOf(historyId)).appendPath("tracks").build(), track);
    }

    /** Prepares the upload of a recorded mix to the service; tags are comma separated */
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long mixId, String title, String comment,
                               String mixPath, String coverPath, String tags) {
        Map<String, String> details = new HashMap<String, String>();
        details.put("title", title);
        details.put("description", comment);
        details.put("tags", tags);
        details.put(MIX, mixPath);
        details.put(COVER, coverPath);
        // A second call for the same service replaces its earlier details.
        uploads.put(service, details);
        // Shared by all services, so the latest call wins.
        uploadMixId = mixId;
    }

    /**
     * SoundCloud's details of the prepared upload: the note shared to the account's connections,
     * the privacy ("public" or "private"), and whether the mix's track list goes into its
     * description.
     */
    public void fillExtraDetailsForSoundcloud(String sharingNote, String privacy, boolean postTrackList) {
        Map<String, String> details = uploads.get(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
        if (details == null)
            return;
        if (!TextUtils.isEmpty(sharingNote))
            details.put("sharing_note", sharingNote);
        // The privacy value is stored as given, without any check.
        details.put("sharing", privacy);
        if (postTrackList) {
            String trackList = getTrackList(uploadMixId);
            if (trackList.length() > 0)
                details.put("description", details.get("description") + "\n\n" + trackList);
        }
    }

    /** The tracks of the history session recorded as the mix, one "n. artist - title" a line */
    private String getTrackList(long mixId) {
        StringBuilder trackList = new StringBuilder();
        // The history row recorded as this mix is found by record_id; only the first match is
        // used.
        Cursor session = context.getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"},
                "record_id = ?", new String[]{String.valueOf(mixId)}, null);
        if (session == null)
            return "";
        if (session.moveToFirst()) {
            Cursor tracks = context.getContentResolver().query(CrossMediaStore.History.CONTENT_URI.buildUpon()
                    .appendPath(session.getString(0)).appendPath("tracks").build(), null, null, null, null);
            while (tracks != null && tracks.moveToNext())
                trackList.append(tracks.getInt(tracks.getColumnIndexOrThrow("track_number"))).append(". ")
                        .append(tracks.getString(tracks.getColumnIndexOrThrow("artist"))).append(" - ")
                        .append(tracks.getString(tracks.getColumnIndexOrThrow("title"))).append('\n');
            if (tracks != null)
                tracks.close();
        }
        session.close();
        // trim removes the newline after the last track line.
        return trackList.toString().trim();
    }

    /**
     * Publishes the service's prepared upload in the background and tells the user how it went;
     * without a connection nothing is sent. The service is remembered as the last one used.
     */
    public void launchUpload(final DjMixRemoteMedia.RemoteServices service) {
        // The details are removed before the checks below, so a launch stopped for lack of a
        // connection needs a new preparedUpload.
        final Map<String, String> details = uploads.remove(service);
        if (details == null)
            return;
        // Saved even when nothing is sent below; commit writes synchronously on the calling
        // thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_upload_service", service.name()).commit();
        if (!CrossUtils.doWeHaveInternet(context)) {
            Toast.makeText(context, R.string.no_internet_connect_and_try_again, Toast.LENGTH_LONG).show();
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The file paths are taken out, so only the text details reach the upload call as
                // the upload's fields.
                String mixPath = details.remove(MIX);
                String coverPath = details.remove(COVER);
                return MixSession.getDjMixInstance().remoteMedia().upload(service, mixPath, coverPath, details);
            }

            @Override
            protected void onPostExecute(Boolean published) {
                // The title is read back from the same map, where it is still present after the
                // paths were removed.
                Toast.makeText(context, context.getString(published ? R.string.mix_published : R.string.mix_not_published,
                        details.get("title")), Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
