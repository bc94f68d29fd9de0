/*
 * Robolectric tests of the collection screen: each opens it over three WAV tracks written to the
 * public music folder with INFO tags, registered in the media store and imported into the app's
 * collection. The tests then drive its tabs, lists, search, sort popup, playlist editing and
 * controller commands, and check the rows shown, the action bar title, the activity result and the
 * playlist members in the content provider. open writes the files and builds the activity, list
 * finds the RecyclerView of whichever fragment or pager tab is showing, and waitForRows idles the
 * main looper and polls until that list lays out the expected row count. Tests that start the
 * music service keep its controller in a field so the @After method can destroy it.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evlevan.common.djmix.api.DjMixCollectionCommand.ListenableParam.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collection over the music folder's three tracks (see open) */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /**
     * The Robolectric application, used for the files, the preferences and every content resolver
     * query here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need the music service running; otherwise it stays null, which
     * stopService checks.
     */
    private ServiceController<MusicService> service;

    /** A WAV file of the music folder with its INFO tags */
    private void track(String name, int ms, String... tags) throws Exception {
        // mkdirs creates the music folder if it is missing, so the rename below has a target
        // directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        file.getParentFile().mkdirs();
        // writeWav builds a WAV of ms milliseconds; renaming moves it under the given name into
        // the music folder.
        MixSessionTest.writeWav(context, name, ms).renameTo(file);
        String info = "INFO";
        // RIFF INFO subchunk ids, filled in order as title, artist, album and genre, so tags may
        // hold up to four values.
        String[] ids = {"INAM", "IART", "IPRD", "IGNR"};
        for (int i = 0; i < tags.length; i++) {
            // Each value is stored NUL-terminated and padded to an even length: "One" (3) gives
            // (3+2)&~1 = 4 bytes, "House" (5) gives 6, and "Techno" (6) gives 8 with two NULs.
            int size = (tags[i].length() + 2) & ~1;
            // The size is a 4-byte little-endian field with only its low byte set, so each padded
            // size must stay below 256; writeBytes later keeps only the low byte of each char.
            info += ids[i] + (char) size + "\0\0\0" + (tags[i] + "\0\0").substring(0, size);
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // The LIST chunk is appended at the end of the file, after the audio data.
        out.seek(out.length());
        // The chunk size uses the same one-byte encoding, so info, holding "INFO" and every
        // subchunk, must stay below 256 characters.
        out.writeBytes("LIST" + (char) info.length() + "\0\0\0" + info);
        out.close();
    }

    /**
     * Opens the collection as if it were called for the given deck through the PlayerIdx extra.
     */
    private CollectionActivity open(int deck) throws Exception {
        return open(new Intent().putExtra("PlayerIdx", deck));
    }

    /**
     * Every call writes the same three tracks: One by Ann (First, House, 3 s), Two by Bob (Second,
     * Techno, 2 s) and Three by Bob (Third, Techno, 1 s). That gives two artists, three albums and
     * two genres.
     */
    private CollectionActivity open(Intent intent) throws Exception {
        track("one.wav", 3000, "One", "Ann", "First", "House");
        track("two.wav", 2000, "Two", "Bob", "Second", "Techno");
        track("three.wav", 1000, "Three", "Bob", "Third", "Techno");
        AppDriver.registerMediaStore();
        // In the collection before the lists' first queries, which the opening's own import may
        // otherwise change between a query and its observer (see theOpeningImportsTheMediaStore)
        CollectionUtils.updateCollectionFromMediaStore(context);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // Returns only once the songs list shows all three tracks.
        waitForRows(activity, 3);
        return activity;
    }

    /** The list that is shown */
    private static RecyclerView list(CollectionActivity activity) {
        // The container holds either a single list fragment or the tabbed library; for the
        // library, the current tab's fragment is taken from the pager's adapter.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager tabs = pager(activity);
        if (shown instanceof LocalLibraryPagerFragment)
            shown = (Fragment) tabs.getAdapter().instantiateItem(tabs, tabs.getCurrentItem());
        // Every shown screen is cast to RecyclerViewFragment, so any other fragment throws
        // ClassCastException.
        return ((RecyclerViewFragment) shown).getRecyclerView();
    }

    private static void waitForRows(final CollectionActivity activity, final int rows) throws Exception {
        // Idling first runs the work already posted to the main looper. waitFor then polls until
        // the laid-out child count, not the adapter's item count, equals rows.
        shadowOf(Looper.getMainLooper()).idle();
        MixSessionTest.waitFor(() -> list(activity).getChildCount() == rows);
    }

    private static void tap(CollectionActivity activity, int row, int rowsThen) throws Exception {
        // Clicks a laid-out row, then waits for the screen it opens, or the list it changes, to
        // show rowsThen rows.
        list(activity).getChildAt(row).performClick();
        waitForRows(activity, rowsThen);
    }

    private static String title(RecyclerView list, int row) {
        // Reads the row's songTitleTextView, so it works only on song rows.
        return ((TextView) list.getChildAt(row).findViewById(R.id.songTitleTextView)).getText().toString();
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.local_library_pager);
    }

    private static void touch(View view, float x, float y, int... actions) {
        // Sends the actions in order at one point, with zero down and event times.
        for (int action : actions)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private String[] playlist(Uri members) {
        // Member titles ordered by play_order; each goes to the array slot of its cursor position,
        // so index 0 plays first.
        Cursor c = context.getContentResolver().query(members, new String[]{"title"}, null, null, "play_order");
        String[] titles = new String[c.getCount()];
        while (c.moveToNext())
            titles[c.getPosition()] = c.getString(0);
        c.close();
        return titles;
    }

    /** A new playlist "Set", whose "Add songs" screen is opened from the Playlists tab; its members URI */
    private Uri addSongs(CollectionActivity activity) throws Exception {
        ContentValues set = new ContentValues();
        set.put("name", "Set");
        // The insert returns the new playlist's URI; its id gives the members URI that playlist()
        // reads and the tests insert into.
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external",
                ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, set)));
        // Tab 4 is the Playlists tab; the wait for one row expects Set to be the only playlist,
        // and its click opens a dialog where item 1 opens "Add songs".
        pager(activity).setCurrentItem(4, false);
        waitForRows(activity, 1);
        list(activity).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Idles so the Add songs screen is in place before the caller waits on its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return members;
    }

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    /**
     * Songs are listed by title as One, Three, Two, so row 2 is Two; its result loads it on deck A
     * with its 2000 ms duration.
     */
    @Test
    public void aSongPickedInDeckAsCollectionLoadsOnDeckA() throws Exception {
        service = AppDriver.startService();
        CrossDJActivity main = AppDriver.launch().get();
        View deckA = main.getSupportFragmentManager().findFragmentByTag("deck0").getView();
        deckA.findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CollectionActivity activity = open(request.intent);
        list(activity).getChildAt(2).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // receiveResult hands the collection's result intent back to the main activity for this
        // request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        final TextView title = (TextView) deckA.findViewById(R.id.songTitle);
        // The duration is read only after the title has changed and deck 0's analysis has
        // finished.
        MixSessionTest.waitFor(() -> title.getText().toString().equals("Two")
                && MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(0));
        assertEquals(2000, MixSession.getDjMixInstance().player().getTrackDuration(0));
    }

    /**
     * Searching "bob" leaves Bob's two songs, with Three before Two by title.
     */
    @Test
    public void theSongsAreSearchedAndSortedByThePopup() throws Exception {
        CollectionActivity activity = open(1);
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("bob", true);
        waitForRows(activity, 2);
        assertEquals("Three", title(list(activity), 0));

        // The sort item opens a dialog with the sortChoice list; choice 4 is picked twice, after
        // which Two leads the list.
        menu.findItem(R.id.sort_item).getActionView().performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortChoice);
        shadowOf(choices).performItemClick(4);
        shadowOf(choices).performItemClick(4);
        MixSessionTest.waitFor(() -> title(list(activity), 0).equals("Two"));
    }

    /**
     * The artists tab (tab 1) lists Ann and Bob; Bob (row 1) has the albums Second and Third, and
     * Third (row 1) has one song, Three.
     */
    @Test
    public void anArtistsAlbumsSongsBackUpAndTheBrowseStateRestored() throws Exception {
        CollectionActivity activity = open(0);
        pager(activity).setCurrentItem(1, false);
        waitForRows(activity, 2);
        tap(activity, 1, 2);
        assertEquals("Bob", activity.getSupportActionBar().getTitle());
        tap(activity, 1, 1);
        assertEquals("Three", title(list(activity), 0));

        // Each back press pops one level: Bob's albums again, then the artists tab, then the
        // activity finishes cancelled.
        activity.onBackPressed();
        waitForRows(activity, 2);
        assertEquals("Bob", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        waitForRows(activity, 2);
        assertEquals(1, pager(activity).getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The cancelled result still carries the browse state in its extras; passed to a new
        // collection, they restore the artists tab.
        Intent again = new Intent().putExtra("PlayerIdx", 1).putExtras(shadowOf(activity).getResultIntent());
        CollectionActivity reopened = Robolectric.buildActivity(CollectionActivity.class, again).setup().get();
        waitForRows(reopened, 2);
        assertEquals(1, pager(reopened).getCurrentItem());
        // Drawer item 5 finishes the reopened collection.
        shadowOf((ListView) reopened.findViewById(R.id.navigation_drawer)).performItemClick(5);
        assertTrue(reopened.isFinishing());
    }

    /**
     * The genres tab (tab 3) lists House and Techno; Techno (row 1) shows its two songs, and the
     * result left by drawer item 5 reopens that list under the Techno title.
     */
    @Test
    public void aGenresSongsClosedAndReopenedKeepTheirTitle() throws Exception {
        CollectionActivity activity = open(0);
        pager(activity).setCurrentItem(3, false);
        waitForRows(activity, 2);
        tap(activity, 1, 2);
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(5);
        Intent again = new Intent().putExtra("PlayerIdx", 0).putExtras(shadowOf(activity).getResultIntent());
        CollectionActivity reopened = Robolectric.buildActivity(CollectionActivity.class, again).setup().get();
        waitForRows(reopened, 2);
        assertEquals("Techno", reopened.getSupportActionBar().getTitle());
    }

    @Test
    public void aGenresSongsWhoseAutomixListComesFromTheCollectionWhenSortedByBpm() throws Exception {
        // The songs sort column is saved as 3 before opening. Clicking a Techno song then sets up
        // AutomixController over the collection table with the genre's two tracks, and its
        // selection and sort order return those two rows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("songs_sort_column_index", 3).commit();
        CollectionActivity activity = open(0);
        pager(activity).setCurrentItem(3, false);
        waitForRows(activity, 2);
        tap(activity, 1, 2);

        list(activity).getChildAt(1).performClick();
        AutomixController automix = AutomixController.getInstance();
        assertEquals(CrossMediaStore.Collection.CONTENT_URI, automix.mContentUri);
        assertEquals(2, automix.mTrackCount);
        Cursor genre = context.getContentResolver().query(automix.mContentUri, null, automix.mSelection, null, automix.mSortOrder);
        assertEquals(2, genre.getCount());
        genre.close();
    }

    @Test
    public void songsAreAddedToAPlaylistThenDraggedAndSwipedAway() throws Exception {
        CollectionActivity activity = open(0);
        Uri members = addSongs(activity);
        // The Add songs screen offers all three songs; clicking each one adds it to Set.
        waitForRows(activity, 3);
        for (int row = 0; row < 3; row++)
            list(activity).getChildAt(row).performClick();
        // Back returns to the Playlists tab; the members' order is not fixed here, so only their
        // set of titles is compared.
        activity.onBackPressed();
        String[] before = playlist(members);
        assertEquals("[One, Three, Two]", new java.util.TreeSet<String>(Arrays.asList(before)).toString());

        waitForRows(activity, 1);
        list(activity).getChildAt(0).performClick();
        // Dialog item 0 opens the editor for Set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(activity, 3);
        assertEquals("Edit Set", activity.getSupportActionBar().getTitle());
        RecyclerView rows = list(activity);
        View handle = rows.getChildAt(0).findViewById(R.id.moveItemImageButton);
        // Dragging row 0's handle down to row 2's top moves the first member to last: [a, b, c]
        // becomes [b, c, a] in play_order.
        touch(rows, handle.getLeft() + 1, handle.getTop() + 1, MotionEvent.ACTION_DOWN);
        touch(rows, handle.getLeft() + 1, rows.getChildAt(2).getTop() + 1, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertArrayEquals(new String[]{before[1], before[2], before[0]}, playlist(members));

        // The list shows the new order, and its animations are over
        MixSessionTest.waitFor(() -> title(rows, 0).equals(before[1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float y = rows.getChildAt(1).getTop() + 1;
        // A 300-pixel swipe to the right on row 1, which now holds before[2], removes that member
        // and leaves [before[1], before[0]].
        touch(rows, 10, y, MotionEvent.ACTION_DOWN);
        touch(rows, 310, y, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new String[]{before[1], before[0]}, playlist(members));
        waitForRows(activity, 2);

        // A song added then takes the swiped row's view, back in place
        ContentValues again = new ContentValues();
        // Adding a member back grows the list to three rows again, and none of them keeps the
        // horizontal offset left by the swipe.
        again.put("audio_id", 1);
        context.getContentResolver().insert(members, again);
        waitForRows(activity, 3);
        for (int row = 0; row < 3; row++)
            assertEquals(0, rows.getChildAt(row).getTranslationX(), 0);
    }

    @Test
    public void theOpeningImportsTheMediaStore() throws Exception {
        track("one.wav", 1000, "One");
        AppDriver.registerMediaStore();
        Robolectric.buildActivity(CollectionActivity.class, new Intent().putExtra("PlayerIdx", 0)).setup();
        MixSessionTest.waitFor(() -> AppDriver.rows(CrossMediaStore.Collection.CONTENT_URI, null) == 1);
    }

    @Test
    public void aScannedFileIsNotOfferedToAPlaylist() throws Exception {
        CollectionActivity activity = open(0);
        // Runnable::run makes ScanFoldersTask run on the calling thread over the folder holding
        // four.wav, yet the Add songs list still holds only the three tracks.
        new ScanFoldersTask(activity).executeOnExecutor(Runnable::run, MixSessionTest.writeWav(context, "four.wav", 1000).getParentFile());
        addSongs(activity);
        MixSessionTest.waitFor(() -> list(activity).getChildCount() > 0);
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void controllerCommandsChangeTabBrowseAndLoadInADeck() throws Exception {
        service = AppDriver.startService();
        CollectionActivity activity = open(0);
        DjMixCollectionCommand controller = MixSession.getDjMixInstance().collectionCommand();
        // Tab changes wrap around: -1 from the first tab gives tab 4, and +1 from tab 4 gives tab
        // 0.
        controller.send(CHANGE_TAB, -1);
        assertEquals(4, pager(activity).getCurrentItem());
        controller.send(CHANGE_TAB, 1);
        assertEquals(0, pager(activity).getCurrentItem());

        // Two browse steps move the selection onto Three; LOAD_IN_DECK's argument becomes the
        // result's playerIdx.
        controller.send(BROWSE, 1);
        controller.send(BROWSE, 1);
        shadowOf(Looper.getMainLooper()).idle();
        controller.send(LOAD_IN_DECK, 1);
        MediaInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        assertEquals("Three", picked.title);
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("playerIdx", -1));
    }

    @Test
    public void loadInDeckBFromDeckAsCollectionLoadsOnDeckB() throws Exception {
        service = AppDriver.startService();
        CrossDJActivity main = AppDriver.launch().get();
        main.getSupportFragmentManager().findFragmentByTag("deck0").getView().findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CollectionActivity activity = open(request.intent);
        MixSession.getDjMixInstance().collectionCommand().send(BROWSE, 1);
        shadowOf(Looper.getMainLooper()).idle();
        MixSession.getDjMixInstance().collectionCommand().send(LOAD_IN_DECK, 1);
        MediaInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());

        TextView titleB = (TextView) main.getSupportFragmentManager().findFragmentByTag("deck1").getView().findViewById(R.id.songTitle);
        MixSessionTest.waitFor(() -> titleB.getText().toString().equals(picked.title) && MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(1));
        assertTrue(MixSession.getDjMixInstance().mediaLoader().isEmpty(0));
    }

    /** The media store, running a step once an artist's albums query has its cursor */
    public static class SteppedMediaProvider extends MediaProvider {
        /**
         * Run synchronously inside query, so it executes in the middle of the lookup that issued
         * that query; it must be set before any artist path is queried.
         */
        static Runnable afterAlbumsQuery;
        /**
         * Every cursor returned for an artist path, in query order, so the test can check
         * afterwards whether it was closed.
         */
        static final List<Cursor> albums = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The real media store answers first; only paths containing /artists/ are recorded and
            // trigger the step.
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (uri.getPath().contains("/artists/")) {
                albums.add(c);
                afterAlbumsQuery.run();
            }
            return c;
        }
    }

    @Test
    public void anArtistRowReboundWhileItsAlbumsQueryRunsClosesThatQuerysCursor() throws Exception {
        CollectionActivity activity = open(0);
        pager(activity).setCurrentItem(1, false);
        waitForRows(activity, 2);
        RecyclerView.ViewHolder row = list(activity).getChildViewHolder(list(activity).getChildAt(0));
        // The row is bound again while its lookup's query runs
        SteppedMediaProvider.afterAlbumsQuery = () -> list(activity).getAdapter().bindViewHolder(row, 0);
        // Registers the stepped provider under the media store authority, so the lookups' queries
        // go through it.
        Robolectric.setupContentProvider(SteppedMediaProvider.class, MediaStore.AUTHORITY);
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Async tasks are queued in lookups instead of run, so the first lookup runs exactly when
        // the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        list(activity).getAdapter().bindViewHolder(row, 0);
        // Running the first lookup issues its query, which rebinds the row and queues a second
        // lookup.
        lookups.get(0).run();
        assertTrue(SteppedMediaProvider.albums.get(0).isClosed());
    }
}
