/*
 * Declares per-deck playback control, with every call taking a deck index such as PLAYER_A (0) or
 * PLAYER_B (1). Parameters name numeric commands sent through setPlayerParameter, while dedicated
 * methods cover track loading, play, pause and stop state, cue state, locators and scratch events.
 * The getters return the loaded track's duration, peaks, BPM, downbeat and loading error code.
 * ListenableParam names the values a listener can follow per deck, and unregistering is scoped by
 * deck in the same way.
 */
package com.evlevan.common.djmix;

public interface IMixPlayer {

    final static int PLAYER_A = 0;
    final static int PLAYER_B = 1;

    public enum ListenableParam {
        POSITION,
        PLAYSTATE,
        CUESTATE,
        CUEPOS,
        NORMALIZED_PITCH,
        PITCH, PITCHRANGE, PITCHMODE, PITCHMODE_REQUEST, PITCHBEND,
        PEAK_HAS_CHANGED,
        MASTERDOWNBEAT,
        BEATGRID_BPM,
        BEATGRID_END,
        LOCATORSTATE,
        LOOPINFO,
        LOOPMODE,
        CACHING_PROGRESS,
    }

    /**
     * Each entry is sent with a single double, so one-shot actions such as SEEK_TO or
     * BEATGRID_RESTORE still carry a value argument.
     */
    public enum Parameters {
        PITCH_VALUE,
        PITCH_RANGE,
        PITCH_MODE,
        SCRATCH_START, SCRATCH_MOVE, SCRATCH_END,
        SEEK_TO,
        LOOP, LOOP_LENGTH,
        LOOP_MODE,
        BEND,
        BEND_VALUE,
        AUTOCUE_POS_MS,

        BEATGRID_STRETCH,
        BEATGRID_STRETCH_BY_FACTOR,
        BEATGRID_MOVE,
        BEATGRID_SET_BPM,
        BEATGRID_SET_MASTERDOWNBEAT,
        BEATGRID_RESTORE,
        BEATGRID_END_EDITING,
    }

    enum LocatorAction {
        TOUCHED_DOWN,
        TOUCHED_UP,
        REMOVE
    }

    enum CueState {
        OFF,
        ON
    }

    enum PlayerState {
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Unload the track from this player's deck.
     */
    public abstract void unloadTrack(int player);

    public abstract void exit();

    /**
     * 
     * @param player
     * @param audioFilePath
     * @param mediaId
     * @param cachingMode
     * @param maxAllowedBytes
     * @return
     */
    public abstract boolean setPlayerTrack(int player, String audioFilePath, String mediaId,
                                           int cachingMode, long maxAllowedBytes);

    public abstract void setPlayerParameter(int player, Parameters parameter, double value);

    /**
     * Force a cue state
     */
    public abstract boolean setCueState(int player, CueState newCueState);

    public abstract void setDbParams(int player, double[] dbParams);

    public abstract long getTrackDuration(int player);

    abstract public void setMasterDownBeat(int player);

    /**
     * State
     */
    public abstract void setPlayerState(int player, PlayerState state);

    public abstract PlayerState getPlayerState(int player);

    public abstract void locatorAction(int player, int id, LocatorAction action);


    /**
     * The event kind is passed as a Parameters constant, where the SCRATCH_START, SCRATCH_MOVE and
     * SCRATCH_END entries fit, together with a delta and an event time in milliseconds.
     */
    abstract public void scratchEvent(int player, Parameters scratchEvent, double deltaMs, double eventTimeMs);


    public abstract boolean registerListener(int player, ListenableParam param, String Tag,
            Object listener);

    public abstract boolean unRegisterListener(int player, Object token);

    abstract public byte[] getPlayerPeakArray(int player,int channel);

    abstract public float getPlayerBpm(int player);

    abstract public double getPlayerDownBeat(int player);

    abstract public void syncPlayer(int player);

    abstract public int getLoadingErrorCode(int player);


}
