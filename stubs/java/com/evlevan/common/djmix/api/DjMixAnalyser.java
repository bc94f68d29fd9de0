/*
 * Stand-in for the native engine's track analyser. It reads the track's peaks from the WAV file;
 * it detects no BPM, beat grid or key, so it reports the 'unknown' values (0 and "").
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixAnalyser;

import java.io.IOException;

public class DjMixAnalyser implements IMixAnalyser {

    /** Listener id base of the listeners registered without a deck */
    private static final int ANY_DECK = 1000;

    private final DjMixListeners listeners = new DjMixListeners();
    private final boolean[] running = new boolean[2];
    private byte[] peaks = new byte[0];
    /** The analysis flags of each analysis mode */
    public final int[] flags = new int[2];

    /** Analyses a track loaded on a deck, or a collection track when deck is -1 */
    void analyse(int deck, WavFile wav) {
        synchronized (this) {
            peaks = wav != null ? wav.peaks : new byte[0];
        }
        if (deck >= 0) {
            running[deck] = true;
            listeners.fire(deck * 100 + ListenableParam.POSITION.ordinal(), wav != null ? wav.durationMs : 0);
            listeners.fire(deck * 100 + ListenableParam.END.ordinal(), wav != null ? 1 : 0);
            running[deck] = false;
        }
        listeners.fire(ANY_DECK + ListenableParam.POSITION.ordinal(), wav != null ? wav.durationMs : 0);
        listeners.fire(ANY_DECK + ListenableParam.END.ordinal(), wav != null ? 1 : 0);
    }

    @Override
    public void removeAnalysis(String mediaId) {
    }

    @Override
    public void analyseTrack(String inputMediaPath, String mediaId) {
        WavFile wav;
        try {
            wav = WavFile.read(inputMediaPath);
        } catch (IOException e) {
            wav = null;
        }
        analyse(-1, wav);
    }

    @Override
    public void cancelAnalysis(int analysisMode) {
    }

    @Override
    public synchronized byte[] getAnalysedPeakArray(int channel) {
        return peaks;
    }

    @Override
    public float getAnalysedBpm() {
        return 0;
    }

    @Override
    public double getAnalysedDownBeat() {
        return 0;
    }

    @Override
    public String getAnalysedKey() {
        return "";
    }

    @Override
    public void setAnalysisFlags(int analysisMode, int analysisFlags, boolean onOff) {
        flags[analysisMode] = onOff ? flags[analysisMode] | analysisFlags : flags[analysisMode] & ~analysisFlags;
    }

    /** True when an analysis runs on that deck */
    @Override
    public boolean registerListener(int deck, ListenableParam param, String tag, Object listener) {
        return running[deck] && listeners.add(deck * 100 + param.ordinal(), tag, listener, 1);
    }

    @Override
    public boolean registerListener(ListenableParam param, String tag, Object listener) {
        return listeners.add(ANY_DECK + param.ordinal(), tag, listener, 1);
    }

    @Override
    public boolean unRegisterListener(int deck, Object token) {
        return listeners.remove(token, deck * 100, deck * 100 + 99);
    }

    @Override
    public boolean unRegisterListener(Object token) {
        return listeners.remove(token, ANY_DECK, ANY_DECK + 99);
    }
}
