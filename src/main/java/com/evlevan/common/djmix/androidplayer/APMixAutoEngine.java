/*
 * Runs an automatic DJ over the two decks of the shared player: one deck plays while the next
 * track is loaded onto the other. currentPlayingDeck holds the playing deck's index, and otherDeck
 * maps it to the spare deck. When the player reports that a started deck has finished, the engine
 * switches decks, unloads the finished deck, starts the new current deck, queues the next track on
 * the freed deck and tells CURRENT_DECK listeners the new index. trackIsLoaded handles finished
 * loads for the current deck by preloading the other deck and starting playback when asked. Only
 * startTrack moves the state from STOPPED to PLAYING; stop and reset move it back, and each change
 * notifies state listeners.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

public final class APMixAutoEngine extends MixAutoEngine implements MediaPlayer.OnCompletionListener {

    /**
     * Holds callbacks keyed by ListenableParam ordinal and receives the current deck number on
     * every deck change.
     */
    DjMixLikeListening djMixLikeListening = new DjMixLikeListening();
    private int currentPlayingDeck = 0;
    /**
     * Taken once from the session singleton; the constructor registers this engine as that
     * player's completion listener.
     */
    private APMixPlayer apPlayer = (APMixPlayer) MixSession.getAPInstance().player();

    public APMixAutoEngine(Context context) {
        super(context);
        apPlayer.setMediaPlayerCompletionListener(this);
    }

    @Override
    public void setCurrentDeck(int deck) {
        // A negative deck is ignored, so the previous current deck stays in place.
        if (deck >= 0) {
            currentPlayingDeck = deck;
        }
    }

    @Override
    public void start() {
        if (state == State.PLAYING) {
            return;
        }

        // When nothing is playing and the current deck is empty, only a load is requested, and
        // playback is left to trackIsLoaded once the load finishes; otherwise the current deck is
        // started or resumed directly.
        if (!apPlayer.isPlaying() && MixSession.getAPInstance().mediaLoader().getMedia(currentPlayingDeck) == null) {
            loadNextTrack(currentPlayingDeck);
        } else {
            startTrack();
        }
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void stop(boolean pausePlayer) {
        if (state != State.STOPPED) {
            // With pausePlayer false the audio keeps running while the engine reports STOPPED;
            // listeners are notified only when the state actually changes.
            if (pausePlayer) apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PAUSE);
            state = State.STOPPED;
            notifyStateListeners();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void reset() {
        // Stop everything
        apPlayer.setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PAUSE);
        apPlayer.setPlayerState(IMixPlayer.PLAYER_B, IMixPlayer.PlayerState.PAUSE);

        // Unload Tracks
        MixSession.getInstance().mediaLoader().unLoadMedia(IMixPlayer.PLAYER_A, true);
        MixSession.getInstance().mediaLoader().unLoadMedia(IMixPlayer.PLAYER_B, true);

        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void nextTrackImpl() {
        // Switching first makes otherDeck name the deck just left. In WAITING_FOR_NEXT_TRACK the
        // switch happens without unloading or starting anything; in every case the next track is
        // queued on the deck that was left.
        currentPlayingDeck = otherDeck();
        if (state != State.WAITING_FOR_NEXT_TRACK) {
            apPlayer.unloadTrack(otherDeck());
            startTrack();
        }
        loadNextTrack(otherDeck());
    }

    @Override
    public void prevTrackImpl() {
        // The current deck is paused and the engine stopped before the previous track is loaded
        // onto the other deck, which becomes current, so trackIsLoaded reacts to that load.
        stop(true);
        currentPlayingDeck = otherDeck();
        loadPrevTrack(currentPlayingDeck);
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam paramToListen, String methodName, Object callbackReceiver) {

        Class<?> paramType = null;
        // Only CURRENT_DECK has a parameter type, so any other parameter leaves paramType null and
        // registration returns false.
        switch (paramToListen) {
            case CURRENT_DECK:
                paramType = int.class;
                break;
        }

        if (paramType == null) {
            return false;
        } else {
            djMixLikeListening.addListenerAndNotify(callbackReceiver, methodName, paramType, paramToListen.ordinal(), currentPlayingDeck);
            return true;
        }

    }

    @Override
    public boolean unRegisterListener(Object callbackReceiver) {
        return djMixLikeListening.removeListener(callbackReceiver);
    }


    @Override
    protected void trackIsLoaded(int deck, int transitionId, boolean doStart) {
        // A finished preload on the spare deck is ignored here; otherwise each preload would
        // request another load.
        if (deck == currentPlayingDeck) {
            loadNextTrack(otherDeck());
            if (doStart) {
                if (!apPlayer.isPlaying()) {
                    startTrack();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (MixSession.isInCurrentSession(this)) {
            int deckCompleted = apPlayer.getDeck(mediaPlayer);
            // A negative deck means the MediaPlayer belongs to neither deck, and the MP_STARTED
            // check ignores completions from players that were not started.
            if (deckCompleted >= 0 && apPlayer.mpState[deckCompleted] == APMixPlayer.MP_STATE.MP_STARTED) {
                if (state == State.WAITING_FOR_NEXT_TRACK) {
                    stop(true);
                } else {
                    currentPlayingDeck = otherDeck();
                    apPlayer.unloadTrack(otherDeck());
                    startTrack();
                    loadNextTrack(otherDeck());
                    // CHANGE OF CURRENT PLAYING DECK
                    djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
                }
            }
        }
    }


    //--------------------------------------------------------------------------------------------//
    // Private Helpers

    private void startTrack() {
        // CURRENT_DECK listeners are told on every start, even when the deck is unchanged, while
        // state listeners hear only the STOPPED to PLAYING change.
        apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PLAY);
        djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    private int otherDeck() {
        // Every value other than 0 maps to 0; for example, a current deck of 2 set through
        // setCurrentDeck yields 0.
        if (currentPlayingDeck == 0) return 1;
        else return 0;
    }
}
