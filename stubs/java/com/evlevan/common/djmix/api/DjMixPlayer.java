/*
 * Stand-in for the native engine's decks (and the sampler's pad slots). It makes no sound: it
 * keeps each slot's track, state, position (moving with time and pitch while playing), cue,
 * pitch, beat grid, loop and locators, answers from that state and calls the listeners back.
 * Tracks are uncompressed WAV files (see WavFile).
 */
package com.evlevan.common.djmix.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evlevan.common.djmix.IMixPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Slots are made on first use for any player number, but only 0 and 1 fire play-state and load
 * events, get analysed and are ticked. Position is the base position plus the uptime elapsed times
 * the speed, 1 + (0.5 − pitch) × 2 × range + bend, so pitch 0.25 with range 0.08 gives 1.04. Each
 * change rebases first, so time already played counts at the old speed. While a deck plays or
 * previews its cue, a 50 ms main-thread tick fires POSITION and pauses the deck at its end.
 * Listener ids are player × 100 plus the ordinal, and most registrations send the current value.
 */
public class DjMixPlayer implements IMixPlayer {

    /** Lengths of the automatic loops, in beats */
    public enum AutoLoopLengthId {
        LOOP_1_16(0.0625), LOOP_1_8(0.125), LOOP_1_4(0.25), LOOP_1_2(0.5), LOOP_1(1), LOOP_2(2),
        LOOP_4(4), LOOP_8(8), LOOP_16(16), LOOP_32(32);

        public final double beats;

        AutoLoopLengthId(double beats) {
            this.beats = beats;
        }
    }

    /** Codes of getLoadingErrorCode, in the order the loader reads them */
    static final int NO_ERROR = 0, UNKNOWN_FORMAT = 4, MISSING_FILE = 8;
    static final int LOCATORS = 8;
    private static final int TICK_MS = 50;

    public static class Slot {
        public String path;
        public String mediaId;
        WavFile wav;
        public PlayerState state = PlayerState.PAUSE;
        double basePosition;
        long baseTime;
        boolean scratching;
        public double pitchValue = 0.5;
        public double pitchRange = 0.08;
        public double bend;
        public int pitchMode;
        public CueState cueState = CueState.OFF;
        boolean cuePreview;
        public double cuePosition;
        public float bpm;
        public double downBeat;
        float editedBpm;
        double editedDownBeat;
        public double loopStart = -1, loopEnd = -1;
        public int loopLengthId = AutoLoopLengthId.LOOP_4.ordinal();
        public int loopMode;
        public final double[] locators = new double[LOCATORS];
        int errorCode;

        Slot() {
            clearTrack();
        }

        /** Forgets the track and what belongs to it; the pitch settings stay */
        void clearTrack() {
            wav = null;
            path = mediaId = null;
            state = PlayerState.PAUSE;
            basePosition = cuePosition = downBeat = editedDownBeat = 0;
            scratching = cuePreview = false;
            cueState = CueState.OFF;
            bpm = editedBpm = 0;
            loopStart = loopEnd = -1;
            Arrays.fill(locators, -1);
        }

        /** The pitch value goes from fastest (0) to slowest (1), 0.5 being the track's tempo */
        double speed() {
            return 1 + (0.5 - pitchValue) * 2 * pitchRange + bend;
        }

        double duration() {
            return wav != null ? wav.durationMs : 0;
        }

        double position(long now) {
            double position = basePosition;
            if ((state == PlayerState.PLAY || cuePreview) && !scratching) {
                position += (now - baseTime) * speed();
                if (loopEnd > loopStart && loopStart >= 0 && position >= loopEnd)
                    position = loopStart + (position - loopStart) % (loopEnd - loopStart);
            }
            return Math.min(position, duration());
        }

        /** Fixes the moving position before a change of state or speed */
        void rebase(long now) {
            basePosition = position(now);
            baseTime = now;
        }
    }

