/*
 * Stand-in for the Rdio playback SDK. The Rdio service is not rebuilt here: there is no Rdio
 * player, so streams go through their URL.
 */
package com.evlevan.common.remote;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.media.MediaInfo;

public class RdioPlayerFactory {

    public static MediaPlayer getRdioPlayer(Context context, MediaInfo mediaInfo, boolean unlimited) {
        return null;
    }

    public static String getTrackUniqueId(String mvUniqueId) {
        return mvUniqueId;
    }
}
