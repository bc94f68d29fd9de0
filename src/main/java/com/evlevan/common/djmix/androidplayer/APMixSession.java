/*
 * Builds the Android-player flavour of the mix session as a single shared instance, handing out
 * the real modules that init creates from a Context. Only the player, auto-mix engine and media
 * loader are created here. The mixer forwards master volume to that player. Engine, sampler, fx
 * and analyser are inline objects that do nothing and return false, 0 or null. Remote media, JUCE
 * and samples managers come from the session returned by MixSession.getDjMixInstance(), and the
 * recorder, MIDI, collection and waveform accessors return null. Callers must run createInstance
 * before use and deleteInstance to shut down.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixMidiManager;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixEngine;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;

/**
 * This singleton exposes the modules used by the Android player implementation of the DjMix SDK
 * and creates and initialises them.
 */
public class APMixSession extends MixSession {

    /**
     * Serves player() and the master-volume path of mixer(); assigned in init and set back to null
     * in exit, so both need init to have run and exit not yet called.
     */
    private APMixPlayer apMixPlayer;
    /**
     * Returned by autoMixEngine(); created in init.
     */
    private APMixAutoEngine apMixAutoEngine;
    /**
     * Returned by mediaLoader(); created in init as an APMixMediaLoader.
     */
    private MixMediaLoader apMixMediaLoader;
    /**
     * Null until createInstance runs and again after deleteInstance, so callers must check it or
     * follow that order.
     */
    public static APMixSession instance;

    /**
     * Create and initialize this SDK implementation singleton
     */
    public static void createInstance(Context context) {
        // Assigned before init so the static reference exists even while the modules are being
        // built.
        instance = new APMixSession();
        instance.init(context);
    }

    /**
     * shutdown and delete this SDK implementation singleton
     */
    public static void deleteInstance() {
        // The null check makes a second deleteInstance, or one with no prior createInstance, do
        // nothing.
        if (instance != null) {
            instance.exit();
            instance = null;
        }
    }

    /**
     * Private so that createInstance is the only way to get a session.
     */
    private APMixSession() {
    }

    /**
     * Builds each module from the given context; the result is false whatever happens, so callers
     * cannot use it to detect success.
     */
    public boolean init(Context context) {
        apMixPlayer = new APMixPlayer(context);
        apMixAutoEngine = new APMixAutoEngine(context);
        apMixMediaLoader = new APMixMediaLoader(context);
        return false;
    }

    @Override
    public void exit() {
        // Only the player is shut down and released here; the auto engine and media loader
        // references stay set.
        apMixPlayer.exit();
        apMixPlayer = null;
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        // Recording is not offered by this session; callers receive null.
        return null;
    }

    /**
     * Dummy engine: every call does nothing and returns a default value.
     */
    private IMixEngine dummyEngine = new IMixEngine() {

        @Override
        public boolean initialize(int sampleRate, int bufferSize, String cacheDirPath, String waveDirPath, String libraryDirPath, String mediaPath, boolean isFirstInstance, boolean highQuality, Object cbContext) {
            return false;
        }

        @Override
        public boolean shutdown() {
            return false;
        }

        @Override
        public void changeAudioOutState(boolean stopAudio) {

        }

        @Override
        public void setMasterLimiter(boolean limiterOn) {

        }

        @Override
        public void setSnapAndQuantize(boolean snapAndQuantize) {

        }

        @Override
        public void setSamplerQuantize(int mode) {

        }

        @Override
        public void setSyncMode(int syncMode) {

        }

        @Override
        public long getTotalMemoryUsedForCaching() {
            return 0;
        }

        @Override
        public boolean hasNeon() {
            return false;
        }

        @Override
        public void setOutputsNumber(int outputsNumber) {

        }

    };

    @Override
    public IMixEngine engine() {
        // Every call on the returned engine does nothing, for example initialize(...) returns
        // false and getTotalMemoryUsedForCaching() returns 0.
        return dummyEngine;
    }

