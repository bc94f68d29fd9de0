/*
 * Declares the two-deck mixer control surface. Parameters name values written and read as doubles
 * through setMixerParameter and getMixerParameter, and ListenableParam names the values a listener
 * can follow. Because registerListener returns only a boolean, unregistering takes a token object
 * rather than a returned handle. The nested Utility returns EQ and gain to 0.5 through the
 * MixSession singleton's mixer.
 */
package com.evlevan.common.djmix;

public interface IMixMixer {

    public enum ListenableParam {
        MASTERVOL,

        CROSSFADER,

        VU_METERS,

        VOLUMEA, VOLUMEB,

        GAINA, GAINB,

        BASS_A, BASS_B, MID_A, MID_B, TREBLE_A, TREBLE_B,

        CUE_MONITOR_A, CUE_MONITOR_B,
        CUE_MONITOR_MIX, CUE_MONITOR_VOL,

        SAMPLER_GAINA, SAMPLER_GAINB
    }

    public enum Parameters {
        MASTER_VOL, MASTER_VOL_UP, MASTER_VOL_DOWN,

        CROSS_FADER,

        GAIN_A, GAIN_B,
        SAMPLER_GAIN_A, SAMPLER_GAIN_B,

        VOLUME_A, VOLUME_B,

        EQ_PRESET,

        EQ_BASS_A, EQ_BASS_B,
        EQ_MID_A, EQ_MID_B,
        EQ_TREBBLE_A, EQ_TREBBLE_B,

        MIX_MODE,

        MONITOR_A, MONITOR_B,
        MONITOR_MIX,
        MONITOR_VOL,
        INVERT_SPLIT_MONO
    }

    /**
     * Mixer action
     */
    public abstract void setMixerParameter(Parameters parameter, double value);

    public abstract double getMixerParameter(Parameters parameter);


    public abstract boolean registerListener(ListenableParam param, String LogTag, Object listener);

    public abstract boolean unRegisterListener(Object token);

    /**
     * Each call fetches the mixer from the MixSession singleton again instead of holding a
     * reference.
     */
    class Utility {
        /**
         * Resets bass, mid, treble and gain on both decks; volumes, crossfader, monitor and master
         * volume are left as they are.
         */
        public static void resetAll() {
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_BASS_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_BASS_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_MID_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_MID_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_TREBBLE_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_TREBBLE_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.GAIN_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(Parameters.GAIN_B, 0.5);
        }

        /**
         * Index 0 resets deck A; any other value, including negatives or 2, resets deck B.
         */
        public static void reset(int index) {
            if (index == 0) {
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_BASS_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_MID_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_TREBBLE_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.GAIN_A, 0.5);
            } else {
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_BASS_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_MID_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.EQ_TREBBLE_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(Parameters.GAIN_B, 0.5);
            }
        }
    }

}
