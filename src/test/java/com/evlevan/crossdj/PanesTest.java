/*
 * Drives the main screen's side panes with synthetic touches and checks the engine parameters and
 * view states that follow: mixer and EQ sliders, the FX pad and list, pane opening and the back
 * key. One test presents itself as the cover device by setting manufacturer and model, then sends
 * touchpad events in the cover's own coordinates. The panes are children of the two CrossAnimator
 * views, left_panes and right_panes, at indices read from integer resources, and pane buttons are
 * found in the sliding overlay by the same index. Each test calls launch() itself, which lets the
 * cover test set the Build fields before the activity starts. stop() clears any owned SKU and
 * rebuilds the billing manager before destroying the activity and the service.
 */
package com.evlevan.crossdj;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alcatel.hero.CoverAPI;
import com.android.vending.billing.BillingService;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSessionTest;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mixer and FX panes on the main screen, driven by touch and by the cover */
@RunWith(RobolectricTestRunner.class)
public class PanesTest {

    private ServiceController<MusicService> service;
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;

    @After
    public void stop() {
        BillingService.setOwnedForTest(null);
        new InAppBillingManager(activity);
        controller.destroy();
        service.destroy();
    }

    private void launch() {
        service = AppDriver.startService();
        controller = AppDriver.launch();
        activity = controller.get();
    }

    /**
     * Pane positions come from integer resources, shared by both animators and the overlay
     * buttons.
     */
    private int index(int integer) {
        return activity.getResources().getInteger(integer);
    }

    private CrossAnimator side(int deck) {
        return (CrossAnimator) activity.findViewById(deck == 0 ? R.id.left_panes : R.id.right_panes);
    }

    private PlayerPaneButton button(int integer) {
        // Returns null when no overlay button has that pane index.
        for (PlayerPaneButton button : activity.slidingOverlay.mAdditionalViewsButtons) {
            if (button.getViewIndex() == index(integer))
                return button;
        }
        return null;
    }

