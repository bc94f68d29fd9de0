/*
 * Base class for automatic mixing that follows session mode switches and play-queue edits and
 * loads queue tracks onto decks through the session's media loader. Subclasses supply the
 * transitions through nextTrackImpl, trackIsLoaded, start, stop and reset, and this class decides
 * when they are called. WAITING_FOR_NEXT_TRACK means a next-track load found no media, so the load
 * is retried when media is added. Queue callbacks return early in MANUAL mode, and the queue
 * listener is attached only while this engine is in the current session.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MixAutoEngine implements MixSession.ModeListener, MediaQueue.QueueListener
{
	public enum State
	{
		STOPPED, PLAYING, WAITING_FOR_NEXT_TRACK
	};

	protected Context context;
	protected State state;
	private MixMediaLoader.LoadingDelegate uiLoaderDelegate = null;
	/**
	 * Deck on which mediaAdded retries the load while the state is WAITING_FOR_NEXT_TRACK.
	 */
	protected int lastDeckIdx;
	/**
	 * Queue position saved when this engine is about to become active; after the next load
	 * finishes, a positive value is applied once, and a cancelled load clears it, with 0.0 meaning
	 * nothing to restore.
	 */
	private double startingPosition;

	public interface AutomixStateListener
	{
		public void automixStateChanged(boolean newState);
	}

	/**
	 * Guarded by the synchronized register, unregister and notify methods on this object.
	 */
	private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();
	/**
	 * Start flag used by automatic next-track loads; every load callback, finished or cancelled,
	 * sets it back to true.
	 */
	private boolean mDoStart = true;
	/**
	 * True when the last mode switch brought this engine in from outside the session, which keeps
	 * startingPosition for the next load.
	 */
	boolean sessionHasChanged = true;

    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts STOPPED and registers only for mode changes; the queue listener is added in
	 * modeHasChanged.
	 */
	public MixAutoEngine(Context _context)
	{
		context = _context;
		state = State.STOPPED;
		MixSession.registerModeListener(this);
	}

	/**
	 * Default transition hooks: no transition list, manual mode reported as on, and -1 for no
	 * selected transition.
	 */
	public String[] getTransitionList()
	{
		return null;
	}

	public void setManualTransitionMode(boolean manualTransitionMode)
	{
	}

	public void selectManualTransition(int transitionIndex)
	{
	}

	public boolean isManualTransitionMode()
	{
		return true;
	}

	public int getManualTransition()
	{
		return -1;
	}

	/**
	 * The new listener is told the current started state at once rather than waiting for the next
	 * change.
	 */
	public synchronized void registerAutomixStateListener(
			AutomixStateListener automixStateListener)
	{
		automixStateListeners.add(automixStateListener);
		automixStateListener.automixStateChanged(state != State.STOPPED);
	}

	public synchronized void unRegisterAutomixStateListener(
			AutomixStateListener automixStateListener)
	{
		automixStateListeners.remove(automixStateListener);
	}

	/**
	 * Ignored while the media loader is busy; in repeat-one-track mode the queue advances and
	 * starts itself, and nextTrackImpl is skipped.
	 */
	public void nextTrack()
	{
		if (!MixSession.getInstance().mediaLoader().isBusy()
				&& !manageUserNextInRepeatOneTrackCase())
		{
			nextTrackImpl();
		}
	}

	public void prevTrack()
	{
		if (!MixSession.getInstance().mediaLoader().isBusy())
		{
			prevTrackImpl();
		}
	}

	private boolean manageUserNextInRepeatOneTrackCase()
	{
		boolean res = false;
		MediaQueue queue = MediaQueue.getInstance();
		if (queue.getMode() == MediaQueue.QueueMode.REPEAT_ONETRACK)
		{
			res = true;
			queue.changeQueueToNextPositionAndStart();
		}
		return res;
	}

	protected abstract void nextTrackImpl();

	public abstract void prevTrackImpl();

	protected abstract void trackIsLoaded(int deckIdx, int transitionId, boolean doStart);

	public abstract void reset();

	public abstract void start();

	public abstract void stop(boolean pausePlayer);

	public abstract void setCurrentDeck(int deckIdx);

	@Override
	public void modeWillChange()
	{
		if (MixSession.isInCurrentSession(this))
		{
			MediaQueue.getInstance().removeQueueListener(this);
			sessionHasChanged = false;
		} else
		{
			sessionHasChanged = true;
			startingPosition = MediaQueue.currentMedia.getCurrentPosition();
		}
	}

	@Override
	public void modeHasChanged()
	{
		if (MixSession.isInCurrentSession(this))
		{
			MediaQueue.getInstance(context).addQueueListener(this);
			if (!sessionHasChanged)
			{
				startingPosition = 0.0;
			}
		}
	}

	public void setLoadListener(MixMediaLoader.LoadingDelegate loaderListener)
	{
		uiLoaderDelegate = loaderListener;
	}

	public MixMediaLoader.LoadingDelegate getLoadListener()
	{
		return uiLoaderDelegate;
	}

	public boolean isAutomixStarted()
	{
		return (state != State.STOPPED);
	}

	/**
	 * A failed load while PLAYING means getNext returned no media, so the state changes to
	 * WAITING_FOR_NEXT_TRACK and the deck is kept for mediaAdded.
	 */
	protected boolean loadNextTrack(int deckIdx)
	{
		boolean ret = loadTrack(MediaQueue.getInstance().getNext(), deckIdx,
				mDoStart, true);

		if (!ret && state == State.PLAYING)
		{
			state = State.WAITING_FOR_NEXT_TRACK;
			lastDeckIdx = deckIdx;
		}

		return ret;
	}

	/**
	 * Previous-track loads always start playback, whatever mDoStart holds.
	 */
	protected boolean loadPrevTrack(int deckIdx)
	{
		return loadTrack(MediaQueue.getInstance().getPrev(), deckIdx, true,
				true);
	}

	/**
	 * Returns true once the load is handed to the loader, not when it completes; null media
	 * returns false and changes no state. The delegate wraps uiLoaderDelegate and calls the super
	 * method after its own handling.
	 */
	public boolean loadTrack(final MediaInfo media, final int deckIdx,
			final boolean doStart, boolean resetPositionIfAlreadyLoaded)
	{
		final boolean ret;
		if (media == null)
		{
			ret = false;
		} else
		{
			mDoStart = doStart;
			MixSession.getInstance().mediaLoader()
					.loadMedia(media, deckIdx, new MixMediaLoader.LoadingDelegate(uiLoaderDelegate) {
								@Override
								public void onCancelledOnUIThread(boolean loaded)
								{
									if (startingPosition > 0.0)
										startingPosition = 0.0;
									mDoStart = true;
									super.onCancelledOnUIThread(loaded);
								}

								@Override
								public void onPostExecuteOnUIThread(boolean loaded)
								{
									// Uses the doStart captured for this load, not the shared
									// mDoStart, which a later load may have changed.
									if (loaded)
										trackIsLoaded(deckIdx,
												media.transitionId, doStart);
									if (startingPosition > 0.0)
									{
										MediaQueue.currentMedia
												.setCurrentPosition(startingPosition);
										startingPosition = 0.0;
									}
									mDoStart = true;
									super.onPostExecuteOnUIThread(loaded);
								}
							}, resetPositionIfAlreadyLoaded);
			ret = true;
		}
		return ret;
	}

	protected synchronized void notifyStateListeners()
	{
		for (AutomixStateListener listener : automixStateListeners)
		{
			listener.automixStateChanged(state != State.STOPPED);
		}
	}

	@Override
    public void mediaAdded(final MediaQueue mediaQueue, final int position, int numTracks)
	{
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;
		// The state goes back to PLAYING only if the retried load was handed to the loader.
		if (state == State.WAITING_FOR_NEXT_TRACK && loadNextTrack(lastDeckIdx))
		{
			state = State.PLAYING;
		}
		// With no current media, the queue's first entry is loaded onto the current deck without
		// starting.
		if (MediaQueue.currentMedia.getCurrentMedia() == null)
		{

			loadTrack(MediaQueue.getInstance().getMediaInfo(0),
					MediaQueue.currentMedia.getCurrentDeck(), false, true);
		}
		if (!mediaQueue.isPlayableInCurrentMode(position))
		{
			return;
		}

        int nextDeckIndex = MediaQueue.currentMedia.getNextDeck();
		int nextIndex = -1;
        if (MixSession.getInstance().mediaLoader().getMedia(nextDeckIndex) != null) {
            nextIndex = MixSession.getInstance().mediaLoader().getMedia(nextDeckIndex).tmpQueueIndex;
        }
		if (position == nextIndex || (nextIndex == 0 && position == (mediaQueue.getCount() - 1)))
		{
			mediaQueue.setCurrentIndex(position);
			loadTrack(mediaQueue.getNext(),nextDeckIndex,false,true);
		}
	}

	@Override
	public void mediaRemoved(MediaQueue mediaQueue,
							 List<Pair<Integer, Integer>> mediaRemovedRange)
	{
		boolean handled = false;
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;
		int currentIndex = MediaQueue.currentMedia.getCurrentQueueIndex();
        int nextDeckIndex = MediaQueue.currentMedia.getNextDeck();
		int nextIndex = -1;
		MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(nextDeckIndex);
		MediaInfo currentMedia = MediaQueue.currentMedia.getCurrentMedia();
		if (nextMedia != null)
			nextIndex = nextMedia.tmpQueueIndex;
		// A negative index has nothing to shift, so it counts as already set.
		boolean currentSet = currentIndex < 0;
		boolean nextSet = nextIndex < 0;
		int countRemoved = 0;
		// Shift the queue indices of the loaded media by the number of tracks removed before them
		for (int i = 0; i < mediaRemovedRange.size(); i++)
		{
			Pair<Integer, Integer> rangeRemoved = mediaRemovedRange.get(i);
            // Removing the playing track resets and restarts the engine from the first surviving
            // position and ends the walk.
            if (currentIndex >= rangeRemoved.first
                    && currentIndex <= rangeRemoved.second) {
                mediaQueue.setCurrentIndex(rangeRemoved.first - countRemoved);
                reset();
                start();
                handled = true;
                break;
            }
            // Removing the queued next track reloads the queue's next media onto that deck, with
            // playback started.
            if (nextIndex >= rangeRemoved.first
                    && nextIndex <= rangeRemoved.second) {
                mediaQueue.setCurrentIndex(rangeRemoved.first - countRemoved);
                loadTrack(mediaQueue.getNext(), nextDeckIndex, true, true);
                nextSet = true;
            }
            if (currentIndex < rangeRemoved.first && !currentSet) {
                if (currentMedia != null)
                    currentMedia.tmpQueueIndex = currentIndex - countRemoved;
                currentSet = true;
            }
            // nextMedia cannot be null here, because a null next media leaves nextIndex at -1 and
            // nextSet true.
            if (nextIndex < rangeRemoved.first && !nextSet) {
                nextMedia.tmpQueueIndex = nextIndex - countRemoved;
                mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextMedia.tmpQueueIndex));
                nextSet = true;
            }
            if (currentSet && nextSet) {
                handled = true;
                break;
            }
            countRemoved += rangeRemoved.second - rangeRemoved.first + 1;
        }

        // Media not placed before any range sits after all of them and shifts by the full
        // countRemoved.
        if (!handled) {
            if (!currentSet) {
                if (currentMedia != null)
                    currentMedia.tmpQueueIndex = currentIndex - countRemoved;
            }
            if (!nextSet) {
                nextMedia.tmpQueueIndex = nextIndex - countRemoved;
                mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextMedia.tmpQueueIndex));
            }
        }

    }

	@Override
	public void queueReset(MediaQueue mediaQueue)
	{
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;
		reset();
	}

	@Override
	public void positionHasChanged(MediaQueue mediaQueue)
	{
		// Unlike queueReset, a position change also forces mDoStart to true before start(), so
		// automatic loads begin playback.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;
		reset();
		mDoStart = true;
		start();
	}

	@Override
	public void mediaMoved(MediaQueue mediaQueue, int oldPosition,
			int newPosition)
	{
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;
        int nextDeckIndex = MediaQueue.currentMedia.getNextDeck();
		MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(nextDeckIndex);
		int currentIndex = MediaQueue.currentMedia.getCurrentQueueIndex();
		MediaInfo newNextMedia = mediaQueue.getNextPlayableMedia(currentIndex);
		// The next deck is reloaded, without starting, only when the next playable media after the
		// current index has a different Id; if either media is null, nothing is loaded.
		if (newNextMedia != null && nextMedia != null
				&& newNextMedia.Id != nextMedia.Id)
		{
			loadTrack(newNextMedia, nextDeckIndex, false, true);
		}
	}

	@Override
	public void queueModeHasChanged(MediaQueue mediaQueue, MediaQueue.QueueMode newMode)
	{
	}

	public abstract boolean registerListener(DjMixAutoDj.ListenableParam param, String Tag,
			Object listener);

	public abstract boolean unRegisterListener(Object token);
}
