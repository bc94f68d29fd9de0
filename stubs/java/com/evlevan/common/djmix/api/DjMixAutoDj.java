/*
 * Stand-in for the native engine's auto DJ: it alternates the two decks, the idle deck holding
 * the next track of the queue, and hands over when the playing deck reaches its end.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;

/**
 * Tracks which deck is current and flips it on each handover. It listens to both decks' play
 * state, and when the current deck stops at or past its track's end it either stops (while waiting
 * for the next track) or moves to the other deck, plays it, pauses the first and loads the
 * following track there. start loads a track when the current deck is empty, else plays it;
 * CURRENT_DECK listeners get the deck on each start.
 */
public class DjMixAutoDj extends MixAutoEngine {

    public enum ListenableParam {
        CURRENT_DECK
    }

    private final DjMixListeners listeners = new DjMixListeners();
    private int currentDeck = 0;

    public DjMixAutoDj(Context context) {
        super(context);
        player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "deckStateChanged", this);
        player().registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "deckStateChanged", this);
    }

    private static IMixPlayer player() {
        return MixSession.getDjMixInstance().player();
    }

    private int otherDeck() {
        return currentDeck == 0 ? 1 : 0;
    }

    /** The playing deck stopped at its end: the other deck takes over */
    void deckStateChanged(int playing) {
        DjMixPlayer.Slot slot = ((DjMixPlayer) player()).slot(currentDeck);
        if (playing == 0 && state != State.STOPPED && slot.path != null
                && ((DjMixPlayer) player()).getPosition(currentDeck) >= slot.duration()) {
            if (state == State.WAITING_FOR_NEXT_TRACK)
                stop(true);
            else
                nextTrackImpl();
        }
    }

    @Override
    public void setCurrentDeck(int deck) {
        if (deck >= 0)
            currentDeck = deck;
    }

    @Override
    public void start() {
        if (state == State.PLAYING)
            return;
        if (MixSession.getDjMixInstance().mediaLoader().getMedia(currentDeck) == null)
            loadNextTrack(currentDeck);
        else
            startTrack();
    }

    @Override
    public void stop(boolean pausePlayer) {
        if (state != State.STOPPED) {
            if (pausePlayer)
                player().setPlayerState(currentDeck, IMixPlayer.PlayerState.PAUSE);
            state = State.STOPPED;
            notifyStateListeners();
        }
    }

    @Override
    public void reset() {
        player().setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        player().setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        MixSession.getDjMixInstance().mediaLoader().unLoadMedia(0, true);
        MixSession.getDjMixInstance().mediaLoader().unLoadMedia(1, true);
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    protected void nextTrackImpl() {
        currentDeck = otherDeck();
        if (state != State.WAITING_FOR_NEXT_TRACK)
            startTrack();
        loadNextTrack(otherDeck());
    }

    @Override
    public void prevTrackImpl() {
        stop(true);
        currentDeck = otherDeck();
        loadPrevTrack(currentDeck);
    }

    @Override
    protected void trackIsLoaded(int deck, int transitionId, boolean doStart) {
        if (deck == currentDeck) {
            loadNextTrack(otherDeck());
            if (doStart && player().getPlayerState(currentDeck) != IMixPlayer.PlayerState.PLAY)
                startTrack();
        }
    }

    private void startTrack() {
        player().setPlayerState(otherDeck(), IMixPlayer.PlayerState.PAUSE);
        player().setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
        listeners.fire(ListenableParam.CURRENT_DECK.ordinal(), currentDeck);
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    @Override
    public boolean registerListener(ListenableParam param, String tag, Object listener) {
        return listeners.add(param.ordinal(), tag, listener, 1, currentDeck);
    }

    @Override
    public boolean unRegisterListener(Object token) {
        return listeners.remove(token);
    }
}
