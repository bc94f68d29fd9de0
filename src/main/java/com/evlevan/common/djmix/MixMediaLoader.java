package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.media.MediaInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages media loading for DJ Mix engine.
 * 
 * This file implements the loading of (audio) media into the DJ engine.
 */
public abstract class MixMediaLoader {


	// member variables
	/** Whether the autocue position is set from the analysed down beat when analysis ends */
	protected boolean setAutoCue = true;

	// Deck state: one of dsEmpty, dsAnalysisInProgress or dsAnalysisDone

	public final class DjMixDeck {
		/** no track here */
		static public final int dsEmpty = 0;
		/** track analysis is still in progress (or has just started) */
		static public final int dsAnalysisInProgress = 1;
		/** track analysis has finished */
		static public final int dsAnalysisDone = 2;
		//
		public int deckStateFlags; // one of the ds* states, see above
		protected int numWaiting = 0;
		
		private MediaInfo media;
		private final Object trackIdLock = new Object();
		private String deckLoadedIds = "";
		private int mPlayerIdx;
        private MvCollectionController collectionController;

		/**
		 * Each deck owns one collection controller, created for its player index and released in
		 * exit.
		 */
		DjMixDeck(Context context, int playerIdx) {
			mPlayerIdx = playerIdx;
			collectionController = MvCollectionController.create(mPlayerIdx, context);
		}

		/**
		 * Clearing the controller after destroy makes setMedia and analysisDone skip it, so exit
		 * should come after the last media change on this deck.
		 */
		public void exit(MixSession mixSession) {
			mixSession.player().unRegisterListener(mPlayerIdx, this);

            if (collectionController != null) {
                collectionController.destroy();
                collectionController = null;
            }
		}

		/**
		 * Unregisters both analyser listener forms first so a callback for the previous track
		 * cannot update this deck's new media.
		 */
		synchronized public void setMedia(MediaInfo _media) {
			media = _media;
            if (null != collectionController)
                collectionController.setCurrentMediaInfo(media);

			//Unregister self as listener
			MixSession.getInstance().analyser().unRegisterListener(this);
			MixSession.getInstance().analyser().unRegisterListener(mPlayerIdx, this);

			//Mark waiting for analysis
			if (media != null) {
				// Set before registering, so an END callback that arrives finds the deck in
				// progress and loads cue loops.
				deckStateFlags = dsAnalysisInProgress;
				// A false result is taken to mean analysis already ended and no callback will
				// come, so the deck goes straight to done.
				boolean registered = MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this);
				if (registered == false) {
					//Analysis is already done
					deckStateFlags = dsAnalysisDone;
				}
			} else {
				deckStateFlags = dsEmpty;
			}
		}

		synchronized public MediaInfo getMedia(){
			return media;
		}

        /**
         * Returns the stored id once and resets it to an empty string, so a second call returns an
         * empty string until another id is set.
         */
        public String consumeIdLoaded(){
            synchronized (trackIdLock) {
                String trackId = deckLoadedIds;
                deckLoadedIds = "";

                return trackId;
            }
        }

        /**
         * Overwrites any id not yet consumed; uses trackIdLock, not the deck monitor, so it never
         * waits on setMedia.
         */
        public void automaticSetIdLoaded(String lastDeviceId,int touchIndex){
            synchronized (trackIdLock){
                deckLoadedIds= lastDeviceId;
            }
        }

        /**
         * call when beat grid edit end
         * @param activePlayerIdx (useless !)
         */
        public void endBeatGridEditListener(int activePlayerIdx){
            // Saves the bpm of this deck's edited beat grid.
            final float bpm = MixSession.getInstance().player().getPlayerBpm(mPlayerIdx);
            collectionController.saveBpm(bpm);
        }

