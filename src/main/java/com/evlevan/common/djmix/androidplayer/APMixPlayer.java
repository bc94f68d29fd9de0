/*
 * Plays two decks, indexed 0 and 1, each backed by its own Android MediaPlayer. setPlayerTrack
 * creates a player and prepares it synchronously, setPlayerState moves a deck through the MP_STATE
 * values, and onPrepared completes any start or seek that was deferred while preparing. While any
 * deck plays, a Runnable posted on the handler every callbackPeriod ms reports positions to
 * inherited listeners, which are keyed by id 100 * deck + ListenableParam ordinal. The master
 * volume is applied to both decks and again to each player as it finishes preparing. Mixing
 * features such as cues, locators, sync, BPM and peaks do nothing or return fixed values.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.mvlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APMixPlayer extends DjMixLikeListening implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IMixPlayer {

    /**
     * Delay in milliseconds between position reports, because Handler.postDelayed takes
     * milliseconds.
     */
    public static final int callbackPeriod = 50;
    // Static flag declaration
    private static boolean noscratchToastDisplayed = false;
    /**
     * Reports the position of each playing deck under id 100 * deck + POSITION ordinal, so deck
     * 1's id is 100 plus that ordinal. It re-posts itself only while some deck plays. Once both
     * decks stop the chain ends, and startPlayer starts it again.
     */
    private Runnable periodicPositionGetter = new Runnable() {

        @Override
        public void run() {
            // Locks the player instance, the same monitor that allocateMP holds.
            synchronized (APMixPlayer.this) {
                if (isPlaying(0))
                    callListeners(100 * 0 + ListenableParam.POSITION.ordinal(), (double) mediaPlayer[0].getCurrentPosition());
                if (isPlaying(1))
                    callListeners(100 * 1 + ListenableParam.POSITION.ordinal(), (double) mediaPlayer[1].getCurrentPosition());
            }

            // Rescheduling happens outside the lock, and only if a deck is still playing at this
            // moment.
            if (isPlaying()) handler.postDelayed(this, callbackPeriod);
        }
    };

    /**
     * Internal states of the available Media Player
     **/
    protected MP_STATE[] mpState = new MP_STATE[2];
    // temp variable used for the process of seeking and updating position
    private int[] positionToStart = new int[2];
    // the media players used in this class
    private MediaPlayer[] mediaPlayer = new MediaPlayer[2];
    // the current handler (usually assigned to the UI thread Handler)
    private Handler handler = new Handler();
    // any listener of completion to assign at creation of mediaPlayer
    private MediaPlayer.OnCompletionListener completionListener = null;
    /**
     * Receives preparing and prepared notices with the deck index, from startPreparing and
     * onPrepared.
     */
    Listener listener = null;
    // the master volume value
    private float mMasterVolumeValue = 1f;
    /**
     * Used to resolve track URIs in setDataSource and to show toasts.
     */
    private Context context;

    /**
     * No MediaPlayer exists until a track is loaded, so every deck starts null and in MP_IDLE.
     */
    public APMixPlayer(Context _context) {
        context = _context;
        for (int i = 0; i < mediaPlayer.length; i++) {
            mediaPlayer[i] = null;
            mpState[i] = MP_STATE.MP_IDLE;
        }
    }

    public void setListener(Listener _listener) {
        listener = _listener;
    }

    /**
     * Registers this object for prepared and error callbacks, so onPrepared can find the deck by
     * comparing player identity.
     */
    private synchronized MediaPlayer allocateMP() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        return mp;
    }

    @Override
    public long getTrackDuration(int playerIdx) {
        // Duration is in milliseconds, and an empty deck reports 0.
        return mediaPlayer[playerIdx] == null ? 0 : mediaPlayer[playerIdx].getDuration();
    }

    @Override
    public void exit() {
        // Each loaded deck is stopped, released and set to null, while its mpState entry keeps its
        // last value.
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].stop();
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }
    }

    public boolean isPlaying(int playerIdx) {
        // An IllegalStateException from a player in a bad state counts as not playing.
        try {
            return mediaPlayer[playerIdx] != null && mediaPlayer[playerIdx].isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPlaying() {
        return isPlaying(0) || isPlaying(1);
    }

    /**
     * Matches by reference, so a player that is not attached to either deck yields -1.
     */
    public int getDeck(MediaPlayer mp) {
        int i = 0;
        for (i = 0; i < mediaPlayer.length; i++) {
            if (mp == mediaPlayer[i])
                return i;

        }
        return -1;
    }

    @Override
    public void unloadTrack(int playerIdx) {
        // An empty deck is left untouched. Otherwise the player is reset and released, and the
        // deck returns to MP_IDLE.
        if (mediaPlayer[playerIdx] != null) {
            mediaPlayer[playerIdx].reset();
            mediaPlayer[playerIdx].release();
            mpState[playerIdx] = MP_STATE.MP_IDLE;
            mediaPlayer[playerIdx] = null;
        }
    }

    @Override
    public PlayerState getPlayerState(int playerIdx) {
        // Only PLAY or PAUSE is reported. A stopped, preparing or empty deck reads as PAUSE.
        return isPlaying(playerIdx) ? PlayerState.PLAY : PlayerState.PAUSE;
    }

    @Override
    public void setPlayerState(int playerIdx, PlayerState state) {
        // An empty deck ignores every request and sends no PLAYSTATE notice.
        if (mediaPlayer[playerIdx] != null) {
            if (state == PlayerState.PLAY) {
                // A deck that is already started, or already waiting to start, ignores a second
                // PLAY.
                if (mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING || mpState[playerIdx] == MP_STATE.MP_STARTED) {
                    return;
                } else {
                    // An MP_INITIALIZED deck is prepared synchronously first. If it is still
                    // MP_PREPARING after that call, the start is deferred to onPrepared.
                    if (mpState[playerIdx] == MP_STATE.MP_INITIALIZED) {
                        startPreparing(playerIdx, true, false);
                    }
                    if (mpState[playerIdx] == MP_STATE.MP_PREPARING) {
                        mpState[playerIdx] = MP_STATE.MP_START_AFTER_PREPARING;
                        return;
                    } else {
                        // The player is started at its current position. Clearing positionToStart
                        // keeps a later onPrepared, for example after STOP, from seeking back to
                        // an old request.
                        positionToStart[playerIdx] = 0;
                        startPlayer(playerIdx);
                        mpState[playerIdx] = MP_STATE.MP_STARTED;
                    }
                }
            } else if (state == PlayerState.STOP) {
                // STOP leaves positionToStart as it was, so when the asynchronous prepare
                // finishes, onPrepared seeks to the last requested position and leaves the deck in
                // MP_PREPARED.
                mediaPlayer[playerIdx].stop();
                mpState[playerIdx] = MP_STATE.MP_PREPARING;
                mediaPlayer[playerIdx].prepareAsync();
            } else if (state == PlayerState.PAUSE) {
                // PAUSE does nothing while preparing. A deferred start is cancelled by dropping
                // back to MP_PREPARING, so onPrepared only prepares the deck.
                if (mpState[playerIdx] != MP_STATE.MP_PREPARING) {
                    if (mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING) {
                        mpState[playerIdx] = MP_STATE.MP_PREPARING;
                    } else {
                        mediaPlayer[playerIdx].pause();
                        mpState[playerIdx] = MP_STATE.MP_PAUSED;
                    }
                }
            }
            // The notice carries the real playing flag, so a deferred start reports 0 until
            // onPrepared starts the player.
            callListeners(100 * playerIdx + ListenableParam.PLAYSTATE.ordinal(), isPlaying(playerIdx) ? 1 : 0);
        }
    }

    @Override
    public boolean setCueState(int playerIdx, CueState state) {
        return true;
    }

    @Override
    public void locatorAction(int playerIdx, int locatorIdx, LocatorAction action) {
        // Not Supported
    }

    @Override
    public void syncPlayer(int playerIdx) {
        // does nothing currently...
    }

    @Override
    public void setMasterDownBeat(int playerIdx) {
        // There is no synchronization, thus no downbeat marker to be set
    }

    @Override
    public void scratchEvent(int playerIdx, Parameters parameter, double deltaPosition, double time) {
        // The flag is static, so the toast is shown at most once per process, and only on
        // SCRATCH_START.
        if (parameter == Parameters.SCRATCH_START && !noscratchToastDisplayed) {
            noscratchToastDisplayed = true;
            Toast.makeText(context, R.string.scratching_is_disabled_in_no_mix_mode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setPlayerParameter(int playerIdx, Parameters parameter, double value) {
        switch (parameter) {
            case SEEK_TO:
                // The value is clamped to the track: -20 becomes 0, and 500000 on a 300000 ms
                // track becomes 300000.
                int requestedPosMs = (int) (value);
                if (requestedPosMs < 0) requestedPosMs = 0;
                if (requestedPosMs > getTrackDuration(playerIdx))
                    requestedPosMs = (int) getTrackDuration(playerIdx);
                positionToStart[playerIdx] = requestedPosMs;
                // Relies on enum order, so MP_PREPARED and every state after it seek at once.
                // Earlier states, including MP_START_AFTER_PREPARING, keep the position for
                // onPrepared to apply.
                if (mpState[playerIdx].ordinal() >= MP_STATE.MP_PREPARED.ordinal()) {
                    mediaPlayer[playerIdx].seekTo(positionToStart[playerIdx]);
                    callListeners(100 * playerIdx + ListenableParam.POSITION.ordinal(), (double) mediaPlayer[playerIdx].getCurrentPosition());
                }
                break;

        }

    }

    @Override
    public boolean setPlayerTrack(int playerIdx, String trackPath, String trackUniqueId, int cachingMode, long maxAllowedBytes) {
        // Errors from setDataSource are only logged, and the player is still handed to
        // setMediaPlayer. The method always returns true.
        MediaPlayer mp = null;
        positionToStart[playerIdx] = 0;

        try {
            mp = allocateMP();
            mp.setDataSource(context, Uri.parse(trackPath));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        setMediaPlayer(playerIdx, mp, false);
        return true;
    }

    /**
     * Unloads the previous track first, then attaches the completion listener and prepares
     * synchronously. A null player leaves the deck empty in MP_IDLE. isFromRdio is passed to
     * startPreparing as rdioPatch.
     */
    public void setMediaPlayer(int playerIdx, MediaPlayer mp, boolean isFromRdio) {
        unloadTrack(playerIdx);
        mediaPlayer[playerIdx] = mp;
        if (mp != null) mp.setOnCompletionListener(completionListener);
        positionToStart[playerIdx] = 0;
        if (mp != null) {
            mpState[playerIdx] = MP_STATE.MP_INITIALIZED;
            startPreparing(playerIdx, true, isFromRdio);
        }
    }

    @Override
    public int getLoadingErrorCode(int playerIdx) {
        return 0;
    }

    @Override
    public void setDbParams(int playerIdx, double[] dbParams) {
        // Not Supported
    }


    @Override
    public byte[] getPlayerPeakArray(int playerIdx, int channel) {
        // NOT Supported
        return null;
    }

    @Override
    public float getPlayerBpm(int playerIdx) {
        // Not Supported
        return 0;
    }

    @Override
    public double getPlayerDownBeat(int playerIdx) {
        // Not Supported
        return 0;
    }


    /**
     * Listeners are stored under 100 * deck + ordinal and are immediately sent the current value:
     * position in ms, or 1 or 0 for playing. Only POSITION and PLAYSTATE are accepted, and any
     * other param returns false.
     */
    @Override
    public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
        // type of the callback argument; stays null for unsupported params
        Class<?> paramClass = null;
        switch (paramToListen) {
            case POSITION:
                paramClass = double.class;
                addListenerAndNotify(object, callbackName, paramClass, 100 * playerIdx + paramToListen.ordinal()
                        , (double) (mediaPlayer[playerIdx] != null ? mediaPlayer[playerIdx].getCurrentPosition() : 0));
                break;

            case PLAYSTATE:
                paramClass = int.class;
                addListenerAndNotify(object, callbackName, paramClass, 100 * playerIdx + paramToListen.ordinal()
                        , isPlaying(playerIdx) ? 1 : 0);
                break;

        }
        return paramClass != null;
    }

    @Override
    public boolean unRegisterListener(int playerIdx, Object object) {
        // remove all listeners of this object whose param id is in this player's range
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike jnl : listeners) {
            // The match is on ids from 100 * deck up to the next deck's range, so other decks keep
            // this object's listeners.
            if (jnl.object == object && jnl.paramId >= 100 * playerIdx && jnl.paramId < 100 * (playerIdx + 1))
                toRemove.add(jnl);
        }
        // Matches are collected first and removed afterwards, so the list is not modified while it
        // is being iterated.
        listeners.removeAll(toRemove);
        return true;
    }

    /**
     * The state is set to MP_PREPARING before prepare, so an onPrepared arriving during the call
     * sees it.
     */
    private void startPreparing(int playerIdx, boolean syncPreparation, boolean rdioPatch) {
        boolean success = true;
        mpState[playerIdx] = MP_STATE.MP_PREPARING;
        mediaPlayer[playerIdx].setOnErrorListener(this);
        if (listener != null) listener.mediaIsPreparing(playerIdx);
        try {
            if (syncPreparation) mediaPlayer[playerIdx].prepare();
            else mediaPlayer[playerIdx].prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // The toast is posted to the main looper because this can run off the UI thread. The
            // deck's player is then released and dropped, and the deck goes back to MP_IDLE.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.the_track_cannot_be_played, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
            success = false;
            mediaPlayer[playerIdx].release();
            mediaPlayer[playerIdx] = null;
            mpState[playerIdx] = MP_STATE.MP_IDLE;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        // With rdioPatch, onPrepared is called directly rather than waiting for the framework
        // callback. For asynchronous preparation this happens after a one-second pause on the
        // calling thread.
        if (rdioPatch && success) {
            if (!syncPreparation) {
                try {
                    // wait before reporting the asynchronously prepared player as ready
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onPrepared(mediaPlayer[playerIdx]);
        }
    }

    /**
     * Position polling is posted only if neither deck was playing before this start. Checking
     * before start() avoids a second concurrent polling chain.
     */
    private void startPlayer(int playerIdx) {
        if (!isPlaying()) {
            handler.postDelayed(periodicPositionGetter, callbackPeriod);
        }
        mediaPlayer[playerIdx].start();
    }

    /**
     * The listener is kept for players attached later through setMediaPlayer, and it is also
     * applied to the players loaded now.
     */
    public void setMediaPlayerCompletionListener(MediaPlayer.OnCompletionListener _completionListener) {
        completionListener = _completionListener;
        for (int i = 0; i < mediaPlayer.length; i++)
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setOnCompletionListener(completionListener);
            }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The deck is found by player identity. A player that belongs to no deck is ignored.
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mp == mediaPlayer[i]) {
                // A deferred start first seeks to any stored position, then starts the player and
                // announces the new play state.
                if (mpState[i] == MP_STATE.MP_START_AFTER_PREPARING) {
                    // do the startup actions
                    if (positionToStart[i] > 0)
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    startPlayer(i);
                    // update now mpState
                    mpState[i] = MP_STATE.MP_STARTED;
                    callListeners(100 * i + ListenableParam.PLAYSTATE.ordinal(), isPlaying(i) ? 1 : 0);
                } else if (mpState[i] == MP_STATE.MP_PREPARING) {
                    if (positionToStart[i] > 0)
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    mpState[i] = MP_STATE.MP_PREPARED;
                } else Log.e("APPlayer", "onPrepared called in Bad State : " + i);

                // The master volume is reapplied here, because a newly prepared player does not
                // have it yet.
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
                if (listener != null) listener.mediaIsPrepared(i);
            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("ErrorCheck", "We had an error here ! ");
        return false;
    }

    /**
     * The same value is used for the left and right channels of both decks, and it is also applied
     * in onPrepared.
     */
    public void setMasterVolume(float value) {
        mMasterVolumeValue = value;
        applyMasterVolume();
    }

    public float getMasterVolume() {
        return mMasterVolumeValue;
    }

    private void applyMasterVolume() {
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
            }
        }
    }

    /**
     * Possible states of a managed MediaPlayer
     */
    protected enum MP_STATE {
        /**
         * Declaration order matters: SEEK_TO compares ordinals against MP_PREPARED.
         */
        MP_IDLE,        // initial state, same state after unloading
        MP_INITIALIZED, // state after a media player has been assigned
        MP_PREPARING,    // the state when Preparation is called
        MP_START_AFTER_PREPARING, // this state is set when a call for preparation
        // has been emitted that should start the mediaPlayer as soon as preparation is
        // complete
        MP_PREPARED,    // the state when preparation has been completed but start
        // has not yet been called

        MP_STARTED,        // Started state
        MP_PAUSED,        // Paused state
        MP_STOPPED,        // Stopped state
        MP_COMPLETE,    // after playing until the end of the file
    }

    /**
     * Callbacks get the deck index: mediaIsPreparing before each prepare attempt, and
     * mediaIsPrepared after onPrepared handles a deck.
     */
    interface Listener {
        public void mediaIsPreparing(int deck);

        public void mediaIsPrepared(int deck);
    }

}
