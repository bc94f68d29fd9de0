/*
 * Stand-in for the native audio engine's global settings. It opens no audio output; it keeps
 * what it is given.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixEngine;

/**
 * Each setter only stores its value in a public field that can be read back. shutdown also moves
 * the listener generation on, so every DjMixListeners made before it stops calling back.
 */
public class DjMixEngine implements IMixEngine {

    public int outputsNumber = 1;
    public boolean initialized;
    public int syncMode;
    public boolean masterLimiter;
    public boolean snapAndQuantize;
    public int samplerQuantize;
    /** True while the audio out is faded out */
    public boolean audioOutStopped = true;

    @Override
    public void setOutputsNumber(int outputsNumber) {
        this.outputsNumber = outputsNumber;
    }

    @Override
    public boolean initialize(int sampleRate, int bufferSize, String cacheDirPath, String waveDirPath,
                              String libraryDirPath, String mediaPath, boolean isFirstInstance,
                              boolean highQuality, Object cbContext) {
        initialized = true;
        return true;
    }

    @Override
    public boolean shutdown() {
        initialized = false;
        DjMixListeners.shutdown();
        return true;
    }

    @Override
    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    @Override
    public void setMasterLimiter(boolean enable) {
        masterLimiter = enable;
    }

    @Override
    public long getTotalMemoryUsedForCaching() {
        return 0;
    }

    @Override
    public void setSnapAndQuantize(boolean snapOnOff) {
        snapAndQuantize = snapOnOff;
    }

    @Override
    public void setSamplerQuantize(int on) {
        samplerQuantize = on;
    }

    @Override
    public void changeAudioOutState(boolean stop) {
        audioOutStopped = stop;
    }

    @Override
    public boolean hasNeon() {
        return false;
    }
}