    @Override
    public IMixPlayer player() {
        return apMixPlayer;
    }

    @Override
    public IMixSampler sampler() {
        // Sampler calls are accepted and ignored; listener registration reports false.
        return dummySampler;
    }

    @Override
    public IMixAnalyser analyser() {
        // Analysis is not performed here: bpm and downbeat read as 0, key and peaks as null.
        return dummyAnalyser;
    }

    /**
     * Reads apMixPlayer at call time rather than at construction, so it follows whatever player
     * init created.
     */
    private IMixMixer apMixMixer = new IMixMixer() {
        @Override
        public void setMixerParameter(IMixMixer.Parameters parameter, double value) {
            // Only MASTER_VOL has an effect; every other parameter is silently ignored. Example:
            // setMixerParameter(MASTER_VOL, 0.75) passes 0.75f to setMasterVolume.
            switch (parameter) {
                case MASTER_VOL:
                    apMixPlayer.setMasterVolume((float) value);
                    break;
            }
        }

        @Override
        public double getMixerParameter(IMixMixer.Parameters parameter) {
            // Parameters other than MASTER_VOL read back as 0.0; the player's float volume is
            // widened to double.
            double value = 0.0;
            switch (parameter) {
                case MASTER_VOL:
                    value = apMixPlayer.getMasterVolume();
                    break;
            }
            return value;
        }

        @Override
        public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
            // Mixer change notifications are not supported, so registration always reports false.
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }
    };


    @Override
    public IMixMixer mixer() {
        return apMixMixer;
    }

    @Override
    public IMixFx fx() {
        return dummyFx;
    }

    @Override
    public DjMixRemoteMedia remoteMedia() {
        // Delegated to the session returned by MixSession.getDjMixInstance() rather than provided
        // by this player.
        return MixSession.getDjMixInstance().remoteMedia();
    }

    @Override
    public DjMixJuce juce() {
        return MixSession.getDjMixInstance().juce();
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return apMixMediaLoader;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return apMixAutoEngine;
    }

    @Override
    public DjMixSamplesManager samplesManager(int samplerIdx) {
        // The sampler index is passed through unchanged to the delegated session.
        return MixSession.getDjMixInstance().samplesManager(samplerIdx);
    }

    @Override
    public DjMixMidiManager midiManager() {
        // MIDI management is not available here; callers receive null, and midi() below does the
        // same.
        return null;
    }

    @Override
    public DjMixMidi midi() {
        return null;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        // No collection command support; null is returned, as for waveforms() below.
        return null;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return null;
    }

    private IMixSampler dummySampler = new IMixSampler() {
        @Override
        public void stopAllVoices(int playerIdx) {

        }

        @Override
        public boolean registerListener(int PlayerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };
    private IMixFx dummyFx = new IMixFx() {
        @Override
        public String[] getFxList() {
            // No effects are listed: null is returned, not an empty array.
            return null;
        }

        @Override
        public void selectFx(int playerIdx, int fxIdx) {

        }

        @Override
        public void setFxParam(int playerIdx, double x, double y) {

        }

        @Override
        public void activateFx(int playerIdx, boolean state) {

        }

        @Override
        public boolean registerListener(int PlayerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };
    private IMixAnalyser dummyAnalyser = new IMixAnalyser() {
        @Override
        public void setAnalysisFlags(int analysisType, int flag, boolean value) {

        }

        @Override
        public void analyseTrack(String trackPath, String id) {

        }

        @Override
        public void cancelAnalysis(int index) {

        }

        @Override
        public byte[] getAnalysedPeakArray(int channel) {
            return null;
        }

        @Override
        public float getAnalysedBpm() {
            return 0;
        }

        @Override
        public String getAnalysedKey() {
            return null;
        }

        @Override
        public double getAnalysedDownBeat() {
            return 0;
        }

        @Override
        public void removeAnalysis(String id) {

        }

        @Override
        public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean registerListener(int PlayerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

}