    private final DjMixListeners listeners = new DjMixListeners();
    private final Map<Integer, Slot> slots = new HashMap<Integer, Slot>();
    private final DjMixAnalyser analyser;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticking = false;
            boolean playing = false;
            for (int deck = 0; deck < 2; deck++) {
                Slot slot = slot(deck);
                if (slot.state != PlayerState.PLAY && !slot.cuePreview)
                    continue;
                double position = getPosition(deck);
                if (position >= slot.duration()) {
                    setPlayerState(deck, PlayerState.PAUSE);
                } else {
                    playing = true;
                    fire(deck, ListenableParam.POSITION, position);
                }
            }
            if (playing)
                startTicking();
        }
    };

    public DjMixPlayer(DjMixAnalyser analyser) {
        this.analyser = analyser;
    }

    /** The state of a deck or of a sampler slot */
    public synchronized Slot slot(int player) {
        Slot slot = slots.get(player);
        if (slot == null) {
            slot = new Slot();
            slots.put(player, slot);
        }
        return slot;
    }

    public synchronized double getPosition(int player) {
        return slot(player).position(SystemClock.uptimeMillis());
    }

    private void fire(int player, ListenableParam param, Object... values) {
        listeners.fire(player * 100 + param.ordinal(), values);
    }

    private synchronized void startTicking() {
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    public synchronized void unloadTrack(int player) {
        Slot slot = slot(player);
        boolean wasLoaded = slot.wav != null;
        slot.clearTrack();
        if (wasLoaded && player < 2) {
            fire(player, ListenableParam.PLAYSTATE, 0);
            fire(player, ListenableParam.POSITION, 0.0);
        }
    }

    @Override
    public synchronized void exit() {
        handler.removeCallbacks(tick);
        slots.clear();
    }

    @Override
    public boolean setPlayerTrack(int player, String audioFilePath, String mediaId, int cachingMode, long maxAllowedBytes) {
        WavFile wav;
        int error = NO_ERROR;
        try {
            wav = WavFile.read(audioFilePath);
        } catch (FileNotFoundException e) {
            wav = null;
            error = MISSING_FILE;
        } catch (IOException e) {
            wav = null;
            error = UNKNOWN_FORMAT;
        }
        synchronized (this) {
            Slot slot = slot(player);
            slot.clearTrack();
            slot.errorCode = error;
            if (wav == null)
                return false;
            slot.wav = wav;
            slot.path = audioFilePath;
            slot.mediaId = mediaId;
            slot.baseTime = SystemClock.uptimeMillis();
            if (player < 2) {
                fire(player, ListenableParam.PEAK_HAS_CHANGED, 1);
                fire(player, ListenableParam.CACHING_PROGRESS, 1.0);
                fire(player, ListenableParam.POSITION, 0.0);
                fire(player, ListenableParam.BEATGRID_BPM, 0.0);
            }
        }
        if (player < 2)
            analyser.analyse(player, wav);
        return true;
    }

    @Override
    public synchronized void setPlayerParameter(int player, Parameters parameter, double value) {
        Slot slot = slot(player);
        long now = SystemClock.uptimeMillis();
        slot.rebase(now);
        switch (parameter) {
            case PITCH_VALUE:
                slot.pitchValue = Math.max(0, Math.min(1, value));
                fire(player, ListenableParam.NORMALIZED_PITCH, slot.pitchValue);
                fire(player, ListenableParam.PITCH, slot.speed() - slot.bend);
                break;
            case PITCH_RANGE:
                slot.pitchRange = value;
                fire(player, ListenableParam.PITCHRANGE, value);
                fire(player, ListenableParam.PITCH, slot.speed() - slot.bend);
                break;
            case PITCH_MODE:
                slot.pitchMode = (int) value;
                fire(player, ListenableParam.PITCHMODE, slot.pitchMode);
                break;
            case BEND:
            case BEND_VALUE:
                slot.bend = value;
                fire(player, ListenableParam.PITCHBEND, value);
                break;
            case SEEK_TO:
                slot.basePosition = Math.max(0, Math.min(value, slot.duration()));
                fire(player, ListenableParam.POSITION, slot.basePosition);
                break;
            case LOOP:
                setLoop(player, slot, value > 0);
                break;
            case LOOP_LENGTH:
                slot.loopLengthId = (int) value;
                setLoop(player, slot, slot.loopEnd > slot.loopStart);
                break;
            case LOOP_MODE:
                slot.loopMode = (int) value;
                fire(player, ListenableParam.LOOPMODE, slot.loopMode);
                break;
            case AUTOCUE_POS_MS:
                slot.cuePosition = value;
                fire(player, ListenableParam.CUEPOS, value);
                break;
            case BEATGRID_SET_BPM:
                setBpm(player, slot, (float) value);
                break;
            case BEATGRID_STRETCH:
                setBpm(player, slot, (float) (slot.bpm + value));
                break;
            case BEATGRID_STRETCH_BY_FACTOR:
                setBpm(player, slot, (float) (slot.bpm * value));
                break;
            case BEATGRID_MOVE:
                slot.downBeat += value;
                break;
            case BEATGRID_SET_MASTERDOWNBEAT:
                slot.downBeat = slot.basePosition;
                break;
            case BEATGRID_RESTORE:
                slot.downBeat = slot.editedDownBeat;
                setBpm(player, slot, slot.editedBpm);
                break;
            case BEATGRID_END_EDITING:
                slot.editedBpm = slot.bpm;
                slot.editedDownBeat = slot.downBeat;
                fire(player, ListenableParam.BEATGRID_END, player);
                break;
            default:
                break;
        }
    }

    private void setBpm(int player, Slot slot, float bpm) {
        slot.bpm = Math.max(0, bpm);
        fire(player, ListenableParam.BEATGRID_BPM, (double) slot.bpm);
    }

    private void setLoop(int player, Slot slot, boolean on) {
        if (on && slot.bpm > 0) {
            if (slot.loopEnd <= slot.loopStart)
                slot.loopStart = slot.basePosition;
            double length = AutoLoopLengthId.values()[slot.loopLengthId].beats * 60000 / slot.bpm;
            slot.loopEnd = Math.min(slot.loopStart + length, slot.duration());
        } else {
            slot.loopStart = slot.loopEnd = -1;
        }
        fire(player, ListenableParam.LOOPINFO, loopInfo(slot), 4);
    }

    private static float[] loopInfo(Slot slot) {
        return new float[]{(float) slot.loopStart, (float) slot.loopEnd, slot.loopLengthId, slot.loopEnd > slot.loopStart ? 1 : 0};
    }

    /** Cue pressed: back to the cue point when playing, else the cue point is set here and previews while held */
    @Override
    public synchronized boolean setCueState(int player, CueState newCueState) {
        Slot slot = slot(player);
        if (slot.wav == null)
            return false;
        slot.rebase(SystemClock.uptimeMillis());
        if (newCueState == CueState.ON) {
            if (slot.state == PlayerState.PLAY) {
                setPlayerState(player, PlayerState.PAUSE);
                setPlayerParameter(player, Parameters.SEEK_TO, slot.cuePosition);
            } else {
                slot.cuePosition = slot.basePosition;
                fire(player, ListenableParam.CUEPOS, slot.cuePosition);
                slot.cuePreview = true;
                startTicking();
            }
        } else if (slot.cuePreview) {
            setPlayerState(player, PlayerState.PAUSE);
            setPlayerParameter(player, Parameters.SEEK_TO, slot.cuePosition);
        }
        slot.cueState = newCueState;
        fire(player, ListenableParam.CUESTATE, newCueState == CueState.ON ? 1 : 0);
        return true;
    }

    /** [0] is the BPM, [1] the down beat in ms */
    @Override
    public synchronized void setDbParams(int player, double[] dbParams) {
        Slot slot = slot(player);
        if (dbParams.length > 1)
            slot.downBeat = slot.editedDownBeat = dbParams[1];
        slot.editedBpm = (float) dbParams[0];
        setBpm(player, slot, (float) dbParams[0]);
    }

    @Override
    public synchronized long getTrackDuration(int player) {
        return (long) slot(player).duration();
    }

    /** The deck's downbeat goes to its current position */
    @Override
    public synchronized void setMasterDownBeat(int player) {
        setPlayerParameter(player, Parameters.BEATGRID_SET_MASTERDOWNBEAT, 0);
        fire(player, ListenableParam.MASTERDOWNBEAT, slot(player).downBeat);
    }

    @Override
    public synchronized void setPlayerState(int player, PlayerState state) {
        Slot slot = slot(player);
        if (slot.wav == null)
            return;
        slot.rebase(SystemClock.uptimeMillis());
        slot.cuePreview = false;
        if (state == PlayerState.STOP)
            slot.basePosition = 0;
        slot.state = state;
        if (player < 2) {
            fire(player, ListenableParam.PLAYSTATE, state == PlayerState.PLAY ? 1 : 0);
            if (state == PlayerState.PLAY)
                startTicking();
        }
    }

    @Override
    public synchronized PlayerState getPlayerState(int player) {
        return slot(player).state;
    }

    /** A touch sets the locator at the position when it is free, else jumps to it */
    @Override
    public synchronized void locatorAction(int player, int id, LocatorAction action) {
        Slot slot = slot(player);
        if (slot.wav == null || id < 0 || id >= LOCATORS)
            return;
        slot.rebase(SystemClock.uptimeMillis());
        if (action == LocatorAction.REMOVE) {
            slot.locators[id] = -1;
        } else if (action == LocatorAction.TOUCHED_DOWN) {
            if (slot.locators[id] < 0)
                slot.locators[id] = slot.basePosition;
            else
                setPlayerParameter(player, Parameters.SEEK_TO, slot.locators[id]);
        }
        fire(player, ListenableParam.LOCATORSTATE, locatorInfo(slot), LOCATORS);
    }

    private static float[] locatorInfo(Slot slot) {
        float[] info = new float[LOCATORS];
        for (int i = 0; i < LOCATORS; i++)
            info[i] = (float) slot.locators[i];
        return info;
    }

    /** Start holds the disc, a move shifts the position by the given ms, end lets it go */
    @Override
    public synchronized void scratchEvent(int player, Parameters scratchEvent, double deltaMs, double eventTimeMs) {
        Slot slot = slot(player);
        if (slot.wav == null)
            return;
        long now = SystemClock.uptimeMillis();
        slot.rebase(now);
        if (scratchEvent == Parameters.SCRATCH_START) {
            slot.scratching = true;
        } else if (scratchEvent == Parameters.SCRATCH_MOVE) {
            slot.basePosition = Math.max(0, Math.min(slot.basePosition + deltaMs, slot.duration()));
            fire(player, ListenableParam.POSITION, slot.basePosition);
        } else if (scratchEvent == Parameters.SCRATCH_END) {
            slot.scratching = false;
        }
    }

    @Override
    public boolean registerListener(int player, ListenableParam param, String tag, Object listener) {
        int id = player * 100 + param.ordinal();
        Slot slot;
        double position;
        synchronized (this) {
            slot = slot(player);
            position = getPosition(player);
        }
        switch (param) {
            case POSITION:
                return listeners.add(id, tag, listener, 1, position);
            case PLAYSTATE:
                return listeners.add(id, tag, listener, 1, slot.state == PlayerState.PLAY ? 1 : 0);
            case CUESTATE:
                return listeners.add(id, tag, listener, 1, slot.cueState == CueState.ON ? 1 : 0);
            case CUEPOS:
                return listeners.add(id, tag, listener, 1, slot.cuePosition);
            case NORMALIZED_PITCH:
                return listeners.add(id, tag, listener, 1, slot.pitchValue);
            case PITCH:
                return listeners.add(id, tag, listener, 1, slot.speed() - slot.bend);
            case PITCHRANGE:
                return listeners.add(id, tag, listener, 1, slot.pitchRange);
            case PITCHMODE:
                return listeners.add(id, tag, listener, 1, slot.pitchMode);
            case PITCHBEND:
                return listeners.add(id, tag, listener, 1, slot.bend);
            case MASTERDOWNBEAT:
                return listeners.add(id, tag, listener, 1, slot.downBeat);
            case BEATGRID_BPM:
                return listeners.add(id, tag, listener, 1, (double) slot.bpm);
            case LOCATORSTATE:
                return listeners.add(id, tag, listener, 2, locatorInfo(slot), LOCATORS);
            case LOOPINFO:
                return listeners.add(id, tag, listener, 2, loopInfo(slot), 4);
            case LOOPMODE:
                return listeners.add(id, tag, listener, 1, slot.loopMode);
            case CACHING_PROGRESS:
                return listeners.add(id, tag, listener, 1, slot.wav != null ? 1.0 : 0.0);
            default:
                // PEAK_HAS_CHANGED, BEATGRID_END and PITCHMODE_REQUEST come only with their events
                return listeners.add(id, tag, listener, 1);
        }
    }

    @Override
    public boolean unRegisterListener(int player, Object token) {
        return listeners.remove(token, player * 100, player * 100 + 99);
    }

    @Override
    public synchronized byte[] getPlayerPeakArray(int player, int channel) {
        Slot slot = slot(player);
        return slot.wav != null ? slot.wav.peaks : new byte[0];
    }

    @Override
    public synchronized float getPlayerBpm(int player) {
        return slot(player).bpm;
    }

    @Override
    public synchronized double getPlayerDownBeat(int player) {
        return slot(player).downBeat;
    }

    /** Matches this deck's tempo to the other deck's, when both have a BPM */
    @Override
    public synchronized void syncPlayer(int player) {
        Slot slot = slot(player), other = slot(player == 0 ? 1 : 0);
        if (slot.bpm <= 0 || other.bpm <= 0 || slot.pitchRange <= 0)
            return;
        double speed = other.bpm * (other.speed() - other.bend) / slot.bpm;
        setPlayerParameter(player, Parameters.PITCH_VALUE, 0.5 - (speed - 1) / (2 * slot.pitchRange));
    }

    @Override
    public synchronized int getLoadingErrorCode(int player) {
        return slot(player).errorCode;
    }
}
