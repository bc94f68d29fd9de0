/*
 * Stand-in for the native engine's mixer. It mixes no audio; it keeps each parameter and calls
 * the listeners of the matching control back. Its VU meters show each playing deck's track level
 * at the play position (the track's peaks) times the deck's volume.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps every mixer parameter in a map. Master, deck, sampler-gain and monitor volumes start at 1;
 * crossfader, deck gains, EQs and monitor mix start at 0.5; the rest start at 0. MASTER_VOL_UP and
 * MASTER_VOL_DOWN add or subtract their value from MASTER_VOL, clamped to 0..1, so 0.9 up 0.2
 * gives 1. A change fires its control's listeners with the new value, and registering sends the
 * current value at once. The VU meters are recomputed on each play-state or position event of
 * either deck.
 */
public class DjMixMixer implements IMixMixer {

    private final DjMixListeners listeners = new DjMixListeners();
    private final Map<Parameters, Double> values = new EnumMap<Parameters, Double>(Parameters.class);
    private final DjMixPlayer player;

    public DjMixMixer(DjMixPlayer player) {
        this.player = player;
        for (Parameters parameter : Parameters.values())
            values.put(parameter, 0.0);
        for (Parameters parameter : new Parameters[]{Parameters.MASTER_VOL, Parameters.VOLUME_A, Parameters.VOLUME_B,
                Parameters.SAMPLER_GAIN_A, Parameters.SAMPLER_GAIN_B, Parameters.MONITOR_VOL})
            values.put(parameter, 1.0);
        for (Parameters parameter : new Parameters[]{Parameters.CROSS_FADER, Parameters.GAIN_A, Parameters.GAIN_B,
                Parameters.EQ_BASS_A, Parameters.EQ_BASS_B, Parameters.EQ_MID_A, Parameters.EQ_MID_B,
                Parameters.EQ_TREBBLE_A, Parameters.EQ_TREBBLE_B, Parameters.MONITOR_MIX})
            values.put(parameter, 0.5);
        for (int deck = 0; deck < 2; deck++) {
            player.registerListener(deck, IMixPlayer.ListenableParam.PLAYSTATE, "deckChanged", this);
            player.registerListener(deck, IMixPlayer.ListenableParam.POSITION, "deckChanged", this);
        }
    }

    /** A deck played on or stopped: the VU meters show the decks' levels {A, B}, 0..1 */
    private void deckChanged(double value) {
        float[] levels = new float[2];
        for (int deck = 0; deck < 2; deck++) {
            if (player.getPlayerState(deck) != IMixPlayer.PlayerState.PLAY)
                continue;
            byte[] peaks = player.getPlayerPeakArray(deck, 0);
            int index = (int) (player.getPosition(deck) / WavFile.PEAK_MS);
            if (index < peaks.length)
                levels[deck] = (float) (peaks[index] / 127.0
                        * getMixerParameter(deck == 0 ? Parameters.VOLUME_A : Parameters.VOLUME_B));
        }
        listeners.fire(ListenableParam.VU_METERS.ordinal(), levels);
    }

    /** The control that a parameter moves, or null */
    private static ListenableParam listenable(Parameters parameter) {
        switch (parameter) {
            case MASTER_VOL: case MASTER_VOL_UP: case MASTER_VOL_DOWN: return ListenableParam.MASTERVOL;
            case CROSS_FADER: return ListenableParam.CROSSFADER;
            case GAIN_A: return ListenableParam.GAINA;
            case GAIN_B: return ListenableParam.GAINB;
            case SAMPLER_GAIN_A: return ListenableParam.SAMPLER_GAINA;
            case SAMPLER_GAIN_B: return ListenableParam.SAMPLER_GAINB;
            case VOLUME_A: return ListenableParam.VOLUMEA;
            case VOLUME_B: return ListenableParam.VOLUMEB;
            case EQ_BASS_A: return ListenableParam.BASS_A;
            case EQ_BASS_B: return ListenableParam.BASS_B;
            case EQ_MID_A: return ListenableParam.MID_A;
            case EQ_MID_B: return ListenableParam.MID_B;
            case EQ_TREBBLE_A: return ListenableParam.TREBLE_A;
            case EQ_TREBBLE_B: return ListenableParam.TREBLE_B;
            case MONITOR_A: return ListenableParam.CUE_MONITOR_A;
            case MONITOR_B: return ListenableParam.CUE_MONITOR_B;
            case MONITOR_MIX: return ListenableParam.CUE_MONITOR_MIX;
            case MONITOR_VOL: return ListenableParam.CUE_MONITOR_VOL;
            default: return null;
        }
    }

    @Override
    public void setMixerParameter(Parameters parameter, double value) {
        double current;
        synchronized (this) {
            if (parameter == Parameters.MASTER_VOL_UP || parameter == Parameters.MASTER_VOL_DOWN) {
                double step = parameter == Parameters.MASTER_VOL_UP ? value : -value;
                parameter = Parameters.MASTER_VOL;
                value = Math.max(0, Math.min(1, values.get(parameter) + step));
            }
            values.put(parameter, value);
            current = value;
        }
        ListenableParam param = listenable(parameter);
        if (param != null)
            listeners.fire(param.ordinal(), current);
    }

    @Override
    public synchronized double getMixerParameter(Parameters parameter) {
        return values.get(parameter);
    }

    @Override
    public boolean registerListener(ListenableParam param, String logTag, Object listener) {
        for (Parameters parameter : Parameters.values()) {
            if (listenable(parameter) == param)
                return listeners.add(param.ordinal(), logTag, listener, 1, getMixerParameter(parameter));
        }
        // VU_METERS comes only with the sound
        return listeners.add(param.ordinal(), logTag, listener, 1);
    }

    @Override
    public boolean unRegisterListener(Object token) {
        return listeners.remove(token);
    }
}
