/*
 * Tests the sampler pane's pads, edit and record modes, global volume, bank choice, bank renaming
 * and deletion, and the locator and loop pane. Before the launch, start() builds a Samples folder
 * under the service's external files directory, or its files directory when that is null. It holds
 * two banks: Drums with a 300 and a 5000 sample, and Vocals with one 300 sample, so the sampler
 * finds them at launch. Voices is registered with the engine's sampler and records the number of
 * playing voices for the assertions. Pads are reached through the samplerPads grid, four to a row.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sampler and the locator/loop panes on the main screen */
@RunWith(RobolectricTestRunner.class)
public class SamplerTest {

    private ServiceController<MusicService> service;
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    private File samples;

    /** What a deck registers for its sampler indicator */
    public static class Voices {
        /**
         * -1 until the sampler first reports.
         */
        int count = -1;

        /**
         * Its name is the string passed to registerListener, so renaming one means renaming the
         * other.
         */
        public void numVoiceSamplerListener(float[] indices, int tabSize) {
            // The voice count is read from the second element of indices.
            count = (int) indices[1];
        }
    }

    @Before
    public void start() throws Exception {
        service = AppDriver.startService();
        File base = service.get().getExternalFilesDir(null);
        // Falls back to the files directory when getExternalFilesDir returns null.
        samples = new File(base != null ? base : service.get().getFilesDir(), "Samples");
        // Two banks: Drums (a short and a long pad), Vocals
        bank("Drums", "a.wav", 300);
        // The long pad: 5000 outlasts the idles below, while the 300 ones end within 400 ms.
        bank("Drums", "b.wav", 5000);
        bank("Vocals", "c.wav", 300);
        controller = AppDriver.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        service.destroy();
    }

