package com.evlevan.common.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.mvlib.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class hold the current loaded (Set)/playing (in automix mode only) MediaInfo
 * This class will act as proxy for the common operation to perform on current Player(A|B)
 */
public final class CurrentMedia implements MixMediaLoader.Listener, MixSession.ModeListener {
	// play state of each deck
	private static boolean[] isPlaying = new boolean[2];

	// Play state listeners
	public interface Listener {
		// This deck has now a new MediaInfo loaded
		void onCurrentMediaChanged(MediaInfo mediaInfo, int deckIndex);

		// A new Media is being loaded on this deck
		void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int deckIndex);

		// This is fired whenever current playing player starts or stops playing
		void onCurrentMediaPlayStateChanged(boolean isPlaying);

		// This is fired whenever the position of the current deck changes
		void onCurrentMediaPositionChanged(double positionMs);
	}

	// hold the player on which the current media is loaded
	private int currentDeck = -1;

	// media on the current and next deck
	private MediaInfo currentMedia = null;
	private MediaInfo nextMedia = null;
	private MediaInfo lastMediaLoadedInManualMode = null;

	protected Set<Listener> listeners = Collections.synchronizedSet(new HashSet<Listener>());

	//Position of activated deck
	private double[] positionMs = new double[2];
	private MixSession.Mode previousMode = MixSession.Mode.NOTSET;
	private Context context;


	/**
	 * Mode changes drive all other listener registration, so this one registration is made at
	 * construction.
	 */
	CurrentMedia(Context _context) {
		context = _context;
		MixSession.registerModeListener(this);
	}

	/**
	 * Runs before the switch, so previousMode and the unregistering below refer to the outgoing
	 * session. In manual mode currentMedia is kept null, so it is restored from the parked manual
	 * media to carry over.
	 */
	@Override
	public void modeWillChange() {
		previousMode = MixSession.getCurrentMode();
		if (previousMode == MixSession.Mode.MANUAL) {
			currentMedia = lastMediaLoadedInManualMode;
			if (currentDeck >= 0) {
				// Remembered so that automix can be started after the switch if the deck was
				// playing.
				IMixPlayer.PlayerState playerState = MixSession.getInstance().player().getPlayerState(currentDeck);
				wasPlayingInManualMode = playerState == IMixPlayer.PlayerState.PLAY;
			}
		} else {
			wasPlayingInManualMode = false;
			MixSession.getInstance().autoMixEngine().stop(false);
		}

		MixSession.getInstance().autoMixEngine().unRegisterListener(this);
		MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
		MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
		MixSession.getInstance().mediaLoader().unRegisterListener(this);
	}

	//Use to know if the current deck was playing before leaving manual mode
	private boolean wasPlayingInManualMode = false;

	@Override
	public void modeHasChanged() {
		// previousMode is NOTSET only on the first switch after construction, so the saved queue
		// index is restored once.
		if (previousMode == MixSession.Mode.NOTSET) {
			// Restore current queue index on next launch
			restoreQueueIndex();
		}

		boolean mustReset = false;
		MixSession mixSession = MixSession.getInstance();
		// A different session instance means the engine changed. mustReset is later passed to
		// loadTrack.
		if (mixSession != MixSession.getInstanceForMode(previousMode)) {
			//If we have current media that was loaded in the other mode, we will reset other mode value
			mustReset = true;
			if (currentMedia != null) {
				if (MixSession.otherSession().autoMixEngine() != null)
					MixSession.otherSession().autoMixEngine().reset();

				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				currentMedia = MediaQueue.getInstance().getNext();
			}

			//If we only switch the manual mode, We want to keep the last loaded media
			if (currentMedia != null && MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
				// With no deck known yet, deck 0 is used.
				if (currentDeck < 0) {
					currentDeck = 0;
				}
				//After switching the engine to Manual , load current Media to current deck
				mixSession.mediaLoader().loadMedia(currentMedia, currentDeck, null, true);
				//we load also the next media to next deck
				if (nextMedia != null) {
					mixSession.mediaLoader().loadMedia(nextMedia, getNextDeck(), null, true);
				}
			}
		}

		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {

			if (currentDeck < 0) {
				currentDeck = 0;
			}

			if (currentMedia != null) {
				// After switching to automix, load the last loaded Manual Media (or last played)
				mixSession.autoMixEngine().setCurrentDeck(currentDeck);
				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				// The automix engine is given the queue entry at the current index, not
				// currentMedia itself.
				mixSession.autoMixEngine().loadTrack(MediaQueue.getInstance().getNext(), currentDeck, false, mustReset);

				if (wasPlayingInManualMode)
					mixSession.autoMixEngine().start();
			} else {
				// No track loaded yet in MIX mode, reset position
				positionMs[currentDeck] = 0;
				// Posted to the main looper so listeners run on the UI thread. The runnable reads
				// currentDeck and currentMedia when it runs, not when it is posted.
				new Handler(Looper.getMainLooper())
						.post(new Runnable() {
							@Override
							public void run() {
								synchronized (listeners) {
									for (Listener listener : listeners) {
										listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
										listener.onCurrentMediaChanged(currentMedia, currentDeck);
									}
								}
							}
						});
			}

		}

		boolean needUpdate = false;
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {

			// In manual mode currentMedia stays null and the media is parked here, so
			// modeWillChange can restore it on the next switch.
			lastMediaLoadedInManualMode = currentMedia;
			currentMedia = null;
			nextMedia = null;
			needUpdate = true;
		} else {
			if (lastMediaLoadedInManualMode != null) {
				lastMediaLoadedInManualMode = null;
				needUpdate = true;
			}
		}

		// Notify listeners that the current media has changed with the mode
		if (needUpdate) {
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaChanged(currentMedia, currentDeck);
				}
			}
		}

		MixSession.getInstance().mediaLoader().registerListener(this, MixSession.getCurrentMode() != MixSession.Mode.MANUAL);
		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
			// register to player and autoDj listeners
			MixSession.getInstance().autoMixEngine().registerListener(DjMixAutoDj.ListenableParam.CURRENT_DECK, "currentDeckChanged", this);
			// Callbacks are named as strings, so renaming these methods silently stops delivery.
			// Deck 0 maps to the A methods and deck 1 to the B methods.
			MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerA", this);
			MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerB", this);
			MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
			MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
		}
	}

	/**
	 * A new listener gets the current state at once, but only when both a media and a deck are
	 * set.
	 */
	public void registerListener(Listener listener) {
		listeners.add(listener);
		MediaInfo mediaInfo = getCurrentMedia();
		//We send it only if current Media are set
		if (mediaInfo != null && currentDeck >= 0) {
			listener.onCurrentMediaChanged(mediaInfo, currentDeck);
			listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
			listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
		}
	}

	public void unRegisterListener(Listener listener) {
		listeners.remove(listener);
	}

	public MediaInfo getCurrentMedia() {
		return currentMedia;
	}

	public int getCurrentQueueIndex() {
		// Returns -1 when no media is current, which saveQueueIndex treats as nothing to save.
		return (currentMedia == null) ? -1 : currentMedia.tmpQueueIndex;
	}

	public void updateCurrentQueueIndex(int newCurrentMediaQueueIndex) {
		if (currentMedia != null) {
			currentMedia.tmpQueueIndex = newCurrentMediaQueueIndex;
		}
	}

	public void saveQueueIndex() {
		int currentQueueIndex = getCurrentQueueIndex();
		// A negative index is not written, so any previously saved index stays in place.
		if (currentQueueIndex >= 0) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			//we save current index in queue
			sharedPrefs.edit().putInt("queue_index", currentQueueIndex).commit();
		}
	}

	public void restoreQueueIndex() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		//we load current index in queue
		int currentIndex = sharedPrefs.getInt("queue_index", -1);
		// fall back to the first item if the queue is not empty
		if (currentIndex < 0 && MediaQueue.getInstance().getCount() > 0) {
			currentIndex = 0;
		}
		if (currentIndex < 0) {
			currentMedia = null;
		} else {
			MediaQueue.getInstance().setCurrentIndex(currentIndex);
			currentMedia = MediaQueue.getInstance().getNext();
		}
	}

	public void setCurrentPosition(double pos) {
		if (currentDeck >= 0) {
			MixSession.getInstance().player().setPlayerParameter(currentDeck, IMixPlayer.Parameters.SEEK_TO, pos);
		}
	}

	public void doRelativeSeek(int deltaPosMs) {
		// A position of 10000 ms and a delta of -5000 seeks to 5000 ms. No clamping is done here.
		setCurrentPosition(getCurrentPosition() + deltaPosMs);
	}

	public double getCurrentPosition() {
		return (currentDeck >= 0) ? positionMs[currentDeck] : 0;
	}

	public void setParameter(IMixPlayer.Parameters signal, double value) {
		if (currentDeck >= 0) {
			MixSession.getInstance().player().setPlayerParameter(currentDeck, signal, value);
		}
	}

	public void scratchEvent(IMixPlayer.Parameters signal, double deltaMs, double eventTimeMs) {
		if (currentDeck >= 0) {
			MixSession.getInstance().player().scratchEvent(currentDeck, signal, deltaMs, eventTimeMs);
		}
	}

	/*
	 * BEGIN MixMedia Listener
	 */

	@Override
	public void onMediaLoading(int deckId, MediaInfo mediaInfo) {
		if (deckId == currentDeck) {
			// Notify song is changing, ie the old one will remain loaded until the new one has been completely loaded
			if (mediaInfo != null && mediaInfo != currentMedia) {
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaIsPreparing(mediaInfo, currentDeck);
					}
				}
			}
		}
	}

	@Override
	public void onMediaLoaded(int deckId, MediaInfo mediaInfo, boolean success) {
		// In manual mode only the last loaded media and its deck are remembered, and listeners are
		// not notified.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
			if (mediaInfo != null) {
				setLastLoadedInManualMode(mediaInfo, deckId);
			}
		} else {
			if (deckId == currentDeck) {
				currentMedia = mediaInfo;
				if (!success && currentMedia != null) {
					Toast.makeText(context, context.getString(R.string.unable_to_load_track, mediaInfo.title), Toast.LENGTH_SHORT).show();
				}
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaChanged(currentMedia, currentDeck);
					}
				}
			} else if (deckId == getNextDeck()) {
				// Tracked so the next deck's media can be reloaded when switching back to manual
				// mode.
				nextMedia = mediaInfo;
			}
		}
	}

	public void currentDeckChanged(int deck) {
		if (currentDeck != deck) {
			currentDeck = deck;
			currentMedia = MixSession.getInstance().mediaLoader().getMedia(currentDeck);
			// Listeners are notified only for a real deck index, 0 or 1.
			if (currentDeck >= 0) {
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
						listener.onCurrentMediaChanged(currentMedia, currentDeck);
					}
				}
			}
		}
	}

	public void playStateListenerA(int state) {
		// Any positive state counts as playing.
		isPlaying[0] = state > 0;
		if (currentDeck == 0) {
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPlayStateChanged(isPlaying[0]);
				}
			}
		}
	}

	public void playStateListenerB(int state) {
		isPlaying[1] = state > 0;
		if (currentDeck == 1) {
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPlayStateChanged(isPlaying[1]);
				}
			}
		}
	}

	public void positionListenerA(double p) {
		// Only changed positions are forwarded, so repeated identical values are dropped.
		if (p != positionMs[0]) {
			positionMs[0] = p;
			if (currentDeck == 0) {
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaPositionChanged(p);
					}
				}
			}
		}
	}

	public void positionListenerB(double p) {
		if (p != positionMs[1]) {
			positionMs[1] = p;
			if (currentDeck == 1) {
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaPositionChanged(p);
					}
				}
			}
		}
	}

	public int getCurrentDeck() {
		return currentDeck;
	}

	// TRUE if at least one deck is in play state
	public static boolean isPlaying() {
		// The play state is static, so it is shared by every instance.
		return isPlaying[0] || isPlaying[1];
	}

	public void clearCurrentMedia() {
		currentMedia = null;
	}

	private void setLastLoadedInManualMode(MediaInfo mediaInfo, int deckId) {
		lastMediaLoadedInManualMode = mediaInfo;
		currentDeck = deckId;
	}

	//return the next deck index , the other one current
	public int getNextDeck() {
		// Any value other than 0, including -1, yields deck 0.
		return (currentDeck == 0) ? 1 : 0;
	}
}
