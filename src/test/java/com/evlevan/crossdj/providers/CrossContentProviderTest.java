/*
 * Runs the app's content provider through a ContentResolver under Robolectric. Each test registers
 * the provider, inserts rows through a helper that stores every value as text, then checks what
 * queries, updates and deletes return. The tests cover duplicate track_id values in the
 * collection, lookups by track_code_id in the cloud table, and history track lists that join rows
 * of three tables in track_number order. A last test checks that an unknown path is refused.
 */
package com.evlevan.crossdj.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.AppDriver;
import com.evlevan.crossdj.CrossMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers a new provider under its authority so the resolver hands it this authority's
        // URIs; Robolectric resets its state between tests, so every test needs this first.
        Robolectric.setupContentProvider(CrossContentProvider.class, CrossContentProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * keysAndValues alternates a column name and its value, and each value is stored as its String
     * form (42 becomes "42"); an odd count throws at keysAndValues[i + 1].
     */
    private Uri insert(Uri uri, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        return resolver.insert(uri, values);
    }

    /**
     * parseId reads the URI's last segment as the id, so this needs an insert that returns a URI
     * ending in the new row's id.
     */
    private long insertedId(Uri uri, Object... keysAndValues) {
        return ContentUris.parseId(insert(uri, keysAndValues));
    }

    @Test
    public void collectionInsertIgnoresDuplicateTrackIdAndDeletesById() {
        Uri collection = CrossMediaStore.Collection.CONTENT_URI;
        long first = insertedId(collection, "track_id", 42, "title", "One");
        long second = insertedId(collection, "track_id", 43, "title", "Two");

        // A second row with track_id 42 is not stored: the insert hands back the bare collection
        // URI with no id, and only the first title "One" is found.
        assertEquals(collection, insert(collection, "track_id", 42, "title", "Duplicate"));
        Cursor c = resolver.query(collection, new String[] { "title" }, "track_id = ?", new String[] { "42" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("One", c.getString(0));
        c.close();

        // The id in the path alone picks the row: the deleted id then counts 0 rows while the
        // other id still counts 1.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(collection, first), null, null));
        assertEquals(0, AppDriver.rows(ContentUris.withAppendedId(collection, first), null));
        assertEquals(1, AppDriver.rows(ContentUris.withAppendedId(collection, second), null));
    }

    @Test
    public void collectionCloudIsLookedUpByTrackCodeId() {
        Uri cloud = CrossMediaStore.CollectionCloud.CONTENT_URI;
        // bpm and key go in as text ("120", "5"), so reading them with getDouble and getInt below
        // relies on that text converting to numbers.
        insert(cloud, "track_code_id", "sc-1", "bpm", 120, "key", 5);
        insert(cloud, "track_code_id", "sc-2", "bpm", 128, "key", 7);

        Cursor c = resolver.query(cloud, new String[] { "bpm", "key" }, "track_code_id =?", new String[] { "sc-2" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(128, c.getDouble(0), 0);
        assertEquals(7, c.getInt(1));
        // A second row would mean the selection also matched sc-1; only sc-2 may come back.
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void historyTracksQueryJoinsReferencedRowsInTrackOrder() {
        long trackId = insertedId(CrossMediaStore.Collection.CONTENT_URI, "track_id", 1, "title", "Local");
        long cloudId = insertedId(CrossMediaStore.CollectionCloud.CONTENT_URI, "track_code_id", "sc", "title", "Cloud");
        long mixId = insertedId(CrossMediaStore.MyMixes.CONTENT_URI, "title", "Mix");
        long historyId = insertedId(CrossMediaStore.History.CONTENT_URI, "name", "Friday");
        Uri history = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, historyId);

        // This insert names the referenced table in ref_table, while the two below name it in the
        // path instead (collectionCloud/tracks, myMixes/tracks), yet the joined query reports
        // ref_table for all three.
        Uri local = insert(Uri.withAppendedPath(history, "tracks"), "ref_id", trackId, "ref_table", "collection", "track_number", 3);
        assertEquals(1, resolver.query(local, new String[] { "track_number" }, null, null, null).getCount());
        insert(Uri.withAppendedPath(history, "collectionCloud/tracks"), "ref_id", cloudId, "track_number", 1);
        insert(Uri.withAppendedPath(history, "myMixes/tracks"), "ref_id", mixId, "track_number", 2);

        Cursor c = resolver.query(Uri.withAppendedPath(history, "tracks"), null, null, null, null);
        // Rows must come in track_number order 1, 2, 3 (Cloud, Mix, Local), not in insert order
        // (Local, Cloud, Mix).
        String[][] expected = { { "Cloud", "collectionCloud" }, { "Mix", "myMixes" }, { "Local", "collection" } };
        assertEquals(expected.length, c.getCount());
        for (String[] row : expected) {
            c.moveToNext();
            assertEquals(row[0], c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals(row[1], c.getString(c.getColumnIndexOrThrow("ref_table")));
        }
        c.moveToPosition(1);
        // Row 1 is the mix, which was inserted with no artist, so the joined rows give myMixes
        // entries the fixed artist "Personal mix".
        assertEquals("Personal mix", c.getString(c.getColumnIndexOrThrow("artist")));
        c.close();
        ContentValues number = new ContentValues();
        number.put("track_number", 4);
        // local is the URI returned by the first track insert, so update and delete each address
        // that one track row and must report exactly 1.
        assertEquals(1, resolver.update(local, number, null, null));
        assertEquals(1, resolver.delete(local, null, null));

        Cursor h = resolver.query(history, new String[] { "name", "record_id" }, null, null, null);
        assertTrue(h.moveToFirst());
        assertEquals("Friday", h.getString(0));
        // Deleting the track leaves its history row in place, and record_id, never set, reads as
        // null.
        assertTrue(h.isNull(1));
        h.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriThrows() {
        // A path the provider does not match must make query throw IllegalArgumentException rather
        // than return an empty cursor.
        resolver.query(Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/unknown"), null, null, null, null);
    }
}
