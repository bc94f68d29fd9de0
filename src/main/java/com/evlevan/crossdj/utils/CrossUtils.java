/*
 * Small helpers for the screens: colouring a song row from the app's current deck and history
 * state, checking connectivity, and asking the user for a mix cover image. launchImagePickIntent
 * returns at once with the planned camera file, before the user picks anything. The fragment must
 * keep that URI to read the picture when request 2 comes back.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.evlevan.common.utils.Connectivity;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdjfree.R;

import java.io.File;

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
        // The checks run in order, so a track on deck A takes deck A's colour even if it was also
        // played; a null id matches neither deck.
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

    public static boolean doWeHaveInternet(Context context) {
        return Connectivity.isConnected(context);
    }

    /**
     * Lets the user pick a mix's cover from the gallery (request 0) or take it with the camera,
     * which writes it to the returned file (request 2), or, without external storage to hold that
     * file, hands back its own picture (request 1). The results go to the fragment.
     */
    public static Uri launchImagePickIntent(Activity activity, long mixId, final Fragment fragment) {
        String uploadDir = FileUtils.getDirExternal(activity, "upload");
        // There is one file per mix, so a new cover taken for the same mix writes the same file;
        // the URI is null when the upload folder is not available.
        final Uri pictureUri = uploadDir != null ? Uri.fromFile(new File(uploadDir, "cover_" + mixId + ".jpg")) : null;
        new AlertDialog.Builder(activity).setTitle(R.string.cover)
                .setItems(R.array.cover_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the chosen entry in cover_sources: 0 is the
                        // gallery, and any other index is the camera.
                        if (which == 0) {
                            fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
                        } else if (pictureUri == null) {
                            // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in
                            // the result's extras.
                            fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
                        } else {
                            fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, pictureUri), 2);
                        }
                    }
                }).show();
        return pictureUri;
    }
}
