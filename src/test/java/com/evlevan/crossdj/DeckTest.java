/*
 * Robolectric tests of the main screen's decks. Before each test a music service and the main
 * activity are started, and the service is destroyed afterwards; the DjMixPlayer from the mix
 * session is read to check what the widgets did. Tracks are loaded with pick, which answers the
 * deck's collection request with a generated WAV the way the collection does, then waits until the
 * player slot holds the file and the deck shows a duration. The tests then touch the play, cue,
 * jog, pitch, sync and beat grid controls and compare the player state, position, pitch, downbeat
 * and stored BPM.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    private ServiceController<MusicService> service;
    private CrossDJActivity activity;
    /**
     * Cast from the session's player so the tests can read each deck's slot, with its path, pitch
     * and downbeat.
     */
    private DjMixPlayer player;

    @Before
    public void startApp() {
        service = AppDriver.startService();
        activity = AppDriver.launch().get();
        player = (DjMixPlayer) MixSession.getDjMixInstance().player();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private View deck(int deck) {
        // Each deck's fragment is tagged deck0 or deck1 by its index.
        return activity.getSupportFragmentManager().findFragmentByTag("deck" + deck).getView();
    }

    private String text(int deck, int id) {
        return ((TextView) deck(deck).findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Both times are the current uptime, so the events follow the clock as the looper is
        // idled.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Picks a track for a deck the way the collection hands it back */
    private MediaInfo pick(final int deck, String id, int durationMs) throws Exception {
        deck(deck).findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The collection button must start CollectionActivity for a result, carrying this deck's
        // index in PlayerIdx.
        assertEquals(CollectionActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(deck, request.intent.getIntExtra("PlayerIdx", -1));
        // The id serves both as the title shown on the deck and as the track id that storeBpm rows
        // match.
        final MediaInfo media = MixSessionTest.media(MixSessionTest.writeWav(activity, id + ".wav", durationMs), id);
        media.artist = "Artist " + id;
        media.durationMs = durationMs;
        // Answers the request as the collection does, with the MediaInfo under mediaInfoKey.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", media));
        // Loading counts as done once the slot's path is this file and the duration text has been
        // filled.
        MixSessionTest.waitFor(() -> media.filePath.equals(player.slot(deck).path) && text(deck, R.id.songDuration).length() > 0);
        return media;
    }

    private static void storeBpm(String trackId, double bpm) {
        // A collection row keyed by track_id; a track picked later with the same id gets this BPM.
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("bpm", bpm);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
    }

    @Test
    public void aPickedTrackLoadsAndPlaysOnTheDeck() throws Exception {
        pick(0, "1", 2000);

        // For a 2000 ms track the duration shows the time left, -0:02.0, and the waveform has 400
        // peaks.
        assertEquals("1", text(0, R.id.songTitle));
        assertEquals("Artist 1", text(0, R.id.songArtist));
        assertEquals("-0:02.0", text(0, R.id.songDuration));
        assertEquals(400, player.getPlayerPeakArray(0, 0).length);

        // Play reacts on the press alone, before any release.
        touch(deck(0).findViewById(R.id.playBtn), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(0));
        // After one second of looper time, 1 s is left (-0:01.0); clicking the duration switches
        // it to elapsed time, 0:01.0.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(deck(0).findViewById(R.id.playBtn).isSelected());
        assertEquals("-0:01.0", text(0, R.id.songDuration));
        deck(0).findViewById(R.id.songDuration).performClick();
        assertEquals("0:01.0", text(0, R.id.songDuration));
        // The notification text is the playing track's title.
        assertEquals("1", CrossDJActivity.notificationText);

        // Playing writes the track into the session's history
        Cursor tracks = activity.getContentResolver().query(
                CrossMediaStore.History.CONTENT_URI.buildUpon().appendPath("1").appendPath("tracks").build(),
                new String[]{"ref_id"}, null, null, null);
        assertEquals(1, tracks.getCount());
        tracks.close();
    }

    @Test
    public void aTouchOnAnEmptyDecksPlayButtonOpensTheCollection() {
        // Even without a track, the play button stays clickable, and a press then release on it
        // opens the collection for a result.
        View play = deck(0).findViewById(R.id.playBtn);
        assertTrue(play.isClickable());
        // Through the bottom bar, as a finger reaches the button: the release follows the press
        View bar = (View) play.getParent();
        touch(bar, MotionEvent.ACTION_DOWN, play.getLeft() + 1, play.getTop() + 1);
        touch(bar, MotionEvent.ACTION_UP, play.getLeft() + 1, play.getTop() + 1);
        assertEquals(CollectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cueSeekAndJog() throws Exception {
        pick(0, "2", 4000);
        // Its toggle shows the pitch fader
        deck(0).findViewById(R.id.toggle_pitch_btn).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        View cue = deck(0).findViewById(R.id.cueBtn);
        // The deck is paused at 1000 ms before cue is held.
        player.setPlayerParameter(0, IMixPlayer.Parameters.SEEK_TO, 1000);

        // Held while paused, cue sets its point here and previews; released, it goes back there
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The 500 ms preview moves the position from 1000 to at least 1500.
        assertTrue(player.getPosition(0) >= 1500);
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(0));
        assertEquals(1000, player.getPosition(0), 1);

        // A DPAD right on the search strip moves 200 ms forward, from 1000 to 1200.
        deck(0).findViewById(R.id.stripSearch).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1200, player.getPosition(0), 1);

        // A scratch on the disc moves the track
        View jog = deck(0).findViewById(R.id.jogWheel);
        float r = jog.getWidth() / 2f;
        // From the top of the disc (r, 0.1r) to its right edge (1.9r, r) is a quarter turn
        // clockwise, which must move the position by more than 100 ms.
        touch(jog, MotionEvent.ACTION_DOWN, r, r * 0.1f);
        touch(jog, MotionEvent.ACTION_MOVE, r * 1.9f, r);
        touch(jog, MotionEvent.ACTION_UP, r * 1.9f, r);
        assertTrue(Math.abs(player.getPosition(0) - 1200) > 100);

        // The pitch fader, then a double tap in the jog's centre resets the pitch
        View pitch = deck(0).findViewById(R.id.pitch_view);
        // A press a quarter of the way down the fader sets pitchValue to 0.25; the double tap
        // below brings it back to 0.5.
        touch(pitch, MotionEvent.ACTION_DOWN, 1, pitch.getHeight() * 0.25f);
        assertEquals(0.25, player.slot(0).pitchValue, 0.01);
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps at the centre, 150 ms apart, form the double tap.
        jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r, r, 0));
        jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r, r, 0));
        jog.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, r, r, 0));
        jog.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, r, r, 0));
        assertEquals(0.5, player.slot(0).pitchValue, 0);
    }

    @Test
    public void aPitchDragEndedByACancelStopsItsTimer() throws Exception {
        pick(0, "8", 1000);
        View jog = deck(0).findViewById(R.id.jogWheel);
        float r = jog.getWidth() / 2f;
        // From the inner circle upwards: pitch mode and its acceleration timer, then the parent takes the touch
        touch(jog, MotionEvent.ACTION_DOWN, r, r);
        touch(jog, MotionEvent.ACTION_MOVE, r, r * 0.1f);
        touch(jog, MotionEvent.ACTION_CANCEL, r, r * 0.1f);
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled,
        // so the throw shows the cancel stopped the acceleration timer.
        Field timer = AbstractJogWheel.class.getDeclaredField("accelerationTimer");
        timer.setAccessible(true);
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(jog)).schedule(new TimerTask() {
            public void run() { }
        }, 1000));
    }

    @Test
    public void playTouchedWhileCueIsHeldKeepsPlaying() throws Exception {
        pick(0, "7", 2000);
        View cue = deck(0).findViewById(R.id.cueBtn), play = deck(0).findViewById(R.id.playBtn);
        // Cue is held through the play press and release; after cue is let go the deck must still
        // play, with play selected.
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        touch(play, MotionEvent.ACTION_DOWN, 1, 1);
        touch(play, MotionEvent.ACTION_UP, 1, 1);
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(0));
        assertTrue(play.isSelected());
    }

    @Test
    public void setDownbeatPutsTheGridsDownbeatAtThePosition() throws Exception {
        pick(0, "8", 2000);
        View play = deck(0).findViewById(R.id.playBtn);
        // Plays for 500 ms, then play is pressed again; the downbeat set in the editor must equal
        // the position, at least 500 ms in.
        touch(play, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touch(play, MotionEvent.ACTION_DOWN, 1, 1);

        deck(0).findViewById(R.id.edit_beatgrid_btn).performClick();
        deck(0).findViewById(R.id.setDownBeatBtn).performClick();
        assertTrue(player.getPosition(0) >= 500);
        assertEquals(player.getPosition(0), player.getPlayerDownBeat(0), 0);
    }

    @Test
    public void syncAndBeatGridEdit() throws Exception {
        // The BPMs are stored before the picks so the loaded tracks get them: 120 for track 3 on
        // deck A, 125 for track 4 on deck B.
        storeBpm("3", 120);
        storeBpm("4", 125);
        pick(0, "3", 2000);
        pick(1, "4", 2000);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // Deck B's sync button shows its own BPM until sync matches it to deck A's 120.0.
        assertEquals("125.0", ((CrossButton) deck(1).findViewById(R.id.syncBtn)).getTextToDisplay());

        deck(1).findViewById(R.id.syncBtn).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals("120.0", ((CrossButton) deck(1).findViewById(R.id.syncBtn)).getTextToDisplay());

        // Doubling the grid's BPM in the editor is saved to the collection at the end of the edit
        deck(0).findViewById(R.id.edit_beatgrid_btn).performClick();
        View doubleBpm = deck(0).findViewById(R.id.doubleBpmBtn);
        assertTrue(doubleBpm.isShown());
        // A press and release double track 3's stored BPM from 120 to 240.
        touch(doubleBpm, MotionEvent.ACTION_DOWN, 1, 1);
        touch(doubleBpm, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Cursor row = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"bpm"}, "track_id = ?", new String[]{"3"}, null);
        row.moveToFirst();
        assertEquals(240, row.getDouble(0), 0);
        row.close();
    }

    @Test
    public void trackSecurityAsksBeforeReplacingAPlayingTrack() throws Exception {
        // Track security is switched on in the default preferences before the track is loaded.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("track_security", true).commit();
        pick(0, "5", 2000);
        player.setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

        deck(0).findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        MediaInfo other = MixSessionTest.media(MixSessionTest.writeWav(activity, "6.wav", 1000), "6");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", other));

        // The negative answer to the replace prompt keeps track 5 on the deck, and the new file
        // never reaches the slot.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals("5", text(0, R.id.songTitle));
        assertFalse(other.filePath.equals(player.slot(0).path));
    }

    @Test
    public void aBeatGridButtonRepeatsOncePerHoldAndStopsWhenItsGestureIsCancelled() throws Exception {
        pick(0, "9", 2000);
        deck(0).findViewById(R.id.edit_beatgrid_btn).performClick();
        View shift = deck(0).findViewById(R.id.shiftRightBeatgridBtn);
        // The tap, the hold's press and one repeat give three steps totalling 15, so each step
        // moves the downbeat by 5 here.
        double start = player.slot(0).downBeat;
        // A tap, then a hold: a step on each press, then one repeat by 150 ms
        touch(shift, MotionEvent.ACTION_DOWN, 1, 1);
        touch(shift, MotionEvent.ACTION_UP, 1, 1);
        touch(shift, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(160, TimeUnit.MILLISECONDS);
        assertEquals(start + 15, player.slot(0).downBeat, 0);
        // A scrolling parent takes the gesture: the repeat stops and the button is released
        touch(shift, MotionEvent.ACTION_CANCEL, 1, 1);
        // A further second without a change shows the cancel stopped the repeat.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(start + 15, player.slot(0).downBeat, 0);
        assertFalse(shift.isSelected());
    }
}
