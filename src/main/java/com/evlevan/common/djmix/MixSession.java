/*
 * Keeps the single active mix session and the mode it runs in, and routes media-control requests
 * to it. The mode picks the session: NORMAL maps to the APMixSession instance, AUTOMIX and MANUAL
 * share the DjMixSession instance, and NOTSET maps to none. create builds the needed sessions and
 * restores the saved mode, and setCurrentMode switches between them. On a switch it fades audio
 * out on the old session, fades it in on the new one, tells the mode listeners and saves the
 * choice. The static handle* methods act on whatever getInstance returns at call time, so they
 * follow mode changes with no re-wiring.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.androidplayer.APMixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.mvlib.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * MixSession. Can be seen here in terms of Client / Server. This is only the
 * Client interface / manager. Real DSP management in implementation.
 */
public abstract class MixSession {

    /** Creates instance of MixSession */
    public static void create(Context context, Mode[] _allowedModes,
                    DjMixSession.DjMixInitializer djMixInitializer) {
        //Set current mode
        allowedModes = _allowedModes;

        //Create djMixSession
        DjMixSession.createInstance(context, djMixInitializer, Arrays.asList(allowedModes).contains(Mode.AUTOMIX) || Arrays.asList(allowedModes).contains(Mode.MANUAL));

        //AP instance only if need:
        if (Arrays.asList(allowedModes).contains(Mode.NORMAL)) {
            // The AP session is only built when NORMAL is allowed, so APMixSession.instance can be
            // absent in builds without that mode.
            APMixSession.createInstance(context);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved mode is stored as an enum ordinal; with nothing saved, the first allowed mode
        // is used.
        int mode = prefs.getInt("mixsession_mode", allowedModes[0].ordinal()); //default mode = first allowed mode
        // A stored ordinal past the end of the enum falls back to the first allowed mode instead
        // of indexing out of range.
        if (mode >= Mode.values().length)
            mode = allowedModes[0].ordinal();
        Mode wantedMode = Mode.values()[mode];
        // A stored mode this build does not allow also falls back, e.g. allowedModes {AUTOMIX,
        // MANUAL} with a saved NORMAL (0) starts in AUTOMIX.
        if (!Arrays.asList(allowedModes).contains(wantedMode))
            wantedMode = allowedModes[0];

        // If currentMode already equals wantedMode this returns false and no listener is told
        // anything.
        setCurrentMode(wantedMode, context);
    }

    public static void destroy() {
        //Set current mode to none
        getInstance().engine().changeAudioOutState(false);
        // Switching to NOTSET makes getInstance return null afterwards; a null context is fine
        // here because preferences are only written for a mode other than NOTSET.
        setCurrentMode(Mode.NOTSET, null);

        DjMixSession.deleteInstance();
        APMixSession.deleteInstance();
    }

    /** Get MixSession instance if any */
    static public MixSession getInstance() {
        return getInstanceForMode(currentMode);
    }

    /** Get MixSession instance for given mode */
    static public MixSession getInstanceForMode(Mode mode) {
        if(mode == Mode.NOTSET) return null;
        if(mode == Mode.NORMAL) return APMixSession.instance;
        // AUTOMIX and MANUAL both land here, so moving between them keeps the same session object.
        return DjMixSession.instance;
    }

    static public MixSession getInstanceForObject(Object instance){
        // Package.toString() yields "package " plus the package name, so this matches any class
        // whose package name contains "androidplayer".
        boolean isForAp = instance.getClass().getPackage().toString().contains("androidplayer");
        if(isForAp)
            return APMixSession.instance;
        else
            return DjMixSession.instance;
    }

    static public boolean isInCurrentSession(Object instance){
        boolean isForAp = instance.getClass().getPackage().toString().contains("androidplayer");
        // True when the object's side (AP or DJ mix) is the side the current mode uses; in NOTSET
        // every non-AP object counts as current, because the mode is not NORMAL.
        return isForAp == (currentMode == Mode.NORMAL);
    }

    static public MixSession getDjMixInstance() {
        return DjMixSession.instance;
    }

    static public MixSession getAPInstance() {
        return APMixSession.instance;
    }

    // enum
    public enum Mode {
        NORMAL, AUTOMIX, MANUAL, NOTSET
    }

    private static Mode currentMode = Mode.NOTSET;
    /** Returns current mode */
    static public Mode getCurrentMode() {
        return currentMode;
    }

    static public MixSession otherSession() {
        // Any mode other than NORMAL, NOTSET included, gives the AP instance; NORMAL gives the DJ
        // mix instance.
        return getCurrentMode() != Mode.NORMAL ? APMixSession.instance : DjMixSession.instance;
    }


    /** Allowed modes for this build of the app */
    public static Mode[] allowedModes = { Mode.NOTSET };

    /** Try to set mode, returns true if current mode has changed */
    public static boolean setCurrentMode(Mode value, Context context) {
        boolean result = true;
        // Refuses a no-op change and any mode missing from allowedModes; NOTSET is always accepted
        // so destroy can clear the mode.
        if (currentMode == value || (value != Mode.NOTSET && !Arrays.asList(allowedModes).contains(value)))
            result = false;
        else {
            // Leaving NOTSET sends no modeWillChange, since listeners were never told about a mode
            // being active.
            if (currentMode != Mode.NOTSET) {
                //Notify listeners that the mode will change
                for (ModeListener listener : listeners) {
                    listener.modeWillChange();
                }
            }

            MixSession oldSession = getInstance();
            // Compares session objects rather than modes: AUTOMIX to MANUAL gives false, so audio
            // is not faded on a switch within the DJ mix session.
            boolean sessionWillChange = (oldSession != getInstanceForMode(value));
            if (oldSession != null && sessionWillChange) {
                // Passes true to the outgoing session, the same value handlePauseRequest uses for
                // its background fade out.
                oldSession.engine().changeAudioOutState(true);
            }

            //Start / reset the new mode
            currentMode = value;
            if(currentMode != Mode.NOTSET) {
                if (sessionWillChange) {
                    // Passes false to the incoming session, as the play path does when starting or
                    // leaving the fade.
                    getInstance().engine().changeAudioOutState(false);
                }

                //Notify listeners that the mode has changed
                for (ModeListener listener : listeners) {
                    listener.modeHasChanged();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Saves the ordinal that create reads back; commit writes synchronously.
                prefs.edit().putInt("mixsession_mode", MixSession.getCurrentMode().ordinal()).commit();
            }
        }

        return result;
    }

    /**
     * Returns current mode name
     *
     * @return the mode name
     */
    public static String getCurrentModeName(Context context) {
        switch (currentMode) {
            case NORMAL:
                return context.getString(R.string.no_transition_mode);
            case AUTOMIX:
                return context.getString(R.string.auto_transition_mode);
            case MANUAL:
                return context.getString(R.string.manual_transition_mode);
        }
        // NOTSET has no case above and ends here with an empty name.
        return "";
    }


    /** Listener for those moments */
    protected static Set<ModeListener> listeners = new HashSet<ModeListener>();
    public interface ModeListener {
        public void modeWillChange();
        public void modeHasChanged();
    }

    /**
     * Register a new mode listener
     *
     * @param listener
     *            listener to register
     */
    public static void registerModeListener(ModeListener listener) {
        listeners.add(listener);
        //If it is not the initial mode
        if (MixSession.getCurrentMode() != Mode.NOTSET) {
            // A listener registered while a mode is active is told at once, so it does not wait
            // for the next switch.
            listener.modeHasChanged();
        }
    }

    /**
     * UnRegister a mode listener
     *
     * @param listener
     *            listener to unregister
     */
    public static void unRegisterModeListener(ModeListener listener) {
        if (MixSession.getCurrentMode() != Mode.NOTSET) {
            // Sends the matching modeWillChange before removal so the listener can undo what
            // modeHasChanged set up.
            listener.modeWillChange();
        }
        listeners.remove(listener);
    }


    public abstract IMixEngine engine();

    abstract public IMixPlayer player();

    public abstract IMixMixer mixer();

    public abstract IMixAnalyser analyser();

    public abstract IMixFx fx();

    public abstract IMixSampler sampler();

    /** Returns the samples manager of a sampler */
    public abstract DjMixSamplesManager samplesManager(int samplerIdx);

    public abstract DjMixAbstractRecorder recorder();

    public abstract MixAutoEngine autoMixEngine();

    protected static String[] sampleDirs = null;

    /**
     * Set samples directory
     *
     * @param _sampleDirs
     *            the directory
     */
    public static void setSampleDirs(String[] _sampleDirs) {
        sampleDirs = _sampleDirs;
    }

    protected static String recordDir = null;
    /**
     * Set records directory
     *
     * @param _recordDir
     *            the directory
     */
    public static void setRecordDir(String _recordDir) {
        recordDir = _recordDir;
    }


    protected static boolean handleWaveforms = false;
    /**
     * Set if we need to compute/show the waveforms
     *
     * @param _handleWaveforms True if the lib needs to handle waveforms
     */
    public static void setHandleWaveforms(boolean _handleWaveforms) {
        handleWaveforms = _handleWaveforms;
    }

    protected static boolean handleMidi = false;
    /**
     * Set if we need to handle the midi stuff
     *
     * @param _handleMidi True if the lib needs to handle the midi protocol
     */
    public static void setHandleMidi(boolean _handleMidi) {
        handleMidi = _handleMidi;
    }

    protected static boolean enableTimeStretch = false;

    public static void setEnableTimeStretch(boolean _enableTimeStretch) {
        enableTimeStretch = _enableTimeStretch;
    }

    public static boolean isAnythingPlaying(){
        boolean isPlaying = false;

        MixSession session = MixSession.getInstance();

        if(session != null) {
            // Outside MANUAL, "playing" means the automix engine has started; in MANUAL it means
            // either deck reports PLAY.
            if(MixSession.getCurrentMode() != Mode.MANUAL){
                isPlaying = session.autoMixEngine().isAutomixStarted();
            }else {
                IMixPlayer.PlayerState leftState = session.player().getPlayerState(IMixPlayer.PLAYER_A);
                IMixPlayer.PlayerState rightState = session.player().getPlayerState(IMixPlayer.PLAYER_B);
                if (leftState.equals(IMixPlayer.PlayerState.PLAY) || rightState.equals(IMixPlayer.PlayerState.PLAY))
                    isPlaying = true;
            }
        }
        return isPlaying;
    }

    public static void handlePlayPauseRequest(){
        // Toggles on the combined state from isAnythingPlaying, so one playing deck in MANUAL is
        // enough to make this a pause.
        if(isAnythingPlaying()){
            handlePauseRequest();
        }else{
            handlePlayRequest();
        }
    }

    /**
     * Set by the MANUAL pause path and cleared once the saved deck states are restored, so a play
     * without a prior pause leaves the decks alone.
     */
    private static boolean mShouldResumePlayback = false;
    /**
     * Per-deck states saved by handlePauseRequest in MANUAL mode; both start at PAUSE.
     */
    private static IMixPlayer.PlayerState mPlayerAState = IMixPlayer.PlayerState.PAUSE;
    private static IMixPlayer.PlayerState mPlayerBState = IMixPlayer.PlayerState.PAUSE;
    public static void handlePlayRequest(){
        MixSession mixSession = MixSession.getInstance();

        if (mixSession != null) {
            //Start / leave fade of
            mixSession.engine().changeAudioOutState(false);

            if(MixSession.getCurrentMode() != Mode.MANUAL){
                mixSession.autoMixEngine().start();
            }else {
                // Restores what each deck was doing before the pause, e.g. A at PLAY and B at
                // PAUSE resumes only A.
                if(mShouldResumePlayback) {
                    mixSession.player().setPlayerState(IMixPlayer.PLAYER_A, mPlayerAState);
                    mixSession.player().setPlayerState(IMixPlayer.PLAYER_B, mPlayerBState);
                    mShouldResumePlayback = false;
                }
            }
        }
    }

    /**
     * Master volume level used while audio focus is lost for a short time.
     */
    private static final double mMinimumTransiantVolumeValue = 0.1;
    /**
     * Master volume saved by handleTransientLowerVolume for handleTransientRestoreVolume to put
     * back.
     */
    private static double mTransiantVolumeValue = 1.0;
    public static void handlePauseRequest(){
        MixSession mixSession = MixSession.getInstance();
        if (mixSession != null) {
            //If in background, do the fade out
            if(MvApplication.isInBackground()){
                mixSession.engine().changeAudioOutState(true);
            }

            if(MixSession.getCurrentMode() != Mode.MANUAL){
                // Outside MANUAL the automix engine is stopped; the argument is passed as true.
                mixSession.autoMixEngine().stop(true);
            }else{
                // The states are saved before both decks are forced to PAUSE, so they hold what
                // the decks were doing.
                mPlayerAState = mixSession.player().getPlayerState(IMixPlayer.PLAYER_A);
                mPlayerBState = mixSession.player().getPlayerState(IMixPlayer.PLAYER_B);
                mixSession.player().setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PAUSE);
                mixSession.player().setPlayerState(IMixPlayer.PLAYER_B, IMixPlayer.PlayerState.PAUSE);
                mShouldResumePlayback = true;
            }

            //Stop all the samples
            mixSession.sampler().stopAllVoices(IMixSampler.SAMPLER_A);
            mixSession.sampler().stopAllVoices(IMixSampler.SAMPLER_B);
        }
    }

    public static void handlePrevRequest(){
        MixSession mixSession = MixSession.getInstance();

        if (mixSession != null) {
            //Start / leave fade of
            if (MixSession.getCurrentMode() != Mode.MANUAL) {
                mixSession.engine().changeAudioOutState(false);
                mixSession.autoMixEngine().prevTrack();
            }
        }
    }

    public static void handleNextRequest(){
        MixSession mixSession = MixSession.getInstance();

        if (mixSession != null) {
            //Start / leave fade of
            if (MixSession.getCurrentMode() != Mode.MANUAL) {
                mixSession.engine().changeAudioOutState(false);
                mixSession.autoMixEngine().nextTrack();
            }
        }
    }

    public static void handleTransientRestoreVolume(){
        MixSession mixSession = MixSession.getInstance();

        // Sets back the value saved by the last lower call; getInstance is not null-checked here,
        // so a mode must be set.
        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mTransiantVolumeValue);
    }

