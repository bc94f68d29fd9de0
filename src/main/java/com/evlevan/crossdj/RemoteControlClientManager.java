/*
 * Publishes the app's playback state and track title to the platform's RemoteControlClient and
 * routes media-button presses to MusicService as ACTION_MEDIA_BUTTON intents. The constructor
 * registers both the button receiver and the client with AudioManager. Callers then report
 * per-deck titles with setInfo and per-deck states with setRemoteMediaControlState. The manager
 * keeps each deck's last title and state so that a single shared control can reflect two decks.
 */
package com.evlevan.crossdj;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import com.evlevan.crossdj.services.MusicService;

/**
 * The lock screen's remote control: it shows the playing deck's track and sends its buttons to
 * MusicService.
 */
public class RemoteControlClientManager {

    private final RemoteControlClient remoteControlClient;
    /**
     * Deck indices are 0 and 1; any other value throws ArrayIndexOutOfBoundsException in both
     * setters.
     */
    private final int[] deckStates = {RemoteControlClient.PLAYSTATE_PAUSED, RemoteControlClient.PLAYSTATE_PAUSED};
    private final String[] titles = new String[2];

    public RemoteControlClientManager(Context context) {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, MusicService.class);
        // From Android 12, a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there; older versions get no flags.
        PendingIntent mediaPendingIntent = PendingIntent.getService(context, 0, mediaButtonIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaPendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
    }

    /** The title of the track that starts playing on a deck */
    public void setInfo(int deck, String title) {
        titles[deck] = title;
        // Passing true clears the earlier metadata, so the control shows only this title.
        remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title).apply();
    }

    /** Playing while either deck plays; a deck that stops while the other plays shows the other's title */
    public void setRemoteMediaControlState(int deck, int state) {
        deckStates[deck] = state;
        // For example, deck 0 playing and deck 1 paused gives PLAYING; only when both are not
        // playing is PAUSED shown.
        boolean playing = deckStates[0] == RemoteControlClient.PLAYSTATE_PLAYING
                || deckStates[1] == RemoteControlClient.PLAYSTATE_PLAYING;
        remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        // When deck 0 stops while deck 1 still plays, deck 1's stored title is published again, so
        // the control names the deck that is still heard.
        if (state != RemoteControlClient.PLAYSTATE_PLAYING && deckStates[1 - deck] == RemoteControlClient.PLAYSTATE_PLAYING)
            setInfo(1 - deck, titles[1 - deck]);
    }
}
