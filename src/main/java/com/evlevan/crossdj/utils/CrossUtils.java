package com.evlevan.crossdj.utils;

import android.content.res.Resources;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdjfree.R;

/**
 * Helpers of the app's screens.
 */
public class CrossUtils {

    /**
     * Colours a track row by the track's state: loaded on deck A, loaded on deck B, played this
     * session, or none.
     */
    public static void computeTextColor(SongViewHolder svh, String trackId) {
        Resources res = svh.itemView.getResources();
        int color;
        if (trackId != null && trackId.equals(CollectionActivity.trackLoadedPlayerAStr))
            color = res.getColor(R.color.track_loaded_player_a);
        else if (trackId != null && trackId.equals(CollectionActivity.trackLoadedPlayerBStr))
            color = res.getColor(R.color.track_loaded_player_b);
        else if (CollectionActivity.trackPlayed.contains(trackId))
            color = res.getColor(R.color.track_played);
        else
            color = res.getColor(R.color.track_not_played);
        svh.songTitleTextView.setTextColor(color);
        svh.songArtistAlbumTextView.setTextColor(color);
    }
}
