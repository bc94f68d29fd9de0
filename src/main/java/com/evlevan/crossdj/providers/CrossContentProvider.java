/*
 * Exposes the app's SQLite tables (collection, myMixes, collectionCloud, history and
 * historyTracks) as a content provider addressed by URI paths. A static UriMatcher turns each path
 * into an integer code, and each CRUD method switches on that code to pick a table and fold ids
 * taken from the path into the where clause. onCreate builds the CrossMediaStore helper through
 * which every request opens its database, so it must run before any other call. The tracks of a
 * history entry live in historyTracks and, when read in full, are joined against the three media
 * tables through ref_table and ref_id. Writes notify the content resolver so that cursors
 * registered with setNotificationUri can refresh.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdjfree.R;

import java.util.List;

public class CrossContentProvider extends ContentProvider {

	/**
	 * Authority under which every path is registered; a URI with another authority returns
	 * NO_MATCH and ends in an IllegalArgumentException from the switch it reaches.
	 */
	public static final String AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProviderFree";
	public static final String[] defaultSongColumns = new String[] { BaseColumns._ID, "track_id", "title", "artist",
			"artist_id", "duration", "bpm", "harmonic_key", "_data",
			"album_id", "album" };

	/**
	 * Match codes returned by sUriMatcher for the paths registered in the static block; only their
	 * distinctness matters, since cases are chosen by value and the fall-throughs depend on case
	 * order.
	 */
	private static final int COLLECTION = 1;
	private static final int COLLECTION_ID = 2;
	private static final int COLLECTION_ALBUM_ID = 3;
	private static final int MYMIXES = 4;
	private static final int MYMIXES_ID = 5;
	private static final int COLLECTIONCLOUD = 6;
	private static final int COLLECTIONCLOUD_ID = 7;
	private static final int HISTORY = 8;
	private static final int HISTORY_ID = 9;
	private static final int HISTORY_TRACKS = 10;
	private static final int HISTORY_TRACKS_ID = 11;
	private static final int HISTORY_TRACKS_REF_TABLE = 12;

	private static final UriMatcher sUriMatcher;

	/**
	 * Helper created in onCreate and shared by all requests; it stays null until onCreate has run.
	 */
	private CrossMediaStore crossMediaDb;

	static {
		// NO_MATCH as the root code makes match() return -1 for unregistered paths, which every
		// switch sends to its default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
		// The # wildcard accepts one numeric segment, so collection/12 gives COLLECTION_ID and the
		// id is read back with getLastPathSegment.
		sUriMatcher.addURI(AUTHORITY, "collection/#", COLLECTION_ID);
		sUriMatcher.addURI(AUTHORITY, "collection/album/#", COLLECTION_ALBUM_ID);
		sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
		sUriMatcher.addURI(AUTHORITY, "myMixes/#", MYMIXES_ID);
		sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
		sUriMatcher.addURI(AUTHORITY, "collectionCloud/#", COLLECTIONCLOUD_ID);
		sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
		sUriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);

		// For the track paths, segment 1 is the history id, segment 2 of the ref-table form is any
		// ref_table text, and segment 3 of the item form is the historyTracks row id. For example,
		// history/5/myMixes/tracks splits into [history, 5, myMixes, tracks].
		sUriMatcher.addURI(AUTHORITY, "history/#/tracks", HISTORY_TRACKS);
		sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
		sUriMatcher.addURI(AUTHORITY, "history/#/tracks/#", HISTORY_TRACKS_ID);

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = crossMediaDb.getWritableDatabase();
		String table = null;
		int deleteCount = 0;
		// Each _ID case adds an _id clause and then falls through to its table case, which sets
		// the table. Adding a break or reordering these cases would change which table and filter
		// are used.
		int match = sUriMatcher.match(uri);

		switch (match) {
		case COLLECTION_ID:
			// The id is written into the SQL text rather than bound. For example, selection "title
			// = ?" with collection/7 becomes "(title = ?) AND (_id = 7)".
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = " + uri.getLastPathSegment());
		case COLLECTION:
			table = "collection";
			break;
		case MYMIXES_ID:
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = " + uri.getLastPathSegment());
		case MYMIXES:
			table = "myMixes";
			break;
		case COLLECTIONCLOUD_ID:
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = " + uri.getLastPathSegment());
		case COLLECTIONCLOUD:
			table = "collectionCloud";
			break;
		case HISTORY_ID:
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = " + uri.getLastPathSegment());
		case HISTORY:
			table = "history";
			break;
		case HISTORY_TRACKS_ID:
		case HISTORY_TRACKS_REF_TABLE:
		case HISTORY_TRACKS:
			table = "historyTracks";
			// The caller's selection is put in parentheses so an OR inside it still stays within
			// the history_id filter. Each new argument is appended last, so the caller's arguments
			// keep their positions.
			if (selection != null)
				selection = "(" + selection + ")" + " AND " + "history_id" + " =?";
			else
				selection = "history_id" + " =?";
			selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));
			if (match == HISTORY_TRACKS_REF_TABLE) {
				selection = selection + " AND " + "ref_table" + " =?";
				selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
			}
			// For example, history/5/tracks/9 with args {"x"} ends with the selection "(x-clause)
			// AND history_id =? AND _id =?" and the args {"x", "5", "9"}.
			if (match == HISTORY_TRACKS_ID) {
				selection = selection + " AND " + BaseColumns._ID + " =?";
				selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		deleteCount = db.delete(table, selection, selectionArgs);
		// The request URI is notified even when deleteCount is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Only directory URIs get a MIME type here. Item, album and ref-table URIs reach the
		// default branch and throw.
		switch (sUriMatcher.match(uri)) {
		case COLLECTION:
		case MYMIXES:
		case COLLECTIONCLOUD:
		case HISTORY_TRACKS:
		case HISTORY:
			type = "vnd.android.cursor.dir/vnd.cross.medias";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri returnUri = uri;
		String table = null;
		// Works on a copy, so the history_id and ref_table keys added below leave the caller's
		// object unchanged; null values become an empty set.
		final ContentValues myValues = values != null ? new ContentValues(values)
				: new ContentValues();
		SQLiteDatabase db = crossMediaDb.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case COLLECTION:
			table = "collection";
			// CONFLICT_IGNORE makes a duplicate row return -1 instead of throwing, so newID > 0
			// marks a real insert. On a duplicate the request URI is returned unchanged and no
			// notification is sent.
			long newID = db.insertWithOnConflict(table,
					null, myValues, SQLiteDatabase.CONFLICT_IGNORE);
			if (newID > 0) {
				returnUri = ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, newID);
				// Notify any watchers of the change
				getContext().getContentResolver().notifyChange(returnUri, null);
			}

			break;
		case MYMIXES:
			table = "myMixes";
			// insertOrThrow raises SQLException when the insert fails, so myMixes, history and
			// historyTracks report failure by exception, unlike the two ignore-on-conflict tables.
			newID = db.insertOrThrow(table, null,
					myValues);
			if (newID > 0) {
				returnUri = ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, newID);
				// Notify any watchers of the change
				getContext().getContentResolver().notifyChange(returnUri, null);
			}
			break;
		case COLLECTIONCLOUD:
			table = "collectionCloud";
			newID = db.insertWithOnConflict(table,
					null, myValues, SQLiteDatabase.CONFLICT_IGNORE);
			if (newID > 0) {
				returnUri = ContentUris.withAppendedId(CrossMediaStore.CollectionCloud.CONTENT_URI, newID);
				// Notify any watchers of the change
				getContext().getContentResolver().notifyChange(returnUri, null);
			}
			break;
		case HISTORY:
			table = "history";
			newID = db.insertOrThrow(table, null,
					myValues);
			if (newID > 0) {
				returnUri = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, newID);
				// Notify any watchers of the change
				getContext().getContentResolver().notifyChange(returnUri, null);
			}
			break;
		// Sets ref_table from segment 2 and falls through, so both track forms store the history
		// id taken from segment 1.
		case HISTORY_TRACKS_REF_TABLE:
			myValues.put("ref_table", uri.getPathSegments().get(2));
		case HISTORY_TRACKS:
			table = "historyTracks";
			Long historyId = Long.parseLong(uri.getPathSegments().get(1));
			myValues.put("history_id", historyId);

			newID = db.insertOrThrow(table, null,
					myValues);
			if (newID > 0) {
				// The new id is appended to the request URI itself. For example, history/5/tracks
				// with row 12 gives history/5/tracks/12.
				returnUri = ContentUris.withAppendedId(uri, newID);
				// Notify any watchers of the change
				getContext().getContentResolver().notifyChange(returnUri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnUri;
	} // end insert

	@Override
	public boolean onCreate() {
		// Only builds the helper; each request opens its database through getReadableDatabase or
		// getWritableDatabase.
		crossMediaDb = new CrossMediaStore(getContext());
		return true;
	}

	/**
	 * Turns a URI into a table, a where clause and bound arguments for query(). An id from the
	 * path is appended after the caller's arguments, which lines up with its clause being placed
	 * after the caller's selection.
	 */
	private QueryParameters getQueryParameters(Uri uri, String selection,
			String[] selectionArgs) {
		QueryParameters ret = new QueryParameters();

		String id = null;

		ret.whereArgs = selectionArgs;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case COLLECTION_ID:
			id = BaseColumns._ID + " = ?";
			ret.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case COLLECTION:
			ret.table = "collection";
			break;
		case MYMIXES_ID:
			id = BaseColumns._ID + " = ?";
			ret.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case MYMIXES:
			ret.table = "myMixes";
			break;
		case COLLECTIONCLOUD_ID:
			id = BaseColumns._ID + " = ?";
			ret.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case COLLECTIONCLOUD:
			ret.table = "collectionCloud";
			break;
		case HISTORY_ID:
			id = BaseColumns._ID + " = ?";
			ret.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case HISTORY:
			ret.table = "history";
			break;
		case HISTORY_TRACKS_ID:
		case HISTORY_TRACKS_REF_TABLE:
		case HISTORY_TRACKS:
			// Handled in query()
			break;
		// Album URIs filter collection by album_id instead of _id. For example, collection/album/4
		// binds "4" to album_id = ?.
		case COLLECTION_ALBUM_ID:
			id = "album_id" + " = ?";
			ret.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			ret.table = "collection";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Example: selection "bpm > ?" with id "_id = ?" becomes "(bpm > ?) AND (_id = ?)". With an
		// empty selection the id clause alone is used, or null for a plain table URI.
		if (!TextUtils.isEmpty(selection)) {
			if (!TextUtils.isEmpty(id)) {
				ret.where = "(" + selection + ") AND (" + id + ")";
			} else {
				ret.where = selection;
			}
		} else {
			ret.where = id;
		}

		return ret;
	}

	/**
	 * Serves the historyTracks codes on one of two routes. The others use the parameters from
	 * getQueryParameters with the caller's projection and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		final int match = sUriMatcher.match(uri);

		// Generate the body of the query.
		QueryParameters queryParameters = getQueryParameters(uri, selection,
				selectionArgs);

		Cursor ret;
		// For track URIs the parameters from getQueryParameters are discarded and rebuilt from the
		// raw selection and arguments.
		if (match == HISTORY_TRACKS_ID || match == HISTORY_TRACKS_REF_TABLE || match == HISTORY_TRACKS) {
			queryParameters = new QueryParameters();
			queryParameters.table = "historyTracks";
			queryParameters.where = selection;
			queryParameters.whereArgs = selectionArgs;

			// A read counts as simple only if a projection is given, the selection is null or
			// exactly history_id=? or ref_id=? (case ignored), and every projected column is
			// ref_id, track_number, start_time, end_time or history_id. For example,
			// {track_number} with a null selection is simple, while adding title forces the join.
			boolean simpleQuery = projection != null && (selection == null || selection.equalsIgnoreCase("history_id=?") || selection.equalsIgnoreCase("ref_id" + "=?"));
			if (projection != null)
				for (int i = 0; i < projection.length; i++) {
					final String p = projection[i];

					simpleQuery = simpleQuery && (p.equals("ref_id") || p.equals("track_number") || p.equals("start_time") || p
							.equals("end_time") || p.equals("history_id"));
					// Writes the qualified historyTracks._id back into the caller's projection
					// array.
					if (p.equals(BaseColumns._ID))
						projection[i] = "historyTracks" + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
				}
			if (!simpleQuery) {
				SQLiteDatabase db = crossMediaDb.getReadableDatabase();

				// Three SELECTs share one column order (track_number, _id, title, ref_table,
				// artist, _data, cover, bpm, duration, harmonic_key, start_time), so UNION ALL can
				// stack the rows from collection, myMixes and collectionCloud. Each one joins
				// historyTracks where ref_id equals the media _id and ref_table names that table.
				StringBuilder query = new StringBuilder("SELECT ");

				query.append("track_number")
						.append(" , ")
						.append("collection")
						.append(".")
						.append(BaseColumns._ID)
						.append(" AS ")
						.append(BaseColumns._ID)
						.append(" , ")
						.append("collection")
						.append(".")
						.append("title")
						.append(" AS ")
						.append("title")
						.append(" , ref_table, ")
						.append("collection")
						.append(".")
						.append("artist")
						.append(" AS ")
						.append("artist")
						.append(" , ")
						.append("collection")
						.append(".")
						.append("_data")
						.append(" AS ")
						.append("_data")
						.append(" , ")
						.append("collection")
						.append(".")
						.append("album_id")
						.append(" AS cover, ")
						.append("collection")
						.append(".")
						.append("bpm")
						.append(" AS ")
						.append("bpm")
						.append(" , ")
						.append("collection")
						.append(".")
						.append("duration")
						.append(" AS ")
						.append("duration")
						.append(" , ")
						.append("collection")
						.append(".")
						.append("harmonic_key")
						.append(" AS ")
						.append("harmonic_key")
						.append(" , ")
						.append("start_time")
						.append(" FROM ")
						.append("historyTracks")
						.append(" , ")
						.append("collection")
						.append(" WHERE ")
						.append("history_id")
						.append("=?")
						.append(" AND ")
						.append("(")
						.append("collection")
						.append(".")
						.append(BaseColumns._ID)
						.append(" = ")
						.append("ref_id")
						.append(" AND ")
						.append("ref_table")
						.append(" = ")
						.append("'" + "collection" + "')");

				// myMixes has no artist, bpm or key columns here, so artist takes the localized
				// personal_mix string, bpm takes an empty string and harmonic_key takes -1.
				query.append(" UNION ALL SELECT ").append("track_number")
						.append(" , ").append("myMixes").append(".").append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID)
						.append(" , ").append("myMixes").append(".")
						.append("title").append(" AS ")
						.append("title")
						.append(" , ref_table, ")
						.append("'" + getContext().getResources().getString(R.string.personal_mix) + "'").append(" AS ")
						.append("artist").append(" , ")
						.append("myMixes").append(".")
						.append("_data").append(" AS ")
						.append("_data").append(" , ")
						.append("myMixes").append(".")
						.append("cover_art").append(" AS cover, ")
						.append(" '' ").append(" AS ").append("bpm")
						.append(" , ").append("myMixes").append(".").append("duration").append(" AS ").append("duration")
						.append(" , ").append(" -1 ").append(" AS ")
						.append("harmonic_key")
						.append(" , ").append("start_time")
						.append(" FROM ").append("historyTracks")
						.append(" , ").append("myMixes").append(" WHERE ")
						.append("history_id").append("=?").append(" AND ")
						.append("(").append("myMixes").append(".")
						.append(BaseColumns._ID).append(" = ")
						.append("ref_id").append(" AND ")
						.append("ref_table").append(" = ")
						.append("'" + "myMixes" + "')");

				// collectionCloud supplies its own artist and bpm but, like myMixes, takes its
				// cover from cover_art and reports harmonic_key as -1.
				query.append(" UNION ALL SELECT ").append("track_number")
						.append(" , ").append("collectionCloud").append(".").append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID)
						.append(" , ").append("collectionCloud").append(".")
						.append("title").append(" AS ")
						.append("title")
						.append(" , ref_table, ")
						.append("collectionCloud").append(".").append("artist").append(" AS ").append("artist")
						.append(" , ").append("collectionCloud").append(".").append("_data").append(" AS ")
						.append("_data").append(" , ")
						.append("collectionCloud").append(".")
						.append("cover_art").append(" AS cover, ")
						.append("collectionCloud").append(".")
						.append("bpm").append(" AS ")
						.append("bpm").append(" , ")
						.append("collectionCloud").append(".").append("duration").append(" AS ").append("duration")
						.append(" , ").append(" -1 ").append(" AS ")
						.append("harmonic_key").append(" , ")
						.append("start_time")
						.append(" FROM ").append("historyTracks")
						.append(" , ").append("collectionCloud")
						.append(" WHERE ")
						.append("history_id").append("=?").append(" AND ")
						.append("(").append("collectionCloud").append(".")
						.append(BaseColumns._ID).append(" = ")
						.append("ref_id").append(" AND ")
						.append("ref_table").append(" = ")
						.append("'" + "collectionCloud" + "')");

				// An ORDER BY after the last SELECT sorts the whole union by track_number. On this
				// route the caller's projection, selection and sortOrder are not applied.
				query.append(" ORDER BY ").append("track_number");

				// One bound value per SELECT: the history id from segment 1 is passed three times,
				// once for each history_id=? in order.
				ret = db.rawQuery(query.toString(), new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(1), uri.getPathSegments().get(1) });
				// Tell the cursor what URI to watch, so it knows when its
				// source
				// data
				// changes
				ret.setNotificationUri(getContext().getContentResolver(), uri);
				return ret;
			} else {
				// Simple route: the history id is bound after the caller's arguments, and for item
				// URIs the historyTracks._id from the last segment follows it.
				qb.setTables("historyTracks");
				queryParameters.where = DatabaseUtils.concatenateWhere(selection, "history_id" + "=?");
				queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
				if (match == HISTORY_TRACKS_ID) {
					queryParameters.where = DatabaseUtils.concatenateWhere(queryParameters.where, "historyTracks" + "." + BaseColumns._ID + "=?");
					queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(queryParameters.whereArgs, new String[] { uri.getLastPathSegment() });
				}
			}
		}

		SQLiteDatabase db = crossMediaDb.getReadableDatabase();
		// On the simple route the table is historyTracks; otherwise it comes from
		// getQueryParameters. No GROUP BY or HAVING is applied.
		qb.setTables(queryParameters.table);
		ret = qb.query(db, projection,
				queryParameters.where, queryParameters.whereArgs,
				null,
				null, sortOrder);

		// Tell the cursor what URI to watch, so it knows when its source data
		// changes
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		return ret;
	}

	/**
	 * Carries results from getQueryParameters to query(); a null where selects every row of the
	 * table.
	 */
	private static final class QueryParameters {
		public String table;
		public String where;
		public String[] whereArgs;
	}

	/**
	 * Returns a new array with the list entries first and the caller's arguments after them. An
	 * empty list returns the caller's array itself, which may be null.
	 */
	private String[] combine(List<String> preselectionArgs,
			String[] selectionArgs) {
		int presize = preselectionArgs.size();
		if (presize == 0)
			return selectionArgs;

		int usersize = selectionArgs != null ? selectionArgs.length : 0;
		String[] res = new String[presize + usersize];
		int i;
		for (i = 0; i < presize; i++) {
			res[i] = preselectionArgs.get(i);
		}
		for (i = 0; i < usersize; i++) {
			res[presize + i] = selectionArgs[i];
		}
		return res;
	}

	/**
	 * Appends one argument after the caller's, treating null as empty; for example, null and "5"
	 * give {"5"}. This keeps each ? added to the selection aligned with its value.
	 */
	private String[] combine(String[] selectionArgs, String postSelectionArg) {
		int usersize = selectionArgs != null ? selectionArgs.length : 0;
		String[] res = new String[usersize + 1];
		int i;
		for (i = 0; i < usersize; i++) {
			res[i] = selectionArgs[i];
		}
		res[res.length - 1] = postSelectionArg;
		return res;
	}

	/**
	 * Adds a where clause that ties RefTable._id to ref_id and requires ref_table to equal
	 * RefTable's name. andOR is prefixed verbatim, so it must bring its own spacing, such as " AND
	 * ".
	 */
	protected void appendHistoryRefTableAndId(SQLiteQueryBuilder qb, String andOR, String RefTable) {

		qb.appendWhere(andOR + "(" + RefTable + "." + BaseColumns._ID + "= " + "ref_id" + " AND " + "ref_table" + "= '" + RefTable + "')");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = crossMediaDb.getWritableDatabase();
		String table = null;
		int updateCount = 0;
		int match = sUriMatcher.match(uri);

		// Table URIs update with CONFLICT_REPLACE and use the caller's selection as given. Item
		// URIs for these tables have no case and throw.
		switch (match) {
		case COLLECTION:
			table = "collection";
			updateCount = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case MYMIXES:
			table = "myMixes";
			updateCount = db.updateWithOnConflict(table, values, selection, selectionArgs,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case COLLECTIONCLOUD:
			table = "collectionCloud";
			updateCount = db.updateWithOnConflict(table, values, selection, selectionArgs,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case HISTORY:
			updateCount = db.updateWithOnConflict("history", values,
					selection,
					selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case HISTORY_TRACKS_ID:
		case HISTORY_TRACKS_REF_TABLE:
		case HISTORY_TRACKS:
			// The selection is rebuilt as in delete, but this update uses CONFLICT_IGNORE, so a
			// row whose new values break a constraint is skipped rather than failing the call.
			table = "historyTracks";
			if (selection != null)
				selection = "(" + selection + ")" + " AND " + "history_id" + " = ?";
			else
				selection = "history_id" + " = ?";
			selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));
			if (match == HISTORY_TRACKS_REF_TABLE) {
				selection = selection + " AND " + "ref_table" + " =? ";
				selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
			}
			if (match == HISTORY_TRACKS_ID) {
				selection = selection + " AND " + BaseColumns._ID + " =? ";
				selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
			}
			updateCount = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies the request URI even when updateCount is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		final int uriType = sUriMatcher.match(uri);
		String table = null;
		// Only directory URIs are accepted, and history/#/tracks is the only track form, with its
		// history id in segment 1.
		switch (uriType) {
		case COLLECTION:
			table = "collection";
			break;
		case MYMIXES:
			table = "myMixes";
			break;
		case COLLECTIONCLOUD:
			table = "collectionCloud";
			break;
		case HISTORY:
			table = "history";
			break;
		case HISTORY_TRACKS:
			table = "historyTracks";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase sqlDB = crossMediaDb.getWritableDatabase();
		// All rows share one transaction. If any insert throws, endTransaction runs without
		// setTransactionSuccessful, so every row rolls back and no notification is sent.
		sqlDB.beginTransaction();
		try {
			if (uriType == COLLECTION) {
				for (ContentValues cv : values) {

					// A collection row that conflicts returns -1 and is updated by its track_id
					// instead, refreshing the stored fields. Each value set must carry track_id
					// because the returned Long is unboxed, and the key is removed from the
					// caller's object before the update.
					long ret = sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
					if (ret <= 0) {
						long trackId = cv.getAsLong("track_id");
						cv.remove("track_id");
						sqlDB.update(table,
								cv, "track_id" + " = ? ", new String[] { trackId + "" });
					}
				}
			} else if (uriType == HISTORY_TRACKS) {
				String historyId = uri.getPathSegments().get(1);
				for (ContentValues cv : values) {
					// history_id is written into each caller-supplied ContentValues.
					// CONFLICT_REPLACE then replaces any existing row that clashes with the new
					// one.
					cv.put("history_id", historyId);
					sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} else {
				for (ContentValues cv : values)
					sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			sqlDB.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			// Reports values.length, the number of value sets processed, so replaced or updated
			// rows are counted as well as new ones.
			numInserted = values.length;
		} finally {
			sqlDB.endTransaction();
		}

		return numInserted;
	}

} // end class CrossContentProvider
