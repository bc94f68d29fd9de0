/*
 * Declares the engine-wide operations of a mix backend: start-up with sample rate, buffer size and
 * directory paths, shutdown, caching memory usage, and global switches for sync, limiter,
 * snapping, sampler quantize and audio output.
 */
package com.evlevan.common.djmix;

/**
 * Interface for parts of engine
 */
public interface IMixEngine {

    abstract void setOutputsNumber(int outputsNumber);

    /**
     * Returns a success flag, and the callback context is typed as a plain Object.
     */
    abstract boolean initialize(int sampleRate, int bufferSize, String cacheDirPath,
                                String waveDirPath, String libraryDirPath,
                                String mediaPath, boolean isFirstInstance,
                                boolean highQuality, Object cbContext);

    abstract boolean shutdown();

    abstract void setSyncMode(int syncMode);


    abstract void setMasterLimiter(boolean enable);

    abstract long getTotalMemoryUsedForCaching();


    abstract void setSnapAndQuantize(boolean snapOnOff);


    abstract void setSamplerQuantize(int on);


    abstract void changeAudioOutState(boolean stop);


    abstract boolean hasNeon();

}
