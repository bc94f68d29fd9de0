/*
 * Stand-in for the native engine's two samplers. It plays no sound; it keeps which pad slots
 * have a voice playing and tells the listeners how many.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixSampler;

import java.util.HashSet;
import java.util.Set;

public class DjMixSampler implements IMixSampler {

    private final DjMixListeners listeners = new DjMixListeners();
    @SuppressWarnings("unchecked")
    private final Set<Integer>[] voices = new Set[]{new HashSet<Integer>(), new HashSet<Integer>()};

    private void fireVoices(int id) {
        listeners.fire(id * 100 + ListenableParam.NUM_PLAYING_VOICES.ordinal(), new float[]{id, voices[id].size()}, 2);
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
    public void stopAllVoices(int id) {
        voices[id].clear();
        fireVoices(id);
    }
}
