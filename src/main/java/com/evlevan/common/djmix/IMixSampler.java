/*
 * Declares sampler listener registration and a stop-all-voices call, each keyed by an id such as
 * SAMPLER_A (0) or SAMPLER_B (1).
 */
package com.evlevan.common.djmix;

public interface IMixSampler
{
    abstract boolean registerListener(int id,ListenableParam param, String Tag, Object listener);
    public abstract boolean unRegisterListener(int id,Object token);

    public enum ListenableParam {
        NUM_PLAYING_VOICES,
        IS_LOOPING,
        ACTUAL_START
    }

    public final static int SAMPLER_A = 0;
    public final static int SAMPLER_B = 1;

	public abstract void stopAllVoices(int id);
}
