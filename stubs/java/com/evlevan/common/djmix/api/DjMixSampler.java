/*
 * Stand-in for the native engine's two samplers. It plays no sound; it keeps which pad slots
 * have a voice playing and tells the listeners how many. A voice plays its slot's sample (loaded
 * in the player's slot) for the sample's duration, or until stopped when it loops.
 */
package com.evlevan.common.djmix.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evlevan.common.djmix.IMixSampler;

import java.util.HashMap;
import java.util.Map;

public class DjMixSampler implements IMixSampler {

    /** A playing slot; it runs at its end unless it loops */
    private class Voice implements Runnable {
        final int id;
        final int slot;
        final long startTime;
        final double duration;
        boolean looping;

        Voice(int id, int slot, double duration, boolean looping) {
            this.id = id;
            this.slot = slot;
            this.duration = duration;
            this.looping = looping;
            startTime = SystemClock.uptimeMillis();
        }

        /** Ends at the end of the pass it is in */
        void scheduleEnd() {
            handler.removeCallbacks(this);
            if (!looping) {
                long played = SystemClock.uptimeMillis() - startTime;
                long passes = Math.max(1, (long) Math.ceil(played / duration));
                handler.postAtTime(this, startTime + (long) (passes * duration));
            }
        }

        @Override
        public void run() {
            stopSample(id, slot);
        }
    }

    private final DjMixListeners listeners = new DjMixListeners();
    @SuppressWarnings("unchecked")
    private final Map<Integer, Voice>[] voices = new Map[]{new HashMap<Integer, Voice>(), new HashMap<Integer, Voice>()};
    private final DjMixPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DjMixSampler(DjMixPlayer player) {
        this.player = player;
    }

    private void fireVoices(int id) {
        listeners.fire(id * 100 + ListenableParam.NUM_PLAYING_VOICES.ordinal(), new float[]{id, voices[id].size()}, 2);
    }

    /** Plays a slot's sample on a sampler from its start; false when the slot holds none */
    public synchronized boolean playSample(int id, int slot, boolean looping) {
        double duration = player.slot(slot).duration();
        if (duration <= 0)
            return false;
        Voice old = voices[id].get(slot);
        if (old != null)
            handler.removeCallbacks(old);
        Voice voice = new Voice(id, slot, duration, looping);
        voices[id].put(slot, voice);
        voice.scheduleEnd();
        fireVoices(id);
        return true;
    }

    public synchronized void stopSample(int id, int slot) {
        Voice voice = voices[id].remove(slot);
        if (voice != null) {
            handler.removeCallbacks(voice);
            fireVoices(id);
        }
    }

    /** A playing voice that stops looping ends with its current pass */
    public synchronized void setSampleLooping(int id, int slot, boolean looping) {
        Voice voice = voices[id].get(slot);
        if (voice != null) {
            voice.looping = looping;
            voice.scheduleEnd();
        }
    }

    public synchronized boolean isSamplePlaying(int id, int slot) {
        return voices[id].containsKey(slot);
    }

    @Override
    public boolean registerListener(int id, ListenableParam param, String tag, Object listener) {
        if (param == ListenableParam.NUM_PLAYING_VOICES)
            return listeners.add(id * 100 + param.ordinal(), tag, listener, 2, new float[]{id, voices[id].size()}, 2);
        return listeners.add(id * 100 + param.ordinal(), tag, listener, 1);
    }

    @Override
    public boolean unRegisterListener(int id, Object token) {
        return listeners.remove(token, id * 100, id * 100 + 99);
    }

    @Override
    public synchronized void stopAllVoices(int id) {
        for (Voice voice : voices[id].values())
            handler.removeCallbacks(voice);
        voices[id].clear();
        fireVoices(id);
    }
}
