/*
 * Loads tracks onto the DJ decks and samples onto pads, running each load on one of two static
 * background handler threads and reporting through LoadingDelegate callbacks, first on the loading
 * thread and then, through uiThreadHandler, on the UI thread. loadMedia skips a reload when the
 * deck already holds the same media, refuses DRM files, and otherwise records the media on the
 * deck and launches a LoadAudioAsyncTask whose wrapper delegate notifies the listeners. For decks,
 * each launch cancels that deck's previous runnable and keeps the deck's numWaiting count in step
 * with queued loads. unLoadMedia reuses loadMedia with null media and can block for up to a second
 * until the unload has run.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

public final class DjMixMediaLoader extends MixMediaLoader implements MixSession.ModeListener {

    /**
     * Static, so every loader instance shares these two threads. Deck loads run one after another
     * on the audio thread and pad loads on the sample thread, so neither kind waits behind the
     * other.
     */
    public static HandlerThread audioLoaderLooper = new HandlerThread("Load_audio_handler_thread");
    public static HandlerThread sampleLoaderLooper = new HandlerThread("Load_sample_handler_thread");
    private static Handler mAudioHandler;
    private static Handler mSampleHandler;
    /**
     * Holds the most recently launched runnable for each deck, so a new launch can cancel it. Its
     * size of two means a deck load needs a playerIdx of 0 or 1, or launch throws
     * ArrayIndexOutOfBoundsException.
     */
    private static LoadAudioPlayerRunnable[] mCurrentRunnables = new LoadAudioPlayerRunnable[2];
    /**
     * The order of the constants matters because doInBackground turns the player's integer error
     * code into a constant with values()[code]. Inserting or reordering constants changes which
     * message a code shows.
     */
    private enum LoadingError {
        noError,
        fileTooBig,
        remoteTrackTooLong,
        notEnoughMemorySpace,
        unknownFormat,
        invalidFile,
        accessForbiddenFile,
        unspecifiedError,
        missingFile,
        noAudioCallback,
        numLoadingErrors
    }

    /**
     * One load request. The constructor used picks deck mode or sample mode, and launch hands the
     * work to the matching background handler.
     */
    public class LoadAudioAsyncTask {

        String audioPath;
        String trackUniqueId;
        int playerIdx;
        protected String errorTitle;
        protected String errorMessage;
        double totalSongDuration;
        boolean isSample;
        Context mApplicationContext;
        private LoadingDelegate delegate;

        public String getErrorMessageString() {
            return errorMessage;
        }

        public String getErrorTitleString() {
            return errorTitle;
        }

        /**
         * onPreExecuteOnCallingThread runs at once on the caller's thread, before anything is
         * posted. Every later callback runs on the loading thread or on the UI thread.
         */
        public void launch() {

            this.delegate.onPreExecuteOnCallingThread();
            Handler targetHandler;
            Runnable task;

            // Sample loads are never cancelled and do not touch any waiting count; each one posted
            // runs in turn.
            if (isSample) {
                targetHandler = mSampleHandler;
                task = new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null)
                            delegate.onPreExecuteOnLoadingThread();
                        final boolean result = LoadAudioAsyncTask.this.doInBackground();
                        if (delegate != null)
                            delegate.onPostExecuteOnLoadingThread(result);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onPostExecuteOnUIThread(result);
                            }
                        });
                    }
                };
            } else {

                // add to waiting queue number for ui side
                synchronized (djMixDeck[playerIdx]) { djMixDeck[playerIdx].numWaiting += 1; }

                targetHandler = mAudioHandler;
                // The runnable read here is the deck's previous request, which may still be queued
                // or may already be running.
                LoadAudioPlayerRunnable audioPlayerRunnable = mCurrentRunnables[playerIdx];

                // Cancelling marks a load that is already running so its result goes to the cancel
                // callback. A load that has not started yet still runs, but only to its cancel
                // callbacks and the waiting count.
                if (audioPlayerRunnable != null) {
                    audioPlayerRunnable.cancel();
                }

                // run first decrements numWaiting, so the count covers only loads that have not
                // started. Example: three quick loads on deck 0 raise it to 3. The first two are
                // cancelled by the later launches, and when each one runs it goes only to the
                // cancel callbacks, so only the third calls doInBackground.
                mCurrentRunnables[playerIdx] = new LoadAudioPlayerRunnable() {
                    @Override
                    public void run() {
                        // remove from queue for ui side
                        synchronized (djMixDeck[playerIdx]) { djMixDeck[playerIdx].numWaiting -= 1; }
                        if (delegate != null)
                            delegate.onPreExecuteOnLoadingThread();
                        // A load cancelled before it started skips doInBackground and leaves the
                        // deck's player untouched, so the cancel callbacks receive false.
                        if (mCancelled) {
                            if (delegate != null) {
                                delegate.onCancelledOnLoadingThread(false);
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.onCancelledOnUIThread(false);
                                    }
                                });
                            }
                        } else {
                            final boolean result = LoadAudioAsyncTask.this.doInBackground();

                            // Checked again because a newer launch may cancel this load while
                            // doInBackground runs. The player has still been changed, and the real
                            // result goes to the cancel callbacks.
                            if (mCancelled) {
                                if (delegate != null) {
                                    delegate.onCancelledOnLoadingThread(result);
                                    uiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            delegate.onCancelledOnUIThread(result);
                                        }
                                    });
                                }
                            } else {
                                if (delegate != null) {
                                    delegate.onPostExecuteOnLoadingThread(result);
                                    uiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            delegate.onPostExecuteOnUIThread(result);
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
                task = mCurrentRunnables[playerIdx];
            }

            // Handler.post returns false when the looper is exiting. In that case the deck's
            // increment is undone so numWaiting does not stay raised for a load that will never
            // run.
            boolean isPosted = targetHandler.post(task);

            if (!isPosted && !isSample) {
                // remove from queue for ui side
                synchronized (djMixDeck[playerIdx]) { djMixDeck[playerIdx].numWaiting -= 1; }
            }
        }

        /**
         * With null media the path is null, so doInBackground only unloads the deck and returns
         * true; unLoadMedia relies on this.
         */
        public LoadAudioAsyncTask(Context context, MediaInfo media, int playerIdx, LoadingDelegate delegate) {
            this.delegate = delegate;
            this.audioPath = media != null ? media.filePath : null;
            this.trackUniqueId = media != null ? media.mvUniqueId : null;
            this.playerIdx = playerIdx;
            this.mApplicationContext = context.getApplicationContext();
            this.totalSongDuration = media != null ? media.durationMs : 0.0;
            this.isSample = false;
        }

        /**
         * The pad's bank and index are turned into a single player index. The context and unique
         * id stay unset because the sample branch of doInBackground never reads them.
         */
        public LoadAudioAsyncTask(String samplePath, int padBank, int padIndex, LoadingDelegate delegate) {
            this.delegate = delegate;
            this.playerIdx = DjMixSamplesManager.getSampleIndex(padBank, padIndex);
            this.isSample = true;
            this.audioPath = samplePath;
        }

        /**
         * Always unloads the player first, so a failed load leaves the slot empty. It returns true
         * for an empty path (unload only), false for a deck track without a unique id, and
         * otherwise the player's own result.
         */
        protected boolean doInBackground() {

            // unload the track for the selected player
            DjMixSession.instance.player().unloadTrack(playerIdx);

            if (audioPath == null || audioPath.isEmpty()) {
                return true;
            }

            boolean result = false;

            if (isSample) {
                // Samples are always cached in memory, with an empty id and 0L as the second
                // caching value.
                result = DjMixSession.instance.player().setPlayerTrack(playerIdx, audioPath, "", MemoryUtils.CACHE_IN_MEMORY, 0L);
            } else {
                // This failure sets no errorTitle or errorMessage, so the getters return null
                // afterwards.
                if (trackUniqueId == null || trackUniqueId.isEmpty()) {
                    return false;
                }

                // check for caching mode
                Pair<Integer, Long> cachingMode = MemoryUtils.getCachingMode(mApplicationContext, audioPath, totalSongDuration);

                // A null caching mode means getCachingMode could not handle the file, and it is
                // reported as an unsupported format.
                if (cachingMode == null) {
                    // no caching info found
                    this.errorTitle = mApplicationContext.getString(R.string.invalid_track);
                    this.errorMessage = mApplicationContext.getString(R.string.the_format_is_not_supported_on_android);
                    Utils.showToast(context, R.string.the_format_is_not_supported_on_android);
                } else {
                    result = DjMixSession.instance.player().setPlayerTrack(playerIdx, audioPath, trackUniqueId, cachingMode.first, cachingMode.second);

                    if (!result) {
                        // if track cannot be loaded, display the correct message error
                        this.errorTitle = mApplicationContext.getString(R.string.track_error);

                        // Example: a code of 5 maps to invalidFile and the message for an invalid
                        // file. A code at or beyond the number of constants throws instead.
                        int loadingErrorCode = DjMixSession.instance.player().getLoadingErrorCode(playerIdx);
                        this.errorMessage = getLoadingError(LoadingError.values()[loadingErrorCode], mApplicationContext);
                        // display toast message with error
                        Toast.makeText(context, this.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Registers as a mode listener so the deck listeners can be moved around player mode changes.
     * exit removes the registration before the superclass shuts down.
     */
    public DjMixMediaLoader(Context appContext) {
        super(appContext);
        MixSession.registerModeListener(this);
    }

    @Override
    public void exit(MixSession released) {
        MixSession.unRegisterModeListener(this);
        super.exit(released);
    }



    /**
     * remoteTrackTooLong, accessForbiddenFile, unspecifiedError and numLoadingErrors have no case
     * of their own and fall through to the unspecified-error message.
     */
    private String getLoadingError(LoadingError loadingError, Context appContext) {
        String errorMessage;
        switch (loadingError) {
            case noError:
                errorMessage = appContext.getString(R.string.no_error);
                break;
            case fileTooBig:
                errorMessage = appContext.getString(R.string.file_too_big_to_be_loaded_into_memory);
                break;
            case notEnoughMemorySpace:
                errorMessage = appContext.getString(R.string.there_s_not_enough_space_in_your_internal_storage_try_to_do_some_clean_up);
                break;
            case unknownFormat:
                errorMessage = appContext.getString(R.string.the_format_is_unknown);
                break;
            case invalidFile:
                errorMessage = appContext.getString(R.string.the_file_is_invalid);
                break;
            case missingFile:
                errorMessage = appContext.getString(R.string.file_not_found);
                break;
            case noAudioCallback:
                errorMessage = appContext.getString(R.string.check_your_audio_settings);
                break;
            default:
                errorMessage = appContext.getString(R.string.unspecified_error);
                break;
        }

        return errorMessage;
    }

    /**
     * When waiting is requested, the delegate clears the flag and notifies from the loading thread
     * after either a normal finish or a cancellation. The wait is capped at 1000 ms, so the call
     * returns within about a second even if the unload has not run. If the deck is already empty,
     * loadMedia takes its same-media path and calls onPostExecuteOnLoadingThread on this thread,
     * so the flag is cleared before any wait.
     */
    @Override
    public void unLoadMedia(final int playerIndex, boolean waitForTrackToBeUnloaded){

        final Object lockObject = new Object();

        // The accessors are synchronized so that the loading thread and the waiting thread see the
        // same value.
        class WaitFlag {
            private boolean waitFlag=false;
            synchronized public boolean getWaitFlag(){ return waitFlag; }
            synchronized public void setWaitFlag(boolean flag){ waitFlag =flag; }
        }

        final WaitFlag flag=new WaitFlag();
        flag.setWaitFlag(waitForTrackToBeUnloaded);

        LoadingDelegate delegate = null;

        // handle the case that the track will be unloaded synchronously
        if(waitForTrackToBeUnloaded) {
            delegate = new LoadingDelegate() {
                @Override
                public void onCancelledOnLoadingThread(boolean loadedTrackOnPlayer) {
                    synchronized (lockObject) {
                        flag.setWaitFlag(false);
                        lockObject.notify();
                    }
                    super.onCancelledOnLoadingThread(loadedTrackOnPlayer);
                }

                @Override
                public void onPostExecuteOnLoadingThread(boolean loadedTrackOnPlayer) {
                    synchronized (lockObject) {
                        flag.setWaitFlag(false);
                        lockObject.notify();
                    }
                    super.onPostExecuteOnLoadingThread(loadedTrackOnPlayer);
                }
            };
        }

        // unload the track for the player
        loadMedia(null, playerIndex, delegate, true);

        // The flag is read before waiting, and again under the lock. If the loading thread already
        // cleared it, waiting is skipped because its notify has already passed.
        boolean needWait= flag.getWaitFlag();

        try {
            if (needWait) {
                synchronized(lockObject) {
                    if (flag.getWaitFlag())
                        lockObject.wait(1000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The stack trace is printed and the method returns
            // without knowing whether the unload happened.
            e.printStackTrace();
        }
    }

    @Override
    public final void loadMedia(MediaInfo media, int playerIndex, LoadingDelegate delegate, boolean positionReset){
        // A negative index is ignored, and no delegate callback runs.
        if (playerIndex < 0)
            return;

        // Identity also matches null with null, so unloading an already empty deck lands here. All
        // callbacks then run synchronously on the caller's thread, the UI callback before the
        // loading-thread one, and listeners get neither onMediaLoading nor onMediaLoaded.
        if (getMedia(playerIndex) == media || (media != null && media.equals(getMedia(playerIndex)))) {
            // the track is already loaded on the player
            //delegate callbacks
            if(delegate!=null) {
                delegate.onPreExecuteOnCallingThread();
            }

            // but handle request for position reset
            if(positionReset) {
                // Seeks the player back to position 0.0 instead of reloading the track.
                DjMixSession.instance.player().setPlayerParameter(playerIndex, IMixPlayer.Parameters.SEEK_TO, 0.0);
            }

            if(delegate!=null) {
                delegate.onPostExecuteOnUIThread(true);
                delegate.onPostExecuteOnLoadingThread(true);
            }
        } else {
            // A DRM file gets only a toast. The deck's media is unchanged and no delegate callback
            // runs.
            if(media!=null && DRMUtils.isDRM(context, media.filePath)){
                // the toast is shown on the UI thread
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(context, R.string.drm_file_is_not_allowed);
                    }
                });
            }
            else {

                // loading a new track for the player on the loading thread
                // update deck object with Media instance
                djMixDeck[playerIndex].setMedia(media);

                // schedule the loading job
                LoadAudioAsyncTask asyncTask = new LoadAudioAsyncTask(context, media, playerIndex, new LoadingDelegate(delegate) {
                    // The deck's media is set before the load starts, so a repeat request for the
                    // same media takes the already-loaded path even while this load is pending.
                    // The wrapper adds listener notifications and an unload after failure around
                    // the caller's delegate. The cancel callbacks are not overridden, so a
                    // cancelled load sends listeners no onMediaLoaded.
                    public void onPreExecuteOnCallingThread(){
                        // before the loading job: notify the listeners
                        for(Listener listener : listeners){
                            listener.onMediaLoading(playerIndex, media);
                        }
                        super.onPreExecuteOnCallingThread();
                    }
                    @Override
                    public void onPostExecuteOnLoadingThread(boolean loadedTrackOnPlayer) {
                        // after the loading job, if not successful, unload the track
                        if( !loadedTrackOnPlayer ) {
                            // Unloads again after a failed setPlayerTrack so the player is not
                            // left holding a partly loaded track.
                            DjMixSession.instance.player().unloadTrack(playerIndex);
                        }
                        super.onPostExecuteOnLoadingThread(loadedTrackOnPlayer);
                    }
                    @Override
                    public void onPostExecuteOnUIThread(boolean loadedTrackOnPlayer) {
                        // after the loading job, tell the listeners on the UI thread
                        for(Listener listener : listeners){
                            listener.onMediaLoaded(playerIndex, media, loadedTrackOnPlayer);
                        }
                        super.onPostExecuteOnUIThread(loadedTrackOnPlayer);
                    }
                });
                asyncTask.launch();
            }
        }
    }

    @Override
    public void loadSample(String samplePath,
                                       int padBank, int padIndex,
                                       boolean omitFromPatch,
                                       double trackBPM,
                                       LoadingDelegate delegate) {
        // Each call is queued on the sample thread and runs in turn; no earlier sample request is
        // cancelled.
        new LoadAudioAsyncTask(samplePath, padBank, padIndex, delegate).launch();

    }

    @Override
    public void cancelTasksForSampler(){
        // Removes sample loads that are queued but not started; a load already running finishes.
        mSampleHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cancelTasksForPlayer(){
        // Removes queued deck loads that have not started; a deck load already running finishes
        // and still delivers its callbacks.
        mAudioHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void modeWillChange(){
        // Needs at least two decks. Deck 0 is bound to PLAYER_A and deck 1 to PLAYER_B, and
        // modeHasChanged registers them again afterwards, so the two calls are expected as a pair.
        if(djMixDeck!=null && djMixDeck.length >= 2) {
            MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, djMixDeck[0]);
            MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, djMixDeck[1]);
        }
    }

    @Override
    public void modeHasChanged(){
        if(djMixDeck!=null && djMixDeck.length >= 2) {
            // Re-registers each deck for BEATGRID_END events on the player returned after the mode
            // change.
            MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", djMixDeck[0]);
            MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", djMixDeck[1]);
        }
    }

    // audioplayer runnable details
    private static abstract class LoadAudioPlayerRunnable implements Runnable {

        /**
         * Volatile because cancel is called from the thread that launches the next load, while run
         * reads the flag on the audio loading thread.
         */
        protected volatile boolean mCancelled = false;

        public void cancel() {
            mCancelled = true;
        }
    }

    static {

        // Each thread is started before its Handler is built, because getLooper waits until the
        // started thread has prepared its looper.
        audioLoaderLooper.start();
        mAudioHandler = new Handler(audioLoaderLooper.getLooper());

        sampleLoaderLooper.start();
        mSampleHandler = new Handler(sampleLoaderLooper.getLooper());
    }
}