    public static void handleTransientLowerVolume(){
        MixSession mixSession = MixSession.getInstance();
        // Each call overwrites the saved level, so lower and restore must alternate for the
        // original volume to come back: two lowers in a row save 0.1 the second time.
        mTransiantVolumeValue = mixSession.mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL);
        //Transient lost, temporarily lower the volume
        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mMinimumTransiantVolumeValue);
    }

    public static void handleRewind(){
        // Seeks relative to the current queue media by 10000 backwards, only outside MANUAL and
        // only when there is current media.
        if(MixSession.getCurrentMode() != Mode.MANUAL) {
            CurrentMedia currentMedia = MediaQueue.currentMedia;
            if (currentMedia != null) {
                currentMedia.doRelativeSeek(-10000);
            }
        }
    }

    public static void handleFastForward(){
        if(MixSession.getCurrentMode() != Mode.MANUAL) {
            CurrentMedia currentMedia = MediaQueue.currentMedia;
            if (currentMedia != null) {
                // Same as handleRewind but forwards, by 10000.
                currentMedia.doRelativeSeek(10000);
            }
        }
    }

    //Midi management

    abstract public DjMixMidiManager midiManager();

    abstract public DjMixMidi midi();

    abstract public DjMixRemoteMedia remoteMedia();

    //Juce framework api
    abstract public DjMixJuce juce();

    abstract public DjMixCollectionCommand collectionCommand();


    abstract public DjMixWaveforms waveforms();

    abstract public MixMediaLoader mediaLoader();

    /** Must be implemented for each MixSession type. */
    public abstract void exit();

}
