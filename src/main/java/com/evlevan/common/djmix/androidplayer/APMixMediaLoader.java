/*
 * Loads tracks onto the two decks of the shared player and reports progress to loader listeners
 * and to a per-call delegate. loadMedia checks DRM rights, clears the deck's media record, saves
 * the media info and delegate for that deck, then passes a local path or a resolved stream to the
 * player. The player later calls mediaIsPreparing and mediaIsPrepared on this loader, which is
 * registered as its listener; those callbacks read the saved entries, record the deck's media and
 * notify everyone. The saved arrays therefore bridge the asynchronous prepare, and a second load
 * on the same deck before preparing finishes overwrites them.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.remote.RdioPlayerFactory;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

public class APMixMediaLoader extends MixMediaLoader implements APMixPlayer.Listener {

    /**
     * Both arrays are indexed by deck (0 or 1). After a successful prepare only the delegate is
     * cleared; the media info stays.
     */
    private LoadingDelegate[] savedLoadingDelegate = new LoadingDelegate[2];
    private MediaInfo[] savedMediaInfo = new MediaInfo[2];
    private APMixPlayer apMixPlayer = (APMixPlayer) MixSession.getAPInstance().player();

    public APMixMediaLoader(Context context) {
        super(context);
        apMixPlayer.setListener(this);
    }

    @Override
    public void loadMedia(final MediaInfo mediaInfo, final int deck, final LoadingDelegate delegate, boolean resetPositionIfAlreadyLoaded) {
        // A DRM failure returns before onPreExecuteOnCallingThread, so the delegate receives no
        // callback at all; the toast is posted to the UI thread.
        if (mediaInfo != null && !DRMUtils.isRightValid(context, mediaInfo.filePath)) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(context, R.string.invalid_drm_file);
                }
            });
            return;
        }

        if (delegate != null) {
            delegate.onPreExecuteOnCallingThread();
        }

        // A null mediaInfo only clears the deck's media record: no player call follows and the
        // delegate is never completed.
        djMixDeck[deck].setMedia(null);
        if (mediaInfo != null) {
            // Saved for the callbacks in mediaIsPrepared
            savedLoadingDelegate[deck] = delegate;
            savedMediaInfo[deck] = mediaInfo;

            // Source type 2: Rdio stream
            if (mediaInfo.sourceType == 2) {
                // The property is read on the calling thread before the network check and is then
                // captured by the background task.
                String isUnlimited = MixSession.getInstance()
                        .remoteMedia()
                        .getRemoteMediaUserProperty(DjMixRemoteMedia.RemoteServices.RDIO, "isUnlimited");

                // Off Wi-Fi with the Wi-Fi-only preference set, the load fails at once through the
                // delegate, and the user sees the warning message.
                if (!canCurrentlyStreamNetwork(true)) {
                    if (delegate != null) {
                        delegate.onPostExecuteOnUIThread(false);
                    }
                } else {
                    MixSession.getInstance().juce().showNetworkDataUsageWarningIfNeeded();
                    MixSession.getInstance().juce().showRdioWarningIfNeeded();
                    // onPostExecute reports only failure; success arrives later through
                    // mediaIsPrepared when the player finishes preparing.
                    AsyncTask<Void, Void, Boolean> rdioTask = new AsyncTask<Void, Void, Boolean>() {
                        String url;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // "1" selects a ready-made MediaPlayer; any other value resolves a
                            // stream URL instead. Both run off the UI thread because they may use
                            // the network. A null player leaves the deck untouched and fails the
                            // load, which onPostExecute reports.
                            if (isUnlimited != null && isUnlimited.equals("1")) {
                                MediaPlayer mediaPlayer = RdioPlayerFactory.getRdioPlayer(context, mediaInfo, false);
                                if (mediaPlayer != null)
                                    apMixPlayer.setMediaPlayer(deck, mediaPlayer, true);
                                else
                                    return false;
                            } else {
                                url = RdioPlayerFactory.getTrackUniqueId(mediaInfo.mvUniqueId);
                                url = MixSession.getInstance()
                                        .remoteMedia()
                                        .getUrl(DjMixRemoteMedia.RemoteServices.RDIO, url);
                                apMixPlayer.setPlayerTrack(deck, url, null, 0, 0);
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (!result && delegate != null) {
                                delegate.onPostExecuteOnUIThread(false);
                            }
                        }
                    };
                    rdioTask.execute();
                }
            } else {
                // Local files go straight to the player on the calling thread.
                apMixPlayer.setPlayerTrack(deck, mediaInfo.filePath, null, 0, 0);
            }
        }
    }

    @Override
    public void mediaIsPreparing(int deck) {
        // The entry is null if no load with media was recorded for this deck.
        MediaInfo mediaInfo = savedMediaInfo[deck];

        for (final MixMediaLoader.Listener listener : listeners) {
            listener.onMediaLoading(deck, mediaInfo);
        }
    }

    @Override
    public void mediaIsPrepared(int deck) {
        MediaInfo mediaInfo = savedMediaInfo[deck];
        LoadingDelegate delegate = savedLoadingDelegate[deck];

        // The deck's media is recorded only now, so between loadMedia and this callback the deck
        // reports no media.
        djMixDeck[deck].setMedia(mediaInfo);
        for (final MixMediaLoader.Listener listener : listeners) {
            listener.onMediaLoaded(deck, mediaInfo, true);
        }
        // Clearing the delegate keeps a later prepare on the same deck without a new load from
        // completing it twice.
        if (delegate != null) {
            delegate.onPostExecuteOnUIThread(true);
            savedLoadingDelegate[deck] = null;
        }
    }

    private boolean canCurrentlyStreamNetwork(boolean showWarning) {
        boolean stream = true;
        // On Wi-Fi the result is always true. Otherwise it is false only when stream_via_wifi_only
        // is set (it defaults to false). For example, on mobile data with that preference true and
        // showWarning true, the message is shown and false is returned.
        if (!Connectivity.isConnectedWifi(context)) {
            boolean streamViaWifiOnly = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("stream_via_wifi_only", false);
            if (streamViaWifiOnly) stream = false;

            if (!stream && showWarning) {
                String title = context.getString(R.string.dialog_wifi_only_stream_title);
                String message = context.getString(R.string.dialog_wifi_only_stream_message);
                MixSession.getInstance().juce().showMessage(title, message);
            }
        }
        return stream;
    }
}