    private void bank(String bank, String name, int ms) throws Exception {
        new File(samples, bank).mkdirs();
        // The move must succeed, or the bank would be missing its sample.
        assertTrue(MixSessionTest.writeWav(service.get(), name, ms).renameTo(new File(samples, bank + "/" + name)));
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a pane's button, which opens it on both sides */
    private void open(int integer) {
        // Taps every overlay button with the sampler's index, then idles a second for the panes to
        // open.
        for (PlayerPaneButton button : activity.slidingOverlay.mAdditionalViewsButtons) {
            if (button.getViewIndex() == activity.getResources().getInteger(integer))
                touch(button);
        }
        idle(1000);
    }

    private View pane(int integer, int deck) {
        return ((CrossAnimator) activity.findViewById(deck == 0 ? R.id.left_panes : R.id.right_panes))
                .getChildAt(activity.getResources().getInteger(integer));
    }

    private static PadButton pad(View sampler, int i) {
        // Pad i is in row i / 4 at column i % 4, so pad 5 is in row 1, column 1.
        return (PadButton) ((ViewGroup) ((ViewGroup) sampler.findViewById(R.id.samplerPads)).getChildAt(i / 4)).getChildAt(i % 4);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, a tap with no move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void padsPlayAndStopTheirSamplesInEachModeOfBothSides() throws Exception {
        open(R.integer.sampler_index);
        final View left = pane(R.integer.sampler_index, 0);
        View right = pane(R.integer.sampler_index, 1);
        Voices voices = new Voices();
        // Counts the voices of side 0's sampler.
        MixSession.getDjMixInstance().sampler().registerListener(0, IMixSampler.ListenableParam.NUM_PLAYING_VOICES,
                "numVoiceSamplerListener", voices);
        MixSessionTest.waitFor(() -> !pad(left, 1).isEmpty());
        // Drums has two samples, so only pads 0 and 1 are filled.
        assertTrue(pad(left, 2).isEmpty());

        // A tap plays, a second one stops; a sample ends by itself after its length
        pad(left, 1).performClick();
        assertEquals(1, voices.count);
        assertTrue(pad(left, 1).isPlaying());
        pad(left, 1).performClick();
        assertEquals(0, voices.count);
        assertFalse(pad(left, 1).isPlaying());
        pad(left, 0).performClick();
        // Pad 0 holds the 300 sample, so 400 ms later it has ended by itself.
        idle(400);
        assertEquals(0, voices.count);

        // Edit mode on one side is on both: a tap sets the pad looping, which then plays on
        left.findViewById(R.id.samplerEditBtn).performClick();
        assertTrue(right.findViewById(R.id.samplerEditBtn).isSelected());
        // In edit mode a tap sets the pad looping and does not play it.
        pad(left, 0).performClick();
        assertTrue(pad(left, 0).isLooping());
        // Record mode turns edit mode off on both sides; pads don't play while it is on
        right.findViewById(R.id.samplerRecordBtn).performClick();
        assertTrue(left.findViewById(R.id.samplerRecordBtn).isSelected());
        assertFalse(left.findViewById(R.id.samplerEditBtn).isSelected());
        pad(left, 0).performClick();
        assertEquals(0, voices.count);
        // Record mode off again; the next tap plays pad 0, still looping.
        right.findViewById(R.id.samplerRecordBtn).performClick();
        pad(left, 0).performClick();
        idle(1000);
        // 1000 ms is longer than the 300 sample, so the single voice still playing shows that it
        // loops.
        assertEquals(1, voices.count);

        // Both sides on the sampler: the global volume (touched at its bottom) sets both gains
        View global = activity.findViewById(R.id.globalSamplerVolume);
        // While the global volume shows, each side's own volume is gone.
        assertEquals(View.GONE, left.findViewById(R.id.samplerVolume).getVisibility());
        long now = SystemClock.uptimeMillis();
        global.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, global.getHeight(), 0));
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        // Touched at its bottom, the global volume takes both gains to 0; the sum checks both in
        // one assert.
        assertEquals(0, mixer.getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A) + mixer.getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B), 0);
    }

    @Test
    public void aChosenBankIsStoredForItsSide() {
        open(R.integer.sampler_index);
        ((ListView) pane(R.integer.sampler_index, 1).findViewById(R.id.samplerBankList)).performItemClick(null, 1, 0);
        // Only side 1 picked a bank, so side 0 keeps the first, Drums.
        assertEquals("Drums", PreferenceManager.getDefaultSharedPreferences(activity).getString("samplerBank0", null));
        assertEquals("Vocals", PreferenceManager.getDefaultSharedPreferences(activity).getString("samplerBank1", null));
    }

    @Test
    public void eachSideStartsOnItsStoredBankAtTheNextLaunch() {
        open(R.integer.sampler_index);
        ((ListView) pane(R.integer.sampler_index, 0).findViewById(R.id.samplerBankList)).performItemClick(null, 1, 0);
        // The relaunch builds a new activity over the same preferences and sample folders.
        controller.destroy();
        controller = AppDriver.launch();
        activity = controller.get();
        open(R.integer.sampler_index);
        assertEquals(1, ((ListView) pane(R.integer.sampler_index, 0).findViewById(R.id.samplerBankList)).getCheckedItemPosition());
        // The pad is labelled "c", the name of c.wav without its extension.
        assertEquals("c", pad(pane(R.integer.sampler_index, 0), 0).getText().toString());
        // Side 1 was never changed and starts on the first bank.
        assertEquals(0, ((ListView) pane(R.integer.sampler_index, 1).findViewById(R.id.samplerBankList)).getCheckedItemPosition());
        assertEquals("Vocals", PreferenceManager.getDefaultSharedPreferences(activity).getString("samplerBank0", null));
        assertEquals("Drums", PreferenceManager.getDefaultSharedPreferences(activity).getString("samplerBank1", null));
    }

    @Test
    public void banksAreRenamedUnlessTheNameIsTakenAndDeleted() throws Exception {
        open(R.integer.sampler_index);
        View left = pane(R.integer.sampler_index, 0);
        final View right = pane(R.integer.sampler_index, 1);
        left.findViewById(R.id.samplerEditBtn).performClick();
        ListView list = (ListView) left.findViewById(R.id.samplerBankList);
        assertEquals(2, list.getAdapter().getCount());

        // In edit mode the right icon of a bank row opens the rename dialog, here for Drums.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rightIcon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.playlistNameField);
        name.setText("Vocals");
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        assertTrue(dialog.isShowing());
        // A taken name keeps the dialog open and shows an alert.
        assertEquals("This bank already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        name.setText("Beats");
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        assertFalse(dialog.isShowing());
        // The rename moves the folder on disk, samples and all.
        assertTrue(new File(samples, "Beats/a.wav").exists());
        ListView rightList = (ListView) right.findViewById(R.id.samplerBankList);
        // The other side's list shows the new name at once.
        assertEquals("Beats", rightList.getAdapter().getItem(0));

        // Deleted from one side's list: gone from disk and both lists; the pads take the next bank
        list.getAdapter().getView(0, null, list).findViewById(R.id.leftIcon).performClick();
        assertFalse(new File(samples, "Beats").exists());
        assertEquals(1, rightList.getAdapter().getCount());
        // Side B's pads move to Vocals: pad 0 holds c, and pad 1 stays empty since Vocals has one
        // sample.
        MixSessionTest.waitFor(() -> "c".equals(pad(right, 0).getText().toString()) && !pad(right, 0).isEmpty());
        assertTrue(pad(right, 1).isEmpty());
    }

    @Test
    public void locatorsAreSetJumpedToAndRemovedAndAutoLoopsNeedABpm() throws Exception {
        DjMixPlayer player = (DjMixPlayer) MixSession.getDjMixInstance().player();
        String track = MixSessionTest.writeWav(activity, "deck.wav", 20000).getPath();
        player.setPlayerTrack(0, track, "deck", 0, 0);
        // Gives deck A a BPM of 120, which the auto loop below needs.
        player.setDbParams(0, new double[]{120});
        player.setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        open(R.integer.locator_loop_index);
        View pane = pane(R.integer.locator_loop_index, 0);
        // The first locator button, in the first row of the locator buttons.
        View locator = ((ViewGroup) ((ViewGroup) pane.findViewById(R.id.locatorButtons)).getChildAt(0)).getChildAt(0);

        // Set at the play position, then jumped back to
        touch(locator);
        double set = player.getPosition(0);
        assertTrue(locator.isSelected());
        idle(2000);
        touch(locator);
        // After 2000 ms of play, a second touch jumps back to the stored position, within 60.
        assertEquals(set, player.getPosition(0), 60);
        pane.findViewById(R.id.locatorRemoveBtn).performClick();
        // With remove mode on, a touch clears the locator.
        touch(locator);
        assertFalse(locator.isSelected());

        // The length label, a loop of 8 beats at 120 BPM
        TextView length = (TextView) pane.findViewById(R.id.loopLengthText);
        // The loop starts at 4 beats; "longer" doubles it.
        assertEquals("4", length.getText().toString());
        pane.findViewById(R.id.loopLongerBtn).performClick();
        assertEquals("8", length.getText().toString());
        View loop = pane.findViewById(R.id.loopBtn);
        loop.performClick();
        assertTrue(loop.isSelected());
        double start = player.getPosition(0);
        idle(5000);
        // 8 beats at 120 BPM last 4000 ms, so after 5000 ms of play the loop has wrapped once and
        // stands 1000 past its start.
        assertEquals(start + 1000, player.getPosition(0), 60);
        loop.performClick();
        assertFalse(loop.isSelected());

        // Without a BPM no loop goes on
        View other = pane(R.integer.locator_loop_index, 1);
        // Deck B gets the track with no BPM.
        player.setPlayerTrack(1, track, "deck", 0, 0);
        other.findViewById(R.id.loopBtn).performClick();
        assertFalse(other.findViewById(R.id.loopBtn).isSelected());
    }
}
