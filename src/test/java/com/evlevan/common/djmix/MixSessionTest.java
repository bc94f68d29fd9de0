/*
 * Runs the mix session under Robolectric with a recording initializer. The tests check its life
 * cycle and mode rules, the loading of generated WAV files into decks, the automix hand-over
 * between decks, the cancelling of queued loads, and listener registration during a position
 * update. Each test creates the session through create(), and tearDown destroys it, so no test
 * sees another test's session. The static helpers writeWav, media and waitFor are also used by
 * other tests. waitFor drives the main looper while the loader works on its own thread.
 */
package com.evlevan.common.djmix;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossMediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Hook names in the order the initializer was called; the first test checks this order.
     */
    private final List<String> calls = new ArrayList<String>();

    private final DjMixSession.DjMixInitializer initializer = new DjMixSession.DjMixInitializer() {
        public void doInitialisation() { calls.add("doInitialisation"); }
        public String[][] getRemoteMediaConfiguration() { return new String[0][]; }
        public String getUniqueAppId() { return "test"; }
        public String getMode() { return null; }
        // The class hook also sets the sample directories before any instance exists.
        public void initMixSessionClass() { calls.add("class"); MixSession.setSampleDirs(new String[]{"Samples"}); }
        public void initMixSessionInstance() {
            // Records whether the player already exists when the instance hook runs, as
            // instance:true or instance:false.
            calls.add("instance:" + (MixSession.getDjMixInstance().player() != null));
        }
        public void exitMixSessionInstance() { calls.add("exit"); }
    };

    @After
    public void tearDown() {
        // Skipped when the test has already destroyed the session itself.
        if (MixSession.getInstance() != null)
            MixSession.destroy();
    }

    /** Writes a mono 16-bit 8 kHz WAV file with a full-scale first half and a silent second half */
    public static File writeWav(Context context, String name, int durationMs) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // 8 samples per ms at 8 kHz: 2000 ms give 16000 samples and 32000 data bytes.
        int samples = durationMs * 8;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian while WAV fields are little-endian, hence every
        // reverseBytes. The RIFF size counts the 36 header bytes after it plus the data: 32036 for
        // 2000 ms.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format tag 1 (PCM), then 1 channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate is 8000 samples/s times 2 bytes, and the block align that follows is 2 bytes
        // per mono 16-bit frame.
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++)
            out.writeShort(Short.reverseBytes(i < samples / 2 ? Short.MAX_VALUE : 0));
        out.close();
        return file;
    }

    public static MediaInfo media(File file, String id) {
        MediaInfo media = new MediaInfo();
        media.filePath = file.getPath();
        media.mvUniqueId = id;
        media.title = id;
        return media;
    }

    /** Runs the main looper until the condition holds, the loader working on its own thread */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds of 10 ms, about 15 s; after that, the final assert fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            // Each round runs the pending main-looper work, so callbacks the loader posts there
            // can arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void create(MixSession.Mode... modes) {
        MixSession.create(context, modes, initializer);
    }

    static class Listener implements MixMediaLoader.Listener {
        final List<String> events = new ArrayList<String>();
        /**
         * volatile because a callback writes it and the polling condition reads it, possibly on
         * different threads.
         */
        volatile boolean loaded;

        public void onMediaLoading(int deck, MediaInfo media) {
            events.add("loading " + deck + " " + media.title);
        }

        public void onMediaLoaded(int deck, MediaInfo media, boolean success) {
            // Only loads with a media object are recorded, and loaded is the flag the tests poll.
            if (media != null) {
                events.add("loaded " + deck + " " + media.title + " " + success);
                loaded = true;
            }
        }
    }

    /** What the deck's widgets register: position, play state and peaks */
    public static class DeckView {
        /**
         * Starts at -1, so a callback that never came is told apart from a real value of 0.
         */
        double position = -1;
        int playState = -1;
        int peaksChanged;

        /**
         * These method names must keep matching the strings passed to registerListener in the load
         * test.
         */
        public void positionListener(double ms) { position = ms; }
        public void playStateListener(int state) { playState = state; }
        public void peakChangedListener(int unused) { peaksChanged++; }
    }

    @Test
    public void createInManualModeRunsTheHooksAroundTheModules() {
        create(MixSession.Mode.MANUAL);

        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        assertSame(DjMixSession.instance, MixSession.getInstance());
        assertNull(MixSession.getAPInstance());
        // The hook order is the class hook, then the general one, then the instance hook, which
        // already sees the player.
        assertEquals(Arrays.asList("class", "doInitialisation", "instance:true"), calls);
        assertFalse(MixSession.getInstance().autoMixEngine().isAutomixStarted());
        assertTrue(MediaQueue.currentMedia instanceof CurrentMedia);

        MixSession.destroy();
        assertNull(MixSession.getInstance());
        assertTrue(calls.contains("exit"));
    }

    @Test
    public void modeRules() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("mixsession_mode", MixSession.Mode.NORMAL.ordinal()).commit();
        create(MixSession.Mode.MANUAL);

        // A stored mode that is not allowed falls back to the first allowed one
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        // Both a mode outside the allowed list and the mode already current return false.
        assertFalse(MixSession.setCurrentMode(MixSession.Mode.AUTOMIX, context));
        assertFalse(MixSession.setCurrentMode(MixSession.Mode.MANUAL, context));
        // The fallback mode has been written back to the preference.
        assertEquals(MixSession.Mode.MANUAL.ordinal(),
                PreferenceManager.getDefaultSharedPreferences(context).getInt("mixsession_mode", -1));

        // The stored mode comes back when it is allowed, whatever its place among the allowed ones
        MixSession.destroy();
        create(MixSession.Mode.AUTOMIX, MixSession.Mode.MANUAL);
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
    }

    @Test
    public void loadedWavReachesTheLoaderListenersAndTheDeckCallbacks() throws Exception {
        create(MixSession.Mode.MANUAL);
        MixSession session = MixSession.getInstance();
        final Listener listener = new Listener();
        session.mediaLoader().registerListener(listener, false);
        DeckView deck = new DeckView();
        // Position, play state and peak changes of deck 0 go to the DeckView methods named here.
        session.player().registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListener", deck);
        session.player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", deck);
        session.player().registerListener(0, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", deck);
        final boolean[] delegateResult = new boolean[1];

        // The BPM stored in the collection reaches the engine once the track is analysed
        ContentValues row = new ContentValues();
        row.put("track_id", 1);
        row.put("bpm", 120.0);
        // The collection row keys the BPM by track_id 1, the same as the unique id "1" of the
        // media below.
        context.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
        MediaInfo track = media(writeWav(context, "a.wav", 2000), "1");
        session.mediaLoader().loadMedia(track, 0, new MixMediaLoader.LoadingDelegate() {
            public void onPostExecuteOnUIThread(boolean loaded) { delegateResult[0] = loaded; }
        }, true);
        waitFor(() -> listener.loaded);

        assertEquals(Arrays.asList("loading 0 1", "loaded 0 1 true"), listener.events);
        assertTrue(delegateResult[0]);
        assertSame(track, session.mediaLoader().getMedia(0));
        assertTrue(session.mediaLoader().isAnalysisDone(0));
        byte[] peaks = session.player().getPlayerPeakArray(0, 0);
        // 2000 ms over 400 peaks: one peak per 5 ms of track.
        assertEquals(2000, peaks.length * 5);
        assertEquals(127, peaks[0]);
        assertEquals(0, peaks[peaks.length - 1]);
        // The peak listener fires once for the whole load.
        assertEquals(1, deck.peaksChanged);
        assertEquals(120f, session.player().getPlayerBpm(0), 0);

        session.player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        // Play state is 1 while playing and 0 after the stop below.
        assertEquals(1, deck.playState);
        assertTrue(MixSession.isAnythingPlaying());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Virtual time has moved 500 ms, and the position may be off by 60 ms either way.
        assertEquals(500, deck.position, 60);
        // The deck stops at the end of the track
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(0, deck.playState);
        // 2500 ms have passed, but the position stops at the 2000 ms track length.
        assertEquals(2000, deck.position, 60);
    }

    @Test
    public void loaderErrorsLeaveTheDeckEmpty() throws Exception {
        create(MixSession.Mode.MANUAL);
        MixSession session = MixSession.getInstance();
        final Listener listener = new Listener();
        session.mediaLoader().registerListener(listener, false);

        session.mediaLoader().loadMedia(media(new File(context.getCacheDir(), "missing.wav"), "2"), 0, null, true);
        waitFor(() -> listener.loaded);
        // Each load adds a loading event, then a loaded event, so the results sit at indexes 1, 3
        // and 5.
        assertEquals("loaded 0 2 false", listener.events.get(1));
        // A failed load leaves deck 0 with a duration of 0.
        assertEquals(0, session.player().getTrackDuration(0));

        listener.loaded = false;
        // notes.txt is never written, so this is also a missing file, this time on deck 1.
        session.mediaLoader().loadMedia(media(new File(context.getCacheDir(), "notes.txt"), "3"), 1, null, true);
        waitFor(() -> listener.loaded);
        assertEquals("loaded 1 3 false", listener.events.get(3));

        // A deck track needs its unique id
        listener.loaded = false;
        session.mediaLoader().loadMedia(media(writeWav(context, "b.wav", 100), ""), 1, null, true);
        waitFor(() -> listener.loaded);
        // The empty title leaves two spaces between the deck and the result.
        assertEquals("loaded 1  false", listener.events.get(5));
    }

    @Test
    public void autoMixEngineAndCurrentMediaFollowTheQueue() throws Exception {
        create(MixSession.Mode.AUTOMIX, MixSession.Mode.MANUAL);
        final MixSession session = MixSession.getInstance();
        final MediaInfo first = media(writeWav(context, "q1.wav", 1000), "10");
        final MediaInfo second = media(writeWav(context, "q2.wav", 1000), "11");

        MediaQueue.getInstance().add(Arrays.asList(first, second));
        // The queue's first track goes on the current deck, the second on the other one
        final int current = MediaQueue.currentMedia.getCurrentDeck(), next = MediaQueue.currentMedia.getNextDeck();
        // Waits until both decks are filled and the loader is idle before checking the current
        // media.
        waitFor(() -> session.mediaLoader().getMedia(next) != null && !session.mediaLoader().isBusy());
        waitFor(() -> MediaQueue.currentMedia.getCurrentMedia() == first);
        assertSame(second, session.mediaLoader().getMedia(next));
        assertEquals(0, first.tmpQueueIndex);

        MixSession.handlePlayPauseRequest();
        assertTrue(session.autoMixEngine().isAutomixStarted());
        assertEquals(IMixPlayer.PlayerState.PLAY, session.player().getPlayerState(current));

        // At the end of the first track the other deck takes over
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        waitFor(() -> MediaQueue.currentMedia.getCurrentDeck() == next);
        assertEquals(IMixPlayer.PlayerState.PLAY, session.player().getPlayerState(next));
        assertSame(second, MediaQueue.currentMedia.getCurrentMedia());

        // Pausing also stops automix and leaves the new current deck paused.
        MixSession.handlePauseRequest();
        assertFalse(session.autoMixEngine().isAutomixStarted());
        assertEquals(IMixPlayer.PlayerState.PAUSE, session.player().getPlayerState(next));
    }

    @Test
    public void aNewerLoadCancelsTheRunningOneWhoseDelegateHearsItOnTheUiThread() throws Exception {
        create(MixSession.Mode.MANUAL);
        MixSession session = MixSession.getInstance();
        // running opens when c1's loading thread starts; newerRequested holds that thread until c2
        // and c3 are requested.
        final CountDownLatch running = new CountDownLatch(1), newerRequested = new CountDownLatch(1);
        final List<String> heard = new ArrayList<String>();
        session.mediaLoader().loadMedia(media(writeWav(context, "c1.wav", 100), "c1"), 0, new MixMediaLoader.LoadingDelegate() {
            public void onPreExecuteOnLoadingThread() {
                running.countDown();
                try {
                    // Blocks the loading thread, so c1 stays running while the next loads are
                    // requested.
                    newerRequested.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            public void onCancelledOnUIThread(boolean loaded) {
                // Records which thread hears the cancel; the test expects the UI thread.
                heard.add("cancelled on " + (Looper.myLooper() == Looper.getMainLooper() ? "UI" : "loader"));
            }
        }, true);
        final MediaInfo newer = media(writeWav(context, "c3.wav", 100), "c3");
        // Waits until c1 is running, so c2 queues behind it instead of starting.
        running.await();
        // c2 still waits behind c1 when c3 replaces it
        session.mediaLoader().loadMedia(media(writeWav(context, "c2.wav", 100), "c2"), 0, new MixMediaLoader.LoadingDelegate() {
            public void onCancelledOnUIThread(boolean loaded) { heard.add("c2 cancelled"); }
        }, true);
        // c3 on the same deck cancels c1 and replaces the waiting c2.
        session.mediaLoader().loadMedia(newer, 0, null, true);
        // Releases c1's loading thread once both newer requests are in.
        newerRequested.countDown();

        // The wait ends once both cancels are heard and deck 0's slot holds c3's path.
        waitFor(() -> heard.size() == 2 && newer.filePath.equals(((com.evlevan.common.djmix.api.DjMixPlayer) session.player()).slot(0).path));
        assertEquals(Arrays.asList("cancelled on UI", "c2 cancelled"), heard);
        // Nothing is left waiting on deck 0 once c3 is loaded.
        assertEquals(0, session.mediaLoader().djMixDeck[0].numWaiting);
    }

    /** Blocks in the first position update it hears until the latch opens, for at most 300 ms */
    static class SlowListener implements CurrentMedia.Listener {
        final CountDownLatch inside, added;
        SlowListener(CountDownLatch inside, CountDownLatch added) { this.inside = inside; this.added = added; }
        public void onCurrentMediaChanged(MediaInfo media, int deck) { }
        public void onCurrentMediaIsPreparing(MediaInfo media, int deck) { }
        public void onCurrentMediaPlayStateChanged(boolean playing) { }
        public void onCurrentMediaPositionChanged(double ms) {
            // Only the first listener to hear an update blocks; after that the latch is at 0, and
            // the rest return at once.
            if (inside.getCount() == 0)
                return;
            inside.countDown();
            try {
                // The 300 ms cap ends the wait even if added never opens, for example if
                // registerListener itself waits for the update to finish.
                added.await(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void aScreenRegisteringDuringAPositionUpdateWaitsForIt() throws Exception {
        create(MixSession.Mode.MANUAL);
        final CurrentMedia current = MediaQueue.currentMedia;
        // Deck 0 becomes the current deck before the deck-A position update below.
        current.currentDeckChanged(0);
        final CountDownLatch inside = new CountDownLatch(1), added = new CountDownLatch(1);
        // Two listeners, so the update is still going through the list when the first one blocks.
        current.registerListener(new SlowListener(inside, added));
        current.registerListener(new SlowListener(inside, added));
        final Throwable[] thrown = new Throwable[1];
        Thread player = new Thread(() -> {
            try {
                // Runs the update on its own thread; anything it throws is kept for the assert at
                // the end.
                current.positionListenerA(1234);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        player.start();
        // Waits until the player thread is inside the first listener.
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        // Registers while the update is running; if this call waits for the update, the 300 ms cap
        // in SlowListener ends that wait.
        current.registerListener(new SlowListener(inside, added));
        // Opens the latch for the blocked listener once the registration has returned.
        added.countDown();
        player.join();
        // The update threw nothing, even though the listener list changed while it ran.
        assertNull(thrown[0]);
    }
}