		/**
		 * Called when the analysis has ended; results are only used if ok is at least 1
		 * @param ok
		 */
		public void analysisDone(int ok) {
			// A result below 1 leaves the registration and the in-progress state untouched, so a
			// later successful call is still handled.
			if (ok >= 1) {
				//Unregister self as listener
				MixSession.getInstance().analyser().unRegisterListener(this);
				MixSession.getInstance().analyser().unRegisterListener(mPlayerIdx, this);

				final float bpm = MixSession.getInstance().analyser().getAnalysedBpm();
				final double autocue = MixSession.getInstance().analyser().getAnalysedDownBeat();
				final String key = MixSession.getDjMixInstance().analyser().getAnalysedKey();
				if (collectionController != null) {
					// A bpm of 0 counts as no result and is not saved.
					if (bpm != 0)
						collectionController.saveBpm(bpm);

					if (!TextUtils.isEmpty(key))
						collectionController.saveKey(key);

					// Cue loops load only on the first completion; repeat calls on a deck already
					// done skip the reload.
					if (deckStateFlags == dsAnalysisInProgress)
						collectionController.loadCueLoopsToDjMixEngine();
				}

				// Applied even when the controller has been released.
				if(setAutoCue) {
					MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.AUTOCUE_POS_MS, autocue);
				}

				// Marked done last, after results are saved and applied.
				deckStateFlags = dsAnalysisDone;
			}
		}
	}
	
	public interface Listener {
		void onMediaLoading(int playerIndex, MediaInfo mediaInfo);
		void onMediaLoaded(int playerIndex, MediaInfo mediaInfo, boolean loaded);
	}

	protected Context context;
	/**
	 * Index 0 is deck A and 1 is deck B; indexed methods do no upper bounds check, so an index of
	 * 2 or more throws ArrayIndexOutOfBoundsException.
	 */
	protected DjMixDeck[] djMixDeck = new DjMixDeck[2];
	//List of classes that needs to be notified when media load or is loaded to do updates in the ui
	protected Set<Listener> listeners = new HashSet<Listener>();
	protected Handler uiThreadHandler = new Handler(Looper.getMainLooper());


	public MixMediaLoader(Context _context) {
		context = _context;

		for (int i = 0; i < djMixDeck.length; ++i)
			djMixDeck[i] = new DjMixDeck(context, i);
	}

	public void exit(MixSession mixSession) {
		for (int i = 0; i < djMixDeck.length; ++i)
			djMixDeck[i].exit(mixSession);
	}

	/**
	 * @param listener
	 *            listener to register with
	 */
	final public void registerListener(Listener listener) {
		// By default a new listener is at once told the current media of both decks.
		registerListener(listener, true);
	}
	
	final public void registerListener(Listener listener, boolean load) {
		listeners.add(listener);
		if (load) {
			//Force a first onMediaLoaded
			listener.onMediaLoaded(IMixPlayer.PLAYER_A, getMedia(IMixPlayer.PLAYER_A),true);
			// Both decks are reported with loaded true; media may be null for an empty deck.
			listener.onMediaLoaded(IMixPlayer.PLAYER_B, getMedia(IMixPlayer.PLAYER_B),true);
		}
	}

	final public void unRegisterListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Load a media into player
	 *
	 * @param media
	 *            media to load
	 * @param playerIdx
	 *            player idx (0 = A, 1 = B)
	 * @param loadingDelegate
	 *            loading delegate
	 * @param resetPositionIfAlreadyLoaded
	 */
	abstract public void loadMedia(MediaInfo media, int playerIdx,
			final LoadingDelegate loadingDelegate, boolean resetPositionIfAlreadyLoaded);

	public void loadSample(String samplePath, int padBank,
			int padIndex, final boolean synchroniseBpm, double bpm, final LoadingDelegate loadingDelegate) {
	}

	/**
	 * Unload media from player
	 *
	 * @param playerIdx the playerIdx
	 * @param waitUntilDone not used here
	 *
	 */
	public void unLoadMedia(final int playerIdx, boolean waitUntilDone) {
		// Deck state is cleared before unloading and notifying, so listeners already see isEmpty
		// true.
		djMixDeck[playerIdx].setMedia(null);
		
		MixSession.getInstance().player().unloadTrack(playerIdx);
		// Listeners must not register or unregister from inside this callback; changing the
		// HashSet while iterating throws ConcurrentModificationException.
		for (Listener listener : listeners) {
			listener.onMediaLoaded(playerIdx, null, true);
		}
	}

    public void cancelTasksForPlayer() {
    }

    public void cancelTasksForSampler() {
    }

	final public void setSetAutoCue(boolean setAutoCue) {
		this.setAutoCue = setAutoCue;
	}
	
	public final MediaInfo getMedia(int playerIndex) {
        // A negative index yields null; an index past the last deck still throws.
        if ( playerIndex < 0 )
            return null;

		return djMixDeck[playerIndex].media;
	}

	public final boolean isEmpty(int playerIndex) {
		return (djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsEmpty);
	}

	public final boolean isEmpty() {
		for (int i = 0; i < djMixDeck.length; ++i)
			if (!isEmpty(i))
				return false;
		return true;
	}

    public final void analysisDone(int playerIndex) {
        // Passes 1 so the deck handles it as a successful analysis.
        djMixDeck[playerIndex].analysisDone(1);
    }


	public final boolean isAnalysisDone(int playerIndex) {
		return (djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsAnalysisDone);
	}

	public final boolean isAnalysisInProgress(int playerIndex) {
		return (djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsAnalysisInProgress);
	}

	/** true if more than one task is waiting on this player */
	public final boolean isBusy(int playerIndex) {
        // One waiting task is not busy; two or more are.
        return djMixDeck[playerIndex].numWaiting > 1;
	}

	/** true if more than two tasks are waiting on both players */
	public final boolean isBusy() {
		// Totals across decks: 1+1=2 is not busy, 2+1=3 is.
		return (djMixDeck[0].numWaiting+djMixDeck[1].numWaiting) > 2;
	}
	
	public final boolean isRunningAnalysis() {
		for (int i = 0; i < djMixDeck.length; ++i)
			if (isAnalysisInProgress(i))
				return true;
		return false;
	}

    /**
     * Each callback only forwards to the chained delegate; an override that does not call super
     * breaks the chain for delegates behind it.
     */
    public static class LoadingDelegate {
        LoadingDelegate chainedListener = null;
        public LoadingDelegate() { }
        public LoadingDelegate(LoadingDelegate _chainedListener) { chainedListener = _chainedListener; }
        public void onPreExecuteOnCallingThread () { if (chainedListener != null) { chainedListener.onPreExecuteOnCallingThread();}}
        public void onPreExecuteOnLoadingThread () { if (chainedListener != null) { chainedListener.onPreExecuteOnLoadingThread();}}
        public void onPostExecuteOnLoadingThread     (boolean loaded) { if (chainedListener != null) { chainedListener.onPostExecuteOnLoadingThread(loaded);}}
        public void onPostExecuteOnUIThread    (boolean loaded) { if (chainedListener != null) { chainedListener.onPostExecuteOnUIThread   (loaded);}}
        public void onCancelledOnLoadingThread (boolean loaded) { if (chainedListener != null) { chainedListener.onCancelledOnLoadingThread (loaded);}}
        public void onCancelledOnUIThread      (boolean loaded) { if (chainedListener != null) { chainedListener.onCancelledOnUIThread      (loaded);}}
    }

}
