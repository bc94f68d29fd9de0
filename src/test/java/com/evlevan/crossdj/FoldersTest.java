package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.fragments.RecyclerViewFragment;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder explorer over the app's files/set: a.wav, b.wav, c.wav, broken.mp3, notes.txt, sub/d.wav */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    private ServiceController<MusicService> service;
    private CrossDJActivity main;
    private DjMixPlayer player;
    private File set;
    private Intent request;

    @Before
    public void startApp() throws Exception {
        service = AppDriver.startService();
        main = AppDriver.launch().get();
        player = (DjMixPlayer) MixSession.getDjMixInstance().player();
        set = new File(main.getFilesDir(), "set");
        new File(set, "sub").mkdirs();
        for (String name : new String[]{"a", "b", "c", "sub/d"})
            MixSessionTest.writeWav(main, "t.wav", 1000).renameTo(new File(set, name + ".wav"));
        new FileWriter(new File(set, "broken.mp3")).append("no audio").close();
        new FileWriter(new File(set, "notes.txt")).append("no audio").close();
    }

    @After
    public void stopService() {
        // The queue outlives the test
        MediaQueue.getInstance().clear();
        service.destroy();
    }

    private static RecyclerView list(CollectionActivity activity) {
        return ((RecyclerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getRecyclerView();
    }

    private static void waitForFolder(CollectionActivity activity, File folder) throws Exception {
        MixSessionTest.waitFor(() -> {
            TextView path = (TextView) activity.findViewById(R.id.current_path_text_view);
            return path != null && path.getText().toString().equals(folder.getPath()) && list(activity).getAdapter() != null;
        });
    }

    /** Taps the row of that name */
    private static void tap(CollectionActivity activity, String name) throws Exception {
        RecyclerView list = list(activity);
        int row = 0;
        while (!((FileAdapter) list.getAdapter()).getFileDescAtAdapterPosition(row).getName().equals(name))
            row++;
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The folder explorer for deck A, from the file system's root down to the folder */
    private CollectionActivity explore(File folder) throws Exception {
        main.getSupportFragmentManager().findFragmentByTag("deck0").getView().findViewById(R.id.collectionBtn).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(1);
        waitForFolder(activity, new File("/"));
        String path = "";
        for (String name : folder.getPath().substring(1).split("/")) {
            tap(activity, name);
            waitForFolder(activity, new File(path += "/" + name));
        }
        return activity;
    }

    private static Executor now() {
        return new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        };
    }

    private int collectionRows(String selection) {
        Cursor c = main.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, selection, null, null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    @Test
    public void aFolderIsBrowsedLeftScannedAndAFileOfItPickedForTheDeck() throws Exception {
        CollectionActivity activity = explore(set);
        assertEquals("1 subfolder, 4 audio files", activity.getSupportActionBar().getSubtitle());
        assertEquals("[a.wav, b.wav, broken.mp3, c.wav, sub]", titles(activity));

        activity.findViewById(R.id.FAB_back_btn).performClick();
        waitForFolder(activity, set.getParentFile());
        tap(activity, "set");
        waitForFolder(activity, set);
        shadowOf(activity).clickMenuItem(R.id.action_scan_folder);
        MixSessionTest.waitFor(() -> collectionRows(null) == 4);

        tap(activity, "b.wav");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        TextView title = (TextView) main.getSupportFragmentManager().findFragmentByTag("deck0").getView().findViewById(R.id.songTitle);
        MixSessionTest.waitFor(() -> new File(set, "b.wav").getPath().equals(player.slot(0).path));
        assertEquals("b.wav", title.getText().toString());
    }

    @Test
    public void theListsTracksAreAnalysedAndWhatTheAnalyserFindsIsStored() throws Exception {
        new ScanFoldersTask(main).executeOnExecutor(now(), set);
        ContentValues gone = new ContentValues();
        gone.put("track_id", 7);
        gone.put("_data", new File(set, "gone.wav").getPath());
        main.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, gone);
        CollectionActivity activity = explore(set);
        shadowOf(activity).clickMenuItem(R.id.action_analysis);
        AnalysisActivity analysis = Robolectric.buildActivity(AnalysisActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        TextView done = (TextView) analysis.findViewById(R.id.analysis_text);
        MixSessionTest.waitFor(() -> done.getText().toString().equals("4 tracks analysed"));
        // The stand-in finds no BPM: 0 is stored; the missing file's analysis fails, nothing is stored
        assertEquals(4, collectionRows("bpm = 0"));
        assertEquals(1, collectionRows("bpm IS NULL"));
    }

    @Test
    public void automixPlaysThePickedFilesListAcrossTheDecks() throws Exception {
        new ScanFoldersTask(main).executeOnExecutor(now(), set);
        CollectionActivity activity = explore(set);
        tap(activity, "a.wav");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        MixSessionTest.waitFor(() -> new File(set, "a.wav").getPath().equals(player.slot(0).path));

        View automix = main.findViewById(R.id.automix_btn);
        automix.performClick();
        assertPlaying(0, 1, "b.wav");
        assertTrue(automix.isSelected());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertPlaying(1, 0, "c.wav");
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertPlaying(0, 1, "sub/d.wav");

        automix.performClick();
        assertFalse(automix.isSelected());
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(0));
    }

    /** The deck plays while the other one holds the list's next track */
    private void assertPlaying(int deck, int other, String next) throws Exception {
        MixSessionTest.waitFor(() -> player.getPlayerState(deck) == IMixPlayer.PlayerState.PLAY
                && new File(set, next).getPath().equals(player.slot(other).path));
    }

    private static String titles(CollectionActivity activity) {
        FileAdapter adapter = (FileAdapter) list(activity).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int row = 0; row < adapter.getItemCount(); row++)
            names.append(row == 0 ? "[" : ", ").append(adapter.getFileDescAtAdapterPosition(row).getName());
        return names.append("]").toString();
    }
}
