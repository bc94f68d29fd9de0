/*
 * Checks what the app does at start, and how settings, headset broadcasts, media buttons, audio
 * focus, the rating prompt and the first-launch tutorial reach the mix engine and the screens.
 * Each test starts the music service through AppDriver, some after writing default shared
 * preferences for the service to read at start. Engine state is read back through MixSession's
 * singleton, which the engine and mixer helpers query, so they see whatever session the running
 * service set up. The service is destroyed after each test that started one.
 */
package com.evlevan.crossdj;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdjfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, as `mvn test -Dtest=StartTest` shows it (README) */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences: the store that the settings keys below are written to and read
     * from.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ServiceController<MusicService> service;

    @After
    public void stopService() {
        // service stays null if a test fails before starting it.
        if (service != null)
            service.destroy();
    }

    private static DjMixEngine engine() {
        // Cast to DjMixEngine to read its fields: masterLimiter, samplerQuantize, snapAndQuantize
        // and syncMode.
        return (DjMixEngine) MixSession.getDjMixInstance().engine();
    }

    private static double mixer(IMixMixer.Parameters parameter) {
        // Returns a double; the assertions compare with a delta of 0, so values must match
        // exactly.
        return MixSession.getDjMixInstance().mixer().getMixerParameter(parameter);
    }

    @Test
    public void theLauncherOpensTheMainScreenOverTheRunningEngine() throws Exception {
        service = AppDriver.startService();
        // The launcher activity is launched over the service started just before.
        CrossDJActivity activity = AppDriver.launch().get();

        assertTrue(activity.getWindow().getDecorView().isShown());
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        // The session the app uses is DjMixSession's static instance.
        assertSame(DjMixSession.instance, MixSession.getInstance());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The service runs in the foreground with a notification flagged as ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The main screen asks for the notification to lead back to it
        assertSame(activity, CrossDJActivity.notificationBackActivityContext);

        List<String> texts = new ArrayList<String>();
        AppDriver.collectTexts(activity.getWindow().getDecorView(), texts);
        // The texts and the screenshot are printed for a reader, not asserted; the PNG goes to
        // target/screenshots/start.png under the working folder.
        System.out.println("Screen texts: " + texts);
        File png = new File("target/screenshots/start.png");
        AppDriver.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void engineSettingsReachTheEngine() {
        service = AppDriver.startService();
        DjMixPlayer player = (DjMixPlayer) MixSession.getDjMixInstance().player();

        // Written after the service has started. The assertions follow commit() with no looper
        // idle, so the engine must already hold each value when commit returns. The checks below
        // follow these keys in order, one check per key.
        prefs.edit().putBoolean("master_limiter", true).putInt("eq_preset", 3).putInt("sampler_quantize", 2)
                .putBoolean("auto_gain", true).putBoolean("quantize_on", false).putBoolean("keylock_on", true)
                .putInt("audio_mix_mode", 1).putBoolean("invert_split", true).putInt("google_decoder", 1).commit();

        assertTrue(engine().masterLimiter);
        assertEquals(3, mixer(IMixMixer.Parameters.EQ_PRESET), 0);
        assertEquals(2, engine().samplerQuantize);
        assertEquals(8, ((DjMixAnalyser) MixSession.getDjMixInstance().analyser()).flags[1] & 8);
        assertFalse(engine().snapAndQuantize);
        // The key lock pack is not bought
        assertEquals(0, player.slot(0).pitchMode);
        assertEquals(1, mixer(IMixMixer.Parameters.MIX_MODE), 0);
        assertEquals(1, mixer(IMixMixer.Parameters.INVERT_SPLIT_MONO), 0);
        assertTrue(com.evlevan.common.djmix.DjMixDroidDecoder.shouldUseGoogleDecoder);
        // At start the engine got its own settings from the initializer
        assertEquals(4, engine().syncMode);
        assertEquals(1.0, player.slot(1).pitchRange, 0);
    }

    @Test
    public void theSettingsFromTheMenuReachTheEngine() {
        service = AppDriver.startService();
        CrossDJActivity main = AppDriver.launch().get();
        // The settings menu item starts SettingsActivity; the test takes that intent and builds
        // the activity from it.
        shadowOf(main).clickMenuItem(com.evlevan.crossdjfree.R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        tapSetting(settings, "master_limiter");
        tapSetting(settings, "keylock_on");
        tapSetting(settings, "audio_mix_mode");
        // audio_mix_mode is a list setting: its tap opens a dialog, and the choice at position 2
        // gives mix mode 2 below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        // Idles so the choice's handlers run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(engine().masterLimiter);
        assertEquals(2, mixer(IMixMixer.Parameters.MIX_MODE), 0);
        // Key lock is on, but without the key lock pack the decks' pitch mode stays
        assertTrue(prefs.getBoolean("keylock_on", false));
        assertEquals(0, ((DjMixPlayer) MixSession.getDjMixInstance().player()).slot(0).pitchMode);
    }

    /** A tap on the setting's row; a list's choices then show */
    private static void tapSetting(SettingsActivity settings, String key) {
        // Clicks every row whose key matches, with no break, so a duplicated key is clicked twice
        // and an absent one not at all. It then idles so a list setting's dialog can show.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, i);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetUnplugAndPlugSwitchTheAudioMixMode() {
        // Stored before the service starts, so the service reads 2 at start.
        prefs.edit().putInt("audio_mix_mode", 2).commit();
        service = AppDriver.startService();
        // The mixer starts in mode 0 although the preference holds 2.
        assertEquals(0, mixer(IMixMixer.Parameters.MIX_MODE), 0);

        // A plug broadcast with state 1 brings the stored mode 2 to the mixer.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, mixer(IMixMixer.Parameters.MIX_MODE), 0);

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An unplug with state 0 writes 0 to the preference as well as to the mixer.
        assertEquals(0, prefs.getInt("audio_mix_mode", -1));
        assertEquals(0, mixer(IMixMixer.Parameters.MIX_MODE), 0);
    }

    @Test
    public void mediaButtonsAndAudioFocusReachTheSession() throws Exception {
        service = AppDriver.startService();
        MixSession session = MixSession.getInstance();
        // A short WAV is loaded on deck 0 and played, so the media buttons have a playing deck to
        // act on.
        session.player().setPlayerTrack(0, com.evlevan.common.djmix.MixSessionTest.writeWav(context, "s.wav", 1000).getPath(), "1", 0, 0);
        session.player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);

        // Each command gets its own start id, 2 and then 3.
        service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
                .startCommand(0, 2);
        // Play-pause toggles the playing deck to pause; the play key then resumes it.
        assertEquals(IMixPlayer.PlayerState.PAUSE, session.player().getPlayerState(0));
        service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
                .startCommand(0, 3);
        assertEquals(IMixPlayer.PlayerState.PLAY, session.player().getPlayerState(0));

        // Ducking drops master volume to 0.1, regaining focus restores 1.0, and a lasting loss
        // pauses the deck.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1, mixer(IMixMixer.Parameters.MASTER_VOL), 0);
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0, mixer(IMixMixer.Parameters.MASTER_VOL), 0);
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(IMixPlayer.PlayerState.PAUSE, session.player().getPlayerState(0));
    }

    @Test
    public void rateMeShowsOnItsRuleAndNeverAgainAfterNoThanks() {
        // The prompt is tried with a package named com.android.vending installed.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new android.content.pm.ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        shadowOf(context.getPackageManager()).installPackage(playStore);
        SharedPreferences rating = context.getSharedPreferences("cross_rating", Context.MODE_PRIVATE);
        // The rating preferences record one launch so far, the first of them two days ago: 2 * 24
        // * 3600 * 1000 ms is 172,800,000 ms.
        rating.edit().putInt("PREF_TOTAL_LAUNCH_COUNT", 1)
                .putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        service = AppDriver.startService();

        // The second launch is too early, the third shows the prompt
        AppDriver.launch();
        // null means no dialog at all has shown yet.
        assertEquals(null, ShadowDialog.getLatestDialog());
        AppDriver.launch();
        // The dontask button stores PREF_DONT_SHOW_AGAIN.
        ShadowDialog.getLatestDialog().findViewById(com.evlevan.crossdjfree.R.id.dontask).performClick();
        assertTrue(rating.getBoolean("PREF_DONT_SHOW_AGAIN", false));
    }

    /** Whether the control is shown and the tutorial leaves its centre unshaded */
    private static boolean uncovered(View tuto, View control) {
        // Draws the tutorial into a bitmap of its own size, then finds the control's centre in
        // that bitmap by subtracting the tutorial's window position from the control's. For
        // example, a 40 by 20 control at (300, 500) over a tutorial at (0, 100) is read at (320,
        // 410). A fully transparent pixel there means the shade leaves the control visible.
        Bitmap shot = Bitmap.createBitmap(tuto.getWidth(), tuto.getHeight(), Bitmap.Config.ARGB_8888);
        tuto.draw(new Canvas(shot));
        int[] at = new int[2], origin = new int[2];
        control.getLocationInWindow(at);
        tuto.getLocationInWindow(origin);
        return control.isShown() && Color.alpha(shot.getPixel(at[0] - origin[0] + control.getWidth() / 2,
                at[1] - origin[1] + control.getHeight() / 2)) == 0;
    }

    @Test
    public void theTutorialWalksThroughTheZonesAtTheFirstLaunchOnly() {
        service = AppDriver.startService();
        CrossDJActivity activity = AppDriver.launch().get();
        // The tutorial view is read straight from the activity's field and starts at step 0.
        DynamicTutoView tuto = activity.tutoView;
        assertTrue(tuto.isShown());
        assertEquals(0, tuto.getStep());

        // Each touch goes on; from the pitch fader on, each step shows deck A's control it explains (in its
        // FX or mixer pane) outside the shade; after the last step the tutorial is gone, the panes closed, the pitch fader hidden
        int[] controls = {R.id.pitch_view, R.id.jogWheel, R.id.toggleFxList, R.id.fxSurfaceView, R.id.toggleHoldOn, R.id.gainSlider,
                R.id.eqHiSlider, R.id.eqMidSlider, R.id.eqLowSlider, R.id.cueMonitorButton};
        // Twelve touches: after touch n the step is n, and after the twelfth it is -1. Steps 2 to
        // 11 each map to controls[step - 2], so step 2 checks the pitch fader and step 11 the cue
        // monitor button.
        for (int step = 1; step <= 12; step++) {
            // An ACTION_UP at (10, 10), with down and event times of 0, is enough to move on.
            tuto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            // Advances the main looper by 500 ms so work posted for the step runs before the
            // checks.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(step < 12 ? step : -1, tuto.getStep());
            if (step >= 2 && step < 12)
                assertTrue(uncovered(tuto, activity.findViewById(controls[step - 2])));
        }
        assertFalse(tuto.isShown());
        assertTrue(activity.findViewById(R.id.jogWheel).isShown());
        // The pitch fader is hidden and its toggle button is not selected.
        assertFalse(activity.findViewById(R.id.pitch_view).isShown() || activity.findViewById(R.id.toggle_pitch_btn).isSelected());
        // A second launch does not show the tutorial.
        assertFalse(AppDriver.launch().get().tutoView.isShown());
    }
}
