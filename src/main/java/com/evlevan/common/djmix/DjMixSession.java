/*
 * Builds and owns the engine modules of one session. createInstance replaces the static instance
 * and runs init. init calls the initializer's class hook and its general setup, creates the engine
 * and then the modules, and finally calls the instance hook once they all exist. The static
 * settings inherited from MixSession (sample folders, record folder, MIDI and waveform flags, time
 * stretch) are read during init, so they must be in place beforehand. exit runs the initializer's
 * exit hook, then tears the modules down. The accessors return the modules as built, so the
 * optional ones are null when their setting is off.
 */
package com.evlevan.common.djmix;

import android.content.Context;

import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixMixer;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.MediaQueue;

import java.io.File;

/**
 * The session of the DJ engine, for the AUTOMIX and MANUAL modes. This singleton creates the
 * engine's modules with the configuration that MixSession's setters store, and hands them out.
 */
public class DjMixSession extends MixSession {

    /**
     * What the app gives the engine: its native configuration and the hooks run around the
     * session's creation.
     */
    public interface DjMixInitializer {
        void doInitialisation();

        String[][] getRemoteMediaConfiguration();

        String getUniqueAppId();

        String getMode();

        /** Called first, to set MixSession's static configuration */
        void initMixSessionClass();

        /** Called once the modules exist */
        void initMixSessionInstance();

        void exitMixSessionInstance();
    }

    /**
     * Set by createInstance and cleared by deleteInstance.
     */
    public static DjMixSession instance;

    private DjMixInitializer initializer;
    private DjMixEngine engine;
    private DjMixPlayer player;
    private DjMixMixer mixer;
    private DjMixAnalyser analyser;
    private DjMixFx fx;
    private DjMixSampler sampler;
    private DjMixSamplesManager samplesManager;
    private DjMixMidiManager midiManager;
    private DjMixMidi midi;
    private DjMixWaveforms waveforms;
    private DjMixRemoteMedia remoteMedia;
    private DjMixJuce juce;
    private DjMixCollectionCommand collectionCommand;
    private DjMixMediaLoader mediaLoader;
    private DjMixAutoDj autoMixEngine;
    private DjMixRecorder recorder;

    /**
     * Creates the session. The audio engine is started only when a DJ mode is allowed; the
     * modules exist in any case, for the player session delegates to some of them.
     */
    public static void createInstance(Context context, DjMixInitializer initializer, boolean startEngine) {
        // Any earlier instance is replaced here without its exit being called; deleteInstance is
        // what shuts a session down.
        instance = new DjMixSession();
        instance.init(context.getApplicationContext(), initializer, startEngine);
    }

    public static void deleteInstance() {
        if (instance != null) {
            instance.exit();
            instance = null;
        }
    }

    private DjMixSession() {
    }

    /** The folder under which the configured sample and record folders live */
    private static File baseDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used then.
        return dir != null ? dir : context.getFilesDir();
    }

    private void init(Context context, DjMixInitializer initializer, boolean startEngine) {
        this.initializer = initializer;
        // Runs before init reads any of the static settings below.
        initializer.initMixSessionClass();
        initializer.doInitialisation();

        File base = baseDir(context);
        engine = new DjMixEngine();
        // When startEngine is false the engine object still exists uninitialized, and exit still
        // calls shutdown on it.
        if (startEngine) {
            engine.initialize(44100, 512, context.getCacheDir().getPath(), new File(base, "waveforms").getPath(),
                    base.getPath(), base.getPath(), true, enableTimeStretch, initializer);
        }
        analyser = new DjMixAnalyser();
        // Construction order matters: the player takes the analyser, and the mixer and sampler
        // take the player.
        player = new DjMixPlayer(analyser);
        mixer = new DjMixMixer(player);
        fx = new DjMixFx();
        sampler = new DjMixSampler(player);
        // A null sampleDirs gives an empty array, so the samples manager exists with no banks.
        File[] sampleFolders = new File[sampleDirs != null ? sampleDirs.length : 0];
        for (int i = 0; i < sampleFolders.length; i++) {
            sampleFolders[i] = new File(base, sampleDirs[i]);
        }
        samplesManager = new DjMixSamplesManager(sampleFolders);
        if (recordDir != null) {
            // Left null without a record folder, so recorder() then returns null.
            recorder = new DjMixRecorder(new File(base, recordDir));
        }
        if (handleMidi) {
            midiManager = new DjMixMidiManager();
            midi = new DjMixMidi();
        }
        if (handleWaveforms) {
            waveforms = new DjMixWaveforms();
        }
        remoteMedia = new DjMixRemoteMedia(context, initializer.getRemoteMediaConfiguration(), initializer.getUniqueAppId());
        juce = new DjMixJuce(context);
        collectionCommand = new DjMixCollectionCommand();
        // The returned queue is not kept; the call is made only for its effect with the
        // application context.
        MediaQueue.getInstance(context);
        mediaLoader = new DjMixMediaLoader(context);
        autoMixEngine = new DjMixAutoDj(context);

        // Called last, so this hook can reach every module through the accessors.
        initializer.initMixSessionInstance();
    }

    @Override
    public void exit() {
        // The initializer's exit hook runs while the modules are still up.
        initializer.exitMixSessionInstance();
        // The auto DJ stops receiving mode changes before the loader and player exit.
        MixSession.unRegisterModeListener(autoMixEngine);
        mediaLoader.exit(this);
        player.exit();
        // The engine shuts down last, after the modules that work with it.
        engine.shutdown();
    }

    @Override
    public IMixEngine engine() {
        return engine;
    }

    @Override
    public IMixPlayer player() {
        return player;
    }

    @Override
    public IMixMixer mixer() {
        return mixer;
    }

    @Override
    public IMixAnalyser analyser() {
        return analyser;
    }

    @Override
    public IMixFx fx() {
        return fx;
    }

    @Override
    public IMixSampler sampler() {
        return sampler;
    }

    @Override
    public DjMixSamplesManager samplesManager(int samplerIdx) {
        // Both samplers share the banks of the sample folders
        return samplesManager;
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return recorder;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return autoMixEngine;
    }

    @Override
    public DjMixMidiManager midiManager() {
        return midiManager;
    }

    @Override
    public DjMixMidi midi() {
        return midi;
    }

    @Override
    public DjMixRemoteMedia remoteMedia() {
        return remoteMedia;
    }

    @Override
    public DjMixJuce juce() {
        return juce;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return collectionCommand;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return waveforms;
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return mediaLoader;
    }
}
