/*
 * Drives the folder explorer, the scanner and analysis, automix, the session history, mix
 * recording and My mixes through Robolectric, using the main activity and the collection activity
 * it starts for a result. Each test starts the music service, launches the main activity, then
 * builds a "set" folder under the app's files directory: three WAVs, a fourth in sub, an .mp3 and
 * a .txt that hold only text. Helpers click a deck's collection button and keep the started intent
 * in the shared request field. They build the collection activity from that intent and later hand
 * its result back to the main activity under the same request, so collection() or play() must run
 * before load(). Assertions read the player's slot paths and states, mostly after waiting on a
 * condition.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.ScanFoldersTask;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Folders (the app's files/set: a.wav, b.wav, c.wav, broken.mp3, notes.txt, sub/d.wav), analysis,
 * automix, the history of the DJ session, the recording of the mix and My mixes
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersAndMixesTest {

    private ServiceController<MusicService> service;
    private CrossDJActivity main;
    /**
     * Cast to DjMixPlayer because the tests read slot(deck).path to learn which file a deck holds.
     */
    private DjMixPlayer player;
    private File set;
    /**
     * The intent of the last request the main activity started for a result; load() answers it, so
     * collection() or play() must have set it, and each of those calls replaces it.
     */
    private Intent request;

    @Before
    public void startApp() throws Exception {
        service = AppDriver.startService();
        main = AppDriver.launch().get();
        player = (DjMixPlayer) MixSession.getDjMixInstance().player();
        set = new File(main.getFilesDir(), "set");
        new File(set, "sub").mkdirs();
        // Each WAV is written as t.wav and then moved, so one temporary name serves all four;
        // sub/d.wav goes into the folder made on the line above.
        for (String name : new String[]{"a", "b", "c", "sub/d"})
            MixSessionTest.writeWav(main, "t.wav", 1000).renameTo(new File(set, name + ".wav"));
        // An audio extension with no audio in it, next to notes.txt, which has no audio extension:
        // the listing test counts the first among the audio files and leaves the second out.
        new FileWriter(new File(set, "broken.mp3")).append("no audio").close();
        new FileWriter(new File(set, "notes.txt")).append("no audio").close();
    }

    @After
    public void stopService() {
        // The queue outlives the test
        MediaQueue.getInstance().clear();
        service.destroy();
    }

    /**
     * The two decks are the fragments tagged "deck0" and "deck1".
     */
    private View deck(int deck) {
        return main.getSupportFragmentManager().findFragmentByTag("deck" + deck).getView();
    }

    private static RecyclerView list(CollectionActivity activity) {
        // May be null before the fragment has a view, which is why waitForRows checks for null
        // first.
        return ((RecyclerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getRecyclerView();
    }

    /** The collection opened from the deck's collection button, on a drawer item */
    private CollectionActivity collection(int deck, int drawerItem) {
        deck(deck).findViewById(R.id.collectionBtn).performClick();
        // Kept in request so that load() later answers this same request from deck's button.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        // Drawer items as these tests use them: 1 opens the folder explorer at "/", 3 the session
        // history and 4 My mixes.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(drawerItem);
        return activity;
    }

    private static void waitForRows(CollectionActivity activity, int rows) throws Exception {
        // Runs the main looper's queued work first, so the list can lay out its rows before the
        // wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildCount counts laid-out row views, not adapter items, so rows means rows on
        // screen.
        MixSessionTest.waitFor(() -> list(activity) != null && list(activity).getChildCount() == rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForFolder(CollectionActivity activity, File folder) throws Exception {
        MixSessionTest.waitFor(() -> {
            TextView path = (TextView) activity.findViewById(R.id.current_path_text_view);
            // The path label can change before the new list is set, so the wait also needs an
            // adapter before it ends.
            return path != null && path.getText().toString().equals(folder.getPath()) && list(activity).getAdapter() != null;
        });
    }

    /** Taps the row of that name */
    private static void tap(CollectionActivity activity, String name) {
        RecyclerView list = list(activity);
        int row = 0;
        // Linear search by name over adapter positions; a row of that name must be in the adapter,
        // because the loop has no other stop.
        while (!((FileAdapter) list.getAdapter()).getFileDescAtAdapterPosition(row).getName().equals(name))
            row++;
        list.scrollToPosition(row);
        // The scroll only takes effect after the looper runs; findViewHolderForAdapterPosition
        // returns a holder only for a laid-out row.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The folder explorer for deck A, from the file system's root down to the folder */
    private CollectionActivity explore(File folder) throws Exception {
        CollectionActivity activity = collection(0, 1);
        // The explorer starts at the root, and each tap below goes one folder deeper.
        waitForFolder(activity, new File("/"));
        String path = "";
        // The folder must be absolute: for "/x/files/set" the leading slash is dropped, the names
        // x, files, set are tapped and the waits expect "/x", "/x/files" and "/x/files/set".
        for (String name : folder.getPath().substring(1).split("/")) {
            tap(activity, name);
            waitForFolder(activity, new File(path += "/" + name));
        }
        return activity;
    }

    /** The deck loads the track the collection hands back */
    private void load(int deck, Intent result, String path) throws Exception {
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        // Waits until the deck's slot holds the path, not until it plays.
        MixSessionTest.waitFor(() -> path.equals(player.slot(deck).path));
    }

    private void scan() {
        // With Runnable::run as the executor, the task's background work runs on the test thread,
        // so the scan is done when executeOnExecutor returns.
        new ScanFoldersTask(main).executeOnExecutor(Runnable::run, set);
    }

    @Test
    public void aFolderIsBrowsedLeftScannedAndAFileOfItPickedForTheDeck() throws Exception {
        CollectionActivity activity = explore(set);
        // broken.mp3 counts as an audio file here; notes.txt does not.
        assertEquals("1 subfolder, 4 audio files", activity.getSupportActionBar().getSubtitle());
        FileAdapter files = (FileAdapter) list(activity).getAdapter();
        String names = "";
        for (int row = 0; row < files.getItemCount(); row++)
            names += files.getFileDescAtAdapterPosition(row).getName() + " ";
        // Four files and the folder, with notes.txt missing from the list.
        assertEquals("a.wav b.wav broken.mp3 c.wav sub ", names);

        // The back button climbs to the parent folder; tapping "set" there must bring the same
        // folder back.
        activity.findViewById(R.id.FAB_back_btn).performClick();
        waitForFolder(activity, set.getParentFile());
        tap(activity, "set");
        waitForFolder(activity, set);
        shadowOf(activity).clickMenuItem(R.id.action_scan_folder);
        // A null selection counts every row in the collection table: the scan of set must yield
        // four tracks.
        MixSessionTest.waitFor(() -> AppDriver.rows(CrossMediaStore.Collection.CONTENT_URI, null) == 4);

        tap(activity, "b.wav");
        // Tapping a file sets the activity's result intent, which is then handed to deck A.
        load(0, shadowOf(activity).getResultIntent(), new File(set, "b.wav").getPath());
        assertEquals("b.wav", text(deck(0), R.id.songTitle));
    }

    @Test
    public void theListsTracksAreAnalysedAndWhatTheAnalyserFindsIsStored() throws Exception {
        scan();
        ContentValues gone = new ContentValues();
        gone.put("track_id", 7);
        gone.put("_data", new File(set, "gone.wav").getPath());
        // A row for a file that is not on disk, so that analysis has a track it cannot open.
        main.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, gone);
        ContentValues key = new ContentValues();
        key.put("harmonic_key", 3);
        // With a null where clause the update puts key 3 on all five rows, the four scanned and
        // the one just inserted, so the final count of 5 holds only if analysis changes no row.
        main.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, key, null, null);
        CollectionActivity activity = explore(set);
        shadowOf(activity).clickMenuItem(R.id.action_analysis);
        // The analysis screen is built from the intent the collection started for the menu item.
        AnalysisActivity analysis = Robolectric.buildActivity(AnalysisActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        MixSessionTest.waitFor(() -> text(analysis.getWindow().getDecorView(), R.id.analysis_text).equals("4 tracks analysed"));
        // The stand-in finds no BPM and no key, and the missing file's analysis fails: nothing is stored, the key stays
        assertEquals(5, AppDriver.rows(CrossMediaStore.Collection.CONTENT_URI, "bpm IS NULL AND harmonic_key = 3"));
    }

    @Test
    public void automixPlaysThePickedFilesListAcrossTheDecks() throws Exception {
        scan();
        CollectionActivity activity = explore(set);
        tap(activity, "a.wav");
        // Deck A must hold a list track before automix starts, since automix works out the next
        // tracks from it.
        load(0, shadowOf(activity).getResultIntent(), new File(set, "a.wav").getPath());

        View automix = main.findViewById(R.id.automix_btn);
        automix.performClick();
        // Automix plays deck A and loads the list's next track, b.wav, on deck B.
        assertPlaying(0, 1, "b.wav");
        assertTrue(automix.isSelected());
        // The tracks are 1000 long, so idling 1100 ms runs past the end of the one on deck A: deck
        // B takes over and deck A gets c.wav; the order runs a, b, c, sub/d.wav.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertPlaying(1, 0, "c.wav");
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertPlaying(0, 1, "sub/d.wav");

        // A track picked while automix plays: automix goes on from it
        activity = explore(set);
        tap(activity, "b.wav");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertPlaying(0, 1, "c.wav");

        automix.performClick();
        assertFalse(automix.isSelected());
        // Turning automix off leaves the deck paused rather than playing.
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(0));
    }

    /** The deck plays while the other one holds the list's next track */
    private void assertPlaying(int deck, int other, String next) throws Exception {
        // Both conditions must hold in the same check: the deck plays and the other deck's slot
        // holds the next file.
        MixSessionTest.waitFor(() -> player.getPlayerState(deck) == IMixPlayer.PlayerState.PLAY
                && new File(set, next).getPath().equals(player.slot(other).path));
    }

    /** A collection track, loaded and playing on the deck */
    private void play(int deck, String title) throws Exception {
        // A 3000 long WAV named after the title, with a collection row of the same length.
        File file = MixSessionTest.writeWav(main, title + ".wav", 3000);
        ContentValues row = new ContentValues();
        // The track id is deck + 10, so deck 0 gives 10 and deck 1 gives 11; the history test
        // picks 11 back as the second track.
        row.put("track_id", deck + 10);
        row.put("title", title);
        row.put("_data", file.getPath());
        row.put("duration", 3000);
        MediaInfo media = MixSessionTest.media(file, String.valueOf(deck + 10));
        // The MediaInfo takes the row id parsed from the URI the insert returns, which ties it to
        // the row above.
        media.Id = ContentUris.parseId(main.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row));
        media.durationMs = 3000;
        deck(deck).findViewById(R.id.collectionBtn).performClick();
        // The click only records the request; no collection activity is built, and load() answers
        // with a hand-made intent.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        load(deck, new Intent().putExtra("mediaInfoKey", media), file.getPath());
        // Only a down event is sent to the play button, with no up.
        deck(deck).findViewById(R.id.playBtn).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void twoPlayedTracksMakeAHistorySessionWhoseTracksArePicked() throws Exception {
        play(0, "One");
        play(1, "Two");

        CollectionActivity activity = collection(0, 3);
        // Two tracks played in one run make a single session row.
        waitForRows(activity, 1);
        // Invisible artwork marks a session with no recording; the recording test expects VISIBLE.
        assertEquals(View.INVISIBLE, list(activity).getChildAt(0).findViewById(R.id.artworkImageView).getVisibility());
        list(activity).getChildAt(0).performClick();
        // Opening the session lists its tracks in the order they were played.
        waitForRows(activity, 2);
        assertEquals("One", text(list(activity).getChildAt(0), R.id.songTitleTextView));
        assertEquals("Two", text(list(activity).getChildAt(1), R.id.songTitleTextView));

        list(activity).getChildAt(1).performClick();
        MediaInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        // Its id is "11" because play(1, "Two") gave it deck + 10.
        assertEquals("11", picked.mvUniqueId);
    }

    @Test
    public void aRecordedMixIsInMyMixesLinkedFromItsSessionAndLoadsOnADeck() throws Exception {
        play(0, "One");
        View record = main.findViewById(R.id.record_btn);
        record.performClick();
        assertTrue(record.isSelected());
        // Recording lasts 2000 ms of looper time, which the My mixes row shows as 0:02.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        record.performClick();
        assertFalse(record.isSelected());

        // The history is opened from deck B, so the mix later loads on deck B under deck B's
        // request.
        CollectionActivity activity = collection(1, 3);
        waitForRows(activity, 1);
        // After a recording the session row shows its artwork, the link to the mix.
        assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.artworkImageView).getVisibility());
        // Drawer item 4 switches the same activity to My mixes.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(4);
        waitForRows(activity, 1);
        View mix = list(activity).getChildAt(0);
        assertEquals("0:02", text(mix, R.id.songDurationTextView));
        String title = text(mix, R.id.songTitleTextView);
        // The recording's file is named after the row's title, in CrossDJRecords under the
        // external files directory.
        String path = new File(main.getExternalFilesDir(null), "CrossDJRecords/" + title + ".wav").getPath();

        mix.performClick();
        // Item 1 of the mix's dialog shares the mix; item 0, below, loads it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.evlevan.crossdj.ShareActivity", share.getComponent().getClassName());
        assertEquals(path, share.getBundleExtra("mix_infos").getString("mix_path"));
        mix.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        load(1, shadowOf(activity).getResultIntent(), path);
        assertEquals(title, text(deck(1), R.id.songTitle));

        // No recording in the audio mix mode that cannot record
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("audio_mix_mode", 2).commit();
        // In that mode the click no longer selects the record button.
        record.performClick();
        assertFalse(record.isSelected());
    }
}
