/*
 * Runs the mixing engine service for the app: it loads a native library, pushes stored preference
 * values into the shared mix session engine at creation and again whenever one changes, and cycles
 * the media queue modes. It also builds the ongoing notification and watches headset plug
 * broadcasts. State is shared between onCreate and the headset receiver through
 * mPreviousAudioMixMode, which is captured before "audio_mix_mode" is forced to 0. The receiver
 * later uses it to restore that mode when a headset is plugged in. Every write to "audio_mix_mode"
 * reaches the engine through onSharedPreferenceChanged.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdjfree.R;

import java.util.Arrays;

public final class MusicService extends MixEngineService implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        // Runs once, when the class is first loaded, so the library is loaded before any native
        // method of MusicDjMixInitializer can be called.
        System.loadLibrary("engineInitializer");
    }

    public static class QueueModes {

        /**
         * The array order defines both the cycle LOOPED, SHUFFELIZE_QUEUE, REPEAT_ONETRACK, back
         * to LOOPED, and the integer indices exchanged by getCurrentQueueMode and
         * setCurrentQueueMode.
         */
        private static MediaQueue.QueueMode queueModes[] = new MediaQueue.QueueMode[]{
                MediaQueue.QueueMode.LOOPED,
                MediaQueue.QueueMode.SHUFFELIZE_QUEUE,
                MediaQueue.QueueMode.REPEAT_ONETRACK
        };

        public static MediaQueue.QueueMode getNextMode() {
            // Wraps past the end, so REPEAT_ONETRACK (index 2) gives 3, which resets to 0, LOOPED.
            // A mode missing from the array gives -1 + 1 = 0, so it also moves to LOOPED.
            int currentModeIndex = getCurrentModeIndex() + 1;
            if (currentModeIndex >= queueModes.length)
                currentModeIndex = 0;

            return queueModes[currentModeIndex];
        }

        public static int getCurrentModeIndex() {
            final MediaQueue mediaQueue = MediaQueue.getInstance();
            final MediaQueue.QueueMode currentMode = mediaQueue.getMode();
            // Returns -1 when the queue's mode is not one of the three listed.
            return Arrays.asList(queueModes).indexOf(currentMode);
        }

        public static MediaQueue.QueueMode getModeForIndex(int index) {
            // The index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
            return queueModes[index];
        }

        public static void setNextQueueMode() {
            // Leaves the queue alone in MANUAL session mode or when there is no queue instance.
            if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                final MediaQueue mediaQueue = MediaQueue.getInstance();
                if (mediaQueue != null) {
                    final MediaQueue.QueueMode mode = getNextMode();
                    mediaQueue.setMode(mode);
                }
            }
        }
    }

    /**
     * Holds the "audio_mix_mode" value read at creation. The headset receiver restores it on a
     * plug-in broadcast, and any headset broadcast clears it to 0, so it is restored at most once.
     */
    private int mPreviousAudioMixMode;

    @Override
    public void onCreate() {
        super.onCreate();

        // Don't use DRM utils
        DRMUtils.sShouldUseDRMUtils = false;

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored mode is saved here and then reset to 0, so the engine starts in mode 0 until
        // a headset plug-in broadcast restores it.
        mPreviousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("audio_mix_mode", 0);
        editor.commit();

        // The reset above is committed before the listener is registered, so it triggers no
        // callback; the replay below applies it explicitly.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        //Initiate all the parameters to the stored value
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "master_limiter");
        onSharedPreferenceChanged(sharedPrefs, "eq_preset");
        onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
        onSharedPreferenceChanged(sharedPrefs, "auto_gain");
        onSharedPreferenceChanged(sharedPrefs, "quantize_on");
        onSharedPreferenceChanged(sharedPrefs, "keylock_on");
        onSharedPreferenceChanged(sharedPrefs, "invert_split");
        onSharedPreferenceChanged(sharedPrefs, "google_decoder");

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The receiver writes to this same preferences object, so its edits to "audio_mix_mode"
        // reach the engine through the registered listener. ACTION_HEADSET_PLUG is a sticky
        // broadcast, so registering usually delivers the current headset state right away.
        mHeadsetIntentReceiver = new HeadsetIntentReceiver(sharedPrefs);
        registerReceiver(mHeadsetIntentReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters both callbacks before the parent service tears down.
        unregisterReceiver(mHeadsetIntentReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private MusicDjMixInitializer musicDjMixInitializer = new MusicDjMixInitializer(this);
    @Override
    protected DjMixSession.DjMixInitializer getDjMixInitializer() {
        return musicDjMixInitializer;
    }

    @Override
    protected void setNextQueueMode() {
        QueueModes.setNextQueueMode();
    }

    @Override
    protected int getCurrentQueueMode() {
        return QueueModes.getCurrentModeIndex();
    }

    @Override
    protected void setCurrentQueueMode(int mode) {
        // The mode value is an index into QueueModes; it is ignored in MANUAL mode or when there
        // is no queue.
        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL){
            final MediaQueue mediaQueue = MediaQueue.getInstance();
            if(mediaQueue != null){
                final MediaQueue.QueueMode queueModeForIndex = QueueModes.getModeForIndex(mode);
                mediaQueue.setMode(queueModeForIndex);
            }
        }
    }

    // ---------------------
    // Buildnotification() related stuff
    // ---------------------

    @Override
    protected Notification buildNotification() {
        Notification notif = null;
        // Returns null when there is no application context to build the notification from.
        if(getApplicationContext() == null) {
            return notif;
        }
        Intent intent;
        // Tapping the notification opens the class of the stored activity context when one is set,
        // and CrossDJActivity otherwise.
        intent = new Intent(getApplicationContext(),  CrossDJActivity.notificationBackActivityContext != null ? CrossDJActivity.notificationBackActivityContext.getClass() : CrossDJActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String appName = getApplicationContext().getResources().getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        String subText = CrossDJActivity.notificationText;
        // Falls back to a library string when CrossDJActivity has set no notification text.
        if(subText == null) {
            subText = getApplicationContext().getString(com.evlevan.mvlib.R.string.mix_your_music);
        }
        notif = builder.setContentTitle(appName)
                .setContentText(subText)
                .setSmallIcon(R.drawable.crossdroid_logo_no_color)
                .setContentIntent(pIntent).setDefaults(0)
                .build();
        // Clearing the defaults and the sound keeps the notification silent, and
        // FLAG_ONGOING_EVENT marks it as ongoing.
        notif.defaults = 0;
        notif.sound = null;
        notif.flags |= Notification.FLAG_ONGOING_EVENT;
        return notif;
    }

    @Override
    protected Class<? extends AppWidgetProvider> getWidgetClass() {
        return null;
    }

    @Override
    public MixSession.Mode[] getMixSessionModesAllowedMode() {
        // Only MANUAL is offered as an allowed session mode.
        return new MixSession.Mode[]{
                MixSession.Mode.MANUAL
        } ;
    }

    private class MusicDjMixInitializer implements DjMixSession.DjMixInitializer {

        private Context context;

        public MusicDjMixInitializer(Context context) {
            this.context = context;
        }

        @Override
        public native void doInitialisation();

        @Override
        public native String[][] getRemoteMediaConfiguration();

        @Override
        public native String getUniqueAppId();

        @Override
        public String getMode() {
            return null;
        }

        @Override
        public void initMixSessionClass() {

            // These are static session settings, applied at class level rather than to one session
            // instance.
            MixSession.setSampleDirs(new String[]{"Samples"});
            MixSession.setRecordDir("CrossDJRecords");

            MixSession.setHandleWaveforms(true);
            MixSession.setHandleMidi(true);
            MixSession.setEnableTimeStretch(true);
        }

        @Override
        public void initMixSessionInstance() {
            // Skips the setup when there is no session instance or engine. Otherwise it sets the
            // sync mode, sets the pitch range to 1.0 for players 0 and 1, and turns on key
            // analysis for the player.
            if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().engine() != null) {
                MixSession.getDjMixInstance().engine().setSyncMode(4);
                double pitchRange = 1.0;
                MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_RANGE, pitchRange);
                MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_RANGE, pitchRange);

                MixSession.getDjMixInstance().analyser().setAnalysisFlags(IMixAnalyser.ANALYSIS_FOR_PLAYER, IMixAnalyser.analyseKey, true);
            }
        }

        @Override
        public void exitMixSessionInstance() {
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the key, and keys not listed are ignored. Defaults apply when a value is
        // absent: quantize_on defaults to true, and the others default to false or 0.
        if (key.equals("master_limiter")) {
            boolean selected = sharedPreferences.getBoolean(key, false);
            MixSession.getDjMixInstance().engine().setMasterLimiter(selected);
        } else if (key.equals("eq_preset")) {
            int selected = sharedPreferences.getInt(key, 0);
            MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_PRESET, selected);
        } else if (key.equals("sampler_quantize")) {
            int selected = sharedPreferences.getInt(key, 0);
            MixSession.getDjMixInstance().engine().setSamplerQuantize(selected);
        } else if (key.equals("auto_gain")) {
            boolean selected = sharedPreferences.getBoolean(key, false);
            MixSession.getDjMixInstance().analyser().setAnalysisFlags(IMixAnalyser.ANALYSIS_FOR_PLAYER, IMixAnalyser.analyseGain, selected);
        } else if (key.equals("quantize_on")) {
            boolean selected = sharedPreferences.getBoolean(key, true);
            MixSession.getDjMixInstance().engine().setSnapAndQuantize(selected);
        } else if (key.equals("keylock_on")) {
            // Without the "key_lock" pack, changing this preference leaves the engine's pitch mode
            // untouched.
            if (InAppBillingManager.isPackPurchased("key_lock")) {
                boolean selected = sharedPreferences.getBoolean(key, false);
                // Pitch mode 1.0 when key lock is selected, 0 otherwise, set for both players.
                MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_MODE, selected ? 1.0 : 0);
                MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_MODE, selected ? 1.0 : 0);
            }
        } else if (key.equals("audio_mix_mode")) {
            int selected = sharedPreferences.getInt(key, 0);
            MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.MIX_MODE, selected);

            final DjMixAbstractRecorder djMixRecorder = MixSession.getDjMixInstance().recorder();
            if(djMixRecorder != null) {
                // Recording is disabled only when the mix mode equals 2, and false is passed for
                // any other value.
                djMixRecorder.disableRecord(selected == 2);
            }
        } else if (key.equals("invert_split")) {
            boolean selected = sharedPreferences.getBoolean(key, false);
            MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.INVERT_SPLIT_MONO, selected ? 1.0 : 0);
        } else if(key.equals("google_decoder")) {
            int mediaDecoderIndex = sharedPreferences.getInt(key, 0);
            // Any stored index above 0 selects the Google decoder; 0 or a negative index turns it
            // off. The flag is static, so it affects every decoder.
            DjMixDroidDecoder.shouldUseGoogleDecoder = mediaDecoderIndex > 0;
        }

    }

    private HeadsetIntentReceiver mHeadsetIntentReceiver = null;

    private class HeadsetIntentReceiver extends BroadcastReceiver {
        private SharedPreferences sharedPrefs;

        HeadsetIntentReceiver(SharedPreferences sharedPrefs) {
            super();
            this.sharedPrefs = sharedPrefs;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only headset plug broadcasts are handled; any other action is ignored.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 1 means plugged in. A missing extra yields -1 and is treated like an
                // unplug.
                final int state = intent.getIntExtra("state", -1);
                // Any state other than 1 forces mix mode 0, and the commit drives the listener,
                // which updates the mixer and re-enables recording.
                if (state != 1) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("audio_mix_mode", 0);
                    editor.commit();
                } else {
                    // put the saved audio_mix_mode back if there is one
                    if(mPreviousAudioMixMode != 0) {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("audio_mix_mode", mPreviousAudioMixMode);
                        editor.commit();
                    }
                }
                // Cleared after every headset broadcast, whichever branch ran.
                mPreviousAudioMixMode = 0;
            }
        }
    }

}