    /** Touches a pane button: x relative to it, each step a second after the last */
    private void drag(View button, float... xs) {
        // Event i is stamped i seconds after the down, so every drag is slow; two xs make a down
        // and an up a second apart, a tap.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first event is the down and the last the up, with moves in between; a single x
            // would send only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            button.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 1000, action, xs[i], 10, 0));
        }
        // A second of looper time lets the pane animation finish before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a pane's button, which opens it on both sides; returns the pane of a deck */
    private View open(int integer, int deck) {
        drag(button(integer), 10, 10);
        // The pane is read from the deck's own animator, although the tap opens it on both sides.
        return side(deck).getChildAt(index(integer));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, so each call is a fresh gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A touch on the cover, in the cover's units */
    private void cover(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The touchpad source marks the event as coming from the cover, not the screen.
        event.setSource(InputDevice.SOURCE_TOUCHPAD);
        // Sent to the activity, not to a view, and it must be consumed.
        assertTrue(activity.dispatchTouchEvent(event));
    }

    private static double mixer(IMixMixer.Parameters parameter) {
        return MixSession.getDjMixInstance().mixer().getMixerParameter(parameter);
    }

    private static DjMixFx fx() {
        return (DjMixFx) MixSession.getDjMixInstance().fx();
    }

    @Test
    public void paneButtonsOpenAndCloseThePanesByTapDragAndBack() {
        launch();
        // Each animator shows the deck view at the index just after the sampler pane.
        int deckView = index(R.integer.sampler_index) + 1;
        PlayerPaneButton fx = button(R.integer.fx_index);
        // A tap opens the pane on both sides, a second one closes them
        drag(fx, 10, 10);
        assertEquals(index(R.integer.fx_index), side(0).getDisplayedChild());
        assertEquals(index(R.integer.fx_index), side(1).getDisplayedChild());
        drag(fx, 10, 10);
        assertEquals(deckView, side(0).getDisplayedChild());
        assertEquals(deckView, side(1).getDisplayedChild());

        // Dragged a little to the left and let go slowly, it snaps back; far enough, it opens
        PlayerPaneButton loops = button(R.integer.locator_loop_index);
        // A move of 15 px to the left, released a second later, must fall back with no translation
        // left on the deck view.
        drag(loops, 10, -5, -5);
        assertEquals(deckView, side(0).getDisplayedChild());
        assertEquals(0, side(0).getChildAt(deckView).getTranslationX(), 0);
        // Half the side's width opens the pane only on the left, the side that was dragged.
        drag(loops, 10, -side(0).getWidth() / 2f, -side(0).getWidth() / 2f);
        assertEquals(index(R.integer.locator_loop_index), side(0).getDisplayedChild());
        assertEquals(deckView, side(1).getDisplayedChild());
        // Both sides on the sampler show the global sampler volume
        drag(button(R.integer.sampler_index), 10, 10);
        // The global sampler volume shows only when both sides are on the sampler.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.globalSamplerVolume).getVisibility());

        // Back closes the panes, then leaves
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(deckView, side(0).getDisplayedChild());
        assertEquals(deckView, side(1).getDisplayedChild());
        // The first back only closes the panes.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mixerSlidersSetTheEngineAndFollowIt() throws Exception {
        launch();
        View left = open(R.integer.eq_index, 0);
        // The right deck's EQ pane is open as well, since the tap opened it on both sides.
        View right = side(1).getChildAt(index(R.integer.eq_index));

        // The left fader dragged to its top, the right deck's treble touched at its bottom
        CrossSlider volume = (CrossSlider) left.findViewById(R.id.gainSlider);
        touch(volume, MotionEvent.ACTION_DOWN, 5, volume.getHeight() / 2f);
        // Down at mid height and a move to y 0, the top, gives full volume.
        touch(volume, MotionEvent.ACTION_MOVE, 5, 0);
        assertEquals(1.0, mixer(IMixMixer.Parameters.VOLUME_A), 0);
        CrossSlider treble = (CrossSlider) right.findViewById(R.id.eqHiSlider);
        touch(treble, MotionEvent.ACTION_DOWN, 5, treble.getHeight());
        assertEquals(0.0, mixer(IMixMixer.Parameters.EQ_TREBBLE_B), 0);
        // Deck A's treble, never touched, keeps its middle value of 0.5.
        assertEquals(0.5, mixer(IMixMixer.Parameters.EQ_TREBBLE_A), 0);

        // The engine moves the bass: the slider follows
        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_A, 0.2);
        // The slider's progress uses the engine's 0 to 1 scale.
        assertEquals(0.2, ((CrossSlider) left.findViewById(R.id.eqLowSlider)).getProgress(), 0);

        // Headphones on deck B, then off
        View monitor = right.findViewById(R.id.cueMonitorButton);
        monitor.performClick();
        assertEquals(1.0, mixer(IMixMixer.Parameters.MONITOR_B), 0);
        assertTrue(monitor.isSelected());
        monitor.performClick();
        assertEquals(0.0, mixer(IMixMixer.Parameters.MONITOR_B), 0);
        assertFalse(monitor.isSelected());

        // The meter shows the playing track's level times the volume
        IMixPlayer player = MixSession.getDjMixInstance().player();
        player.setPlayerTrack(0, MixSessionTest.writeWav(activity, "vu.wav", 1000).getPath(), "vu", 0, 0);
        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.VOLUME_A, 0.5);
        player.setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        Vumeter meter = (Vumeter) left.findViewById(R.id.playerMeter);
        assertEquals(0.5, meter.getVolume(), 0.01);
        player.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        // A paused deck drops the meter to 0.
        assertEquals(0, meter.getVolume(), 0);
    }

    @Test
    public void aDoubleTapResetsAnEqSliderToTheMiddle() {
        launch();
        View slider = open(R.integer.eq_index, 0).findViewById(R.id.eqMidSlider);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            slider.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, actions[i], 5, 0, 0));
        assertEquals(0.5, mixer(IMixMixer.Parameters.EQ_MID_A), 0);
    }

    @Test
    public void eachDeckKeepsItsOwnFxHoldThroughARotation() {
        launch();
        open(R.integer.fx_index, 1).findViewById(R.id.toggleHoldOn).performClick();
        // The landscape qualifier and recreate() rebuild the activity, so activity is read again
        // for side().
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.recreate().get();
        // Hold was turned on for deck B only, and each deck gets its own state back.
        assertFalse(side(0).getChildAt(index(R.integer.fx_index)).findViewById(R.id.toggleHoldOn).isSelected());
        assertTrue(side(1).getChildAt(index(R.integer.fx_index)).findViewById(R.id.toggleHoldOn).isSelected());
    }

    @Test
    public void anEffectIsOnWhileThePadIsTouchedOrHeld() {
        launch();
        View pane = open(R.integer.fx_index, 0);
        TextView name = (TextView) pane.findViewById(R.id.toggleFxList);
        ListView list = (ListView) pane.findViewById(R.id.fxList);
        name.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The free effect comes first; picking it closes the list
        list.performItemClick(null, 0, 0);
        assertEquals("Low-Pass", name.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        // The engine's selected effect for deck A is index 0, the free effect.
        assertEquals(0, fx().selectedFx[0]);

        View pad = pane.findViewById(R.id.fxSurfaceView);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 4f, pad.getHeight() / 4f);
        assertTrue(fx().enabled[0]);
        // A touch a quarter across and a quarter down gives x 0.25 and y 0.75: the pad's y grows
        // upwards.
        assertEquals(0.25, fx().x[0], 0.01);
        assertEquals(0.75, fx().y[0], 0.01);
        touch(pad, MotionEvent.ACTION_UP, 0, 0);
        assertFalse(fx().enabled[0]);

        View hold = pane.findViewById(R.id.toggleHoldOn);
        hold.performClick();
        touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad, MotionEvent.ACTION_UP, 1, 1);
        // With hold on, the effect stays on after the finger lifts; turning hold off stops it.
        assertTrue(fx().enabled[0]);
        hold.performClick();
        assertFalse(fx().enabled[0]);
    }

    @Test
    public void aLockedPackIsRefusedWhileUnpaidAndOfferedOnceBought() {
        launch();
        View pane = open(R.integer.fx_index, 1);
        ListView list = (ListView) pane.findViewById(R.id.fxList);
        // Stays -1 if the list has no "Delay" row.
        int delay = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Delay".equals(list.getAdapter().getItem(i).toString()))
                delay = i;
        }
        // Locked: greyed with its pack logo, and a click starts a purchase instead
        View row = list.getAdapter().getView(delay, null, list);
        assertEquals(0xFF666666, ((TextView) row.findViewById(R.id.fxName)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.fxInAppLogo).getVisibility());
        list.performItemClick(row, delay, 0);
        // The locked click leaves deck B's selection at 0.
        assertEquals(0, fx().selectedFx[1]);

        BillingService.setOwnedForTest("fx_pack_delayfilter");
        // A new manager after setOwnedForTest is what makes the same row click select the effect,
        // index 3 in the engine.
        new InAppBillingManager(activity);
        list.performItemClick(row, delay, 0);
        assertEquals(3, fx().selectedFx[1]);
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void onTheCoverDeviceCoverTouchesDriveTheFxHoldTheFaderAndTheHeadphones() throws Exception {
        ShadowBuild.setManufacturer("Alcatel");
        ShadowBuild.setModel("Hero");
        launch();
        // The bottom info bar is shown on the cover device.
        assertTrue(activity.findViewById(R.id.bottomInfoBar).isShown());
        View fxPane = side(0).getChildAt(index(R.integer.fx_index));

        // FX_A's middle button (hold), acting on release; the cover shows it on
        cover(MotionEvent.ACTION_DOWN, 150, 25);
        assertFalse(fxPane.findViewById(R.id.toggleHoldOn).isSelected());
        // The hold button acts on release, not on press.
        cover(MotionEvent.ACTION_UP, 150, 25);
        assertTrue(fxPane.findViewById(R.id.toggleHoldOn).isSelected());
        assertEquals(1, CoverAPI.getComponentValue(CoverAPI.PanelArea.FX_A, CoverAPI.Fx_Id.FX)[0], 0);

        // Deck B's volume slider (MIXER_B's last, 350 high to 150), dragged from 3/4 to the top
        cover(MotionEvent.ACTION_DOWN, 580, 200);
        assertEquals(0.75, mixer(IMixMixer.Parameters.VOLUME_B), 0.001);
        // A move to y 0 is above the top and ends at the maximum, 1.0.
        cover(MotionEvent.ACTION_MOVE, 0, 0);
        cover(MotionEvent.ACTION_UP, 0, 0);
        assertEquals(1.0, mixer(IMixMixer.Parameters.VOLUME_B), 0);

        // Headphones B
        cover(MotionEvent.ACTION_DOWN, 450, 380);
        assertEquals(1.0, mixer(IMixMixer.Parameters.MONITOR_B), 0);

        // The engine names deck A's effect from its own thread; the deck's info bar shows it
        final PlayerFragment deck = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("deck0");
        // Looks up the effect named Cut in FxView.fxList; get() throws if there is none.
        final FxView.FxStruct fx = FxView.fxList.stream().filter(f -> "Cut".equals(f.mFxName)).findFirst().get();
        // The listener runs on another thread, and get() waits until the call is done.
        Executors.newSingleThreadExecutor().submit(() -> deck.selectedFxListener(fx.mNativeFxIndex)).get();
        // The info bar's update is posted to the main looper, so it has to run before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fx.mFxName, ((TextView) deck.getView().findViewById(R.id.fxInfo)).getText().toString());
    }
}
