/*
 * Stand-in for the device's media store (Android's MediaProvider, authority "media"), which the
 * host lacks. It serves MediaStore.Audio media, artists, artists/#/albums, albums, genres,
 * genres/#/members, playlists and playlists/#/members from the WAV files of the music folder
 * (Environment DIRECTORY_MUSIC, searched at each query): the tags of a RIFF LIST/INFO chunk
 * (INAM title, IART artist, IPRD album, IGNR genre), else the file's name, "<unknown>" and the
 * folder's name; the duration from the audio data. Playlists are kept in its database and edited
 * as MediaStore does (insert, delete, Members.moveItem). Album art is not served. The tests and
 * AppDriver register it; the app does not.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evlevan.common.djmix.api.WavFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ARTISTS = 3, ARTIST_ALBUMS = 4, ALBUMS = 5, GENRES = 6,
            GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_MEMBERS = 9, PLAYLIST_MEMBER_ID = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = MediaStore.AUTHORITY;
        // Only the external volume is matched: an internal audio URI, which Android's
        // MediaProvider serves, finds no match here, so query throws.
        MATCHER.addURI(a, "external/audio/media", MEDIA);
        MATCHER.addURI(a, "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI(a, "external/audio/artists", ARTISTS);
        MATCHER.addURI(a, "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(a, "external/audio/albums", ALBUMS);
        MATCHER.addURI(a, "external/audio/genres", GENRES);
        MATCHER.addURI(a, "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(a, "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI(a, "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(a, "external/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT, "
                        + "artist TEXT, album TEXT, genre TEXT, duration INTEGER, is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
                        + "audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW audio AS SELECT f._id AS _id, f._data AS _data, f.title AS title, f.artist AS artist, "
                        + "ar._id AS artist_id, f.album AS album, al._id AS album_id, f.genre AS genre, f.duration AS duration, "
                        + "f.is_music AS is_music FROM files f JOIN artists ar ON ar.artist = f.artist JOIN albums al ON al.album = f.album");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums, "
                        + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, MIN(artist) AS artist, COUNT(*) AS numsongs "
                        + "FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_albums AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs_by_artist "
                        + "FROM audio GROUP BY album_id, artist_id");
                db.execSQL("CREATE VIEW genre_info AS SELECT g._id AS _id, g.name AS name FROM genres g "
                        + "WHERE EXISTS (SELECT 1 FROM files f WHERE f.genre = g.name)");
                db.execSQL("CREATE VIEW genre_members AS SELECT a.*, a._id AS audio_id, g._id AS genre_id FROM audio a "
                        + "JOIN genres g ON g.name = a.genre");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id, "
                        + "m.play_order AS play_order, a.title AS title, a.artist AS artist, a.album AS album, "
                        + "a.album_id AS album_id, a.duration AS duration, a._data AS _data FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The music folder's WAV files, under their path */
    private static void listWavFiles(File folder, List<String> paths) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                listWavFiles(file, paths);
            else if (file.getName().toLowerCase().endsWith(".wav"))
                paths.add(file.getAbsolutePath());
        }
    }

    /** The files table follows the music folder */
    private void scan(SQLiteDatabase db) {
        List<String> paths = new ArrayList<String>();
        listWavFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), paths);
        Cursor known = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null);
        while (known.moveToNext()) {
            if (!paths.remove(known.getString(1)))
                db.delete("files", "_id = ?", new String[]{known.getString(0)});
        }
        known.close();
        for (String path : paths) {
            File file = new File(path);
            ContentValues values = new ContentValues();
            try {
                values.put("duration", (long) WavFile.read(path).durationMs);
            } catch (IOException e) {
                continue;
            }
            Map<String, String> tags = readInfoTags(file);
            String name = file.getName();
            values.put("_data", path);
            values.put("title", tags.containsKey("INAM") ? tags.get("INAM") : name.substring(0, name.lastIndexOf('.')));
            values.put("artist", tags.containsKey("IART") ? tags.get("IART") : MediaStore.UNKNOWN_STRING);
            values.put("album", tags.containsKey("IPRD") ? tags.get("IPRD") : file.getParentFile().getName());
            values.put("genre", tags.get("IGNR"));
            db.insert("files", null, values);
            insertName(db, "artists", "artist", values.getAsString("artist"));
            insertName(db, "albums", "album", values.getAsString("album"));
            if (values.getAsString("genre") != null)
                insertName(db, "genres", "name", values.getAsString("genre"));
        }
    }

    private static void insertName(SQLiteDatabase db, String table, String column, String name) {
        ContentValues values = new ContentValues();
        values.put(column, name);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The texts of the RIFF LIST/INFO chunk, by their id */
    private static Map<String, String> readInfoTags(File file) {
        Map<String, String> tags = new HashMap<String, String>();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.skipBytes(12);
                byte[] id = new byte[4];
                while (in.read(id) == 4) {
                    int size = Integer.reverseBytes(in.readInt());
                    byte[] data = new byte[size + (size & 1)];
                    if (!new String(id, "US-ASCII").equals("LIST")) {
                        in.skipBytes(data.length);
                        continue;
                    }
                    in.readFully(data);
                    if (!new String(data, 0, 4, "US-ASCII").equals("INFO"))
                        continue;
                    for (int i = 4; i + 8 <= size; ) {
                        int length = (data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8 | (data[i + 6] & 0xff) << 16 | (data[i + 7] & 0xff) << 24;
                        String text = new String(data, i + 8, Math.min(length, size - i - 8), "UTF-8");
                        tags.put(new String(data, i, 4, "US-ASCII"), text.replace("\0", ""));
                        i += 8 + length + (length & 1);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No tags then
        }
        return tags;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        scan(db);
        String view;
        String where = null;
        switch (MATCHER.match(uri)) {
            case MEDIA: view = "audio"; break;
            case MEDIA_ID: view = "audio"; where = "_id = ?"; break;
            case ARTISTS: view = "artist_info"; break;
            case ARTIST_ALBUMS: view = "artist_albums"; where = "artist_id = ?"; break;
            case ALBUMS: view = "album_info"; break;
            case GENRES: view = "genre_info"; break;
            case GENRE_MEMBERS: view = "genre_members"; where = "genre_id = ?"; break;
            case PLAYLISTS: view = "playlists"; break;
            case PLAYLIST_MEMBERS: view = "members"; where = "playlist_id = ?"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            String id = MATCHER.match(uri) == MEDIA_ID ? uri.getLastPathSegment() : uri.getPathSegments().get(3);
            selection = DatabaseUtils.concatenateWhere(where, selection);
            selectionArgs = withId(id, selectionArgs);
        }
        Cursor cursor = db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        values = new ContentValues(values);
        String table;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS: table = "playlists"; break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members";
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            // This stub refuses inserts for every URI but playlists and their members, unlike
            // Android's MediaProvider, which also accepts new audio rows under audio/media.
            default: throw new UnsupportedOperationException("Insert into " + uri);
        }
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                count = 0;
                Cursor playlists = db.query("playlists", new String[]{"_id"}, selection, selectionArgs, null, null, null);
                while (playlists.moveToNext()) {
                    db.delete("playlist_members", "playlist_id = ?", new String[]{playlists.getString(0)});
                    count += db.delete("playlists", "_id = ?", new String[]{playlists.getString(0)});
                }
                playlists.close();
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members", DatabaseUtils.concatenateWhere("playlist_id = ?", selection),
                        withId(uri.getPathSegments().get(3), selectionArgs));
                break;
            // Likewise, deletes are refused here for everything but playlists and their members,
            // while Android's MediaProvider also deletes audio media rows.
            default: throw new UnsupportedOperationException("Delete from " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /** Only MediaStore.Audio.Playlists.Members.moveItem's update: members/&lt;from&gt;?move=true with play_order = to */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != PLAYLIST_MEMBER_ID || !"true".equals(uri.getQueryParameter("move")))
            throw new UnsupportedOperationException("Update of " + uri);
        SQLiteDatabase db = mDb.getWritableDatabase();
        String playlistId = uri.getPathSegments().get(3);
        int from = Integer.parseInt(uri.getLastPathSegment());
        int to = values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        List<String> order = new ArrayList<String>();
        Cursor members = db.query("playlist_members", new String[]{"_id"}, "playlist_id = ?", new String[]{playlistId},
                null, null, "play_order");
        while (members.moveToNext())
            order.add(members.getString(0));
        members.close();
        if (from < 0 || from >= order.size() || to < 0 || to >= order.size())
            return 0;
        order.add(to, order.remove(from));
        for (int i = 0; i < order.size(); i++) {
            ContentValues playOrder = new ContentValues();
            playOrder.put("play_order", i);
            db.update("playlist_members", playOrder, "_id = ?", new String[]{order.get(i)});
        }
        notifyChange(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId)));
        return 1;
    }

    private static String[] withId(String id, String[] selectionArgs) {
        return selectionArgs == null ? new String[]{id} : DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // getType gives null for every URI in this stub, unlike Android's MediaProvider, which
        // returns MIME types for its audio URIs, such as MediaStore.Audio.Media.CONTENT_TYPE.
        return null;
    }
}
