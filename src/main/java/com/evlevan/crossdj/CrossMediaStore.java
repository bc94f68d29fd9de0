package com.evlevan.crossdj;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.evlevan.crossdj.providers.CrossContentProvider;

/**
 * The collection database behind CrossContentProvider, and the content URIs of its tables.
 */
public class CrossMediaStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "crossdj.db";
    private static final int DATABASE_VERSION = 1;
    private static final Uri BASE_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY);

    /** Local tracks; track_id is the MediaStore audio id (or a fake id for plain files) */
    public static final class Collection {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "collection");
    }

    /** The user's recorded mixes */
    public static final class MyMixes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "myMixes");
    }

    /** Remote tracks; track_code_id is the remote track's id */
    public static final class CollectionCloud {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "collectionCloud");
    }

    /** DJ sessions; their tracks are under history/<id>/tracks */
    public static final class History {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "history");
    }

    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keys are stored as KeyUtils indexes, -1 meaning no key.
        db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER UNIQUE, "
                + "title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, "
                + "bpm REAL, harmonic_key INTEGER DEFAULT -1, _data TEXT)");
        db.execSQL("CREATE TABLE myMixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, "
                + "cover_art TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE collectionCloud (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_code_id TEXT UNIQUE, "
                + "title TEXT, artist TEXT, duration REAL, cover_art TEXT, _data TEXT, bpm REAL, "
                + "key INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, record_id INTEGER)");
        db.execSQL("CREATE TABLE historyTracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, history_id INTEGER, "
                + "ref_id INTEGER, ref_table TEXT, track_number INTEGER, start_time INTEGER, end_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
