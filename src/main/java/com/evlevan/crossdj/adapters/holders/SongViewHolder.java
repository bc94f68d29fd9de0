/*
 * Holds one track row's views, found once when the row is built so that binding only fills them
 * in. currentTask lets the binder reach the lookup it started for this row's previous item.
 */
package com.evlevan.crossdj.adapters.holders;

import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdjfree.R;

/**
 * A track row: title, "artist - album", BPM, key, duration, artwork.
 */
public class SongViewHolder extends ClickableViewHolder {

    public final TextView songTitleTextView;
    public final TextView songArtistAlbumTextView;
    public final TextView songBpmTextView;
    public final TextView songKeyTextView;
    public final TextView songDurationTextView;
    public final ImageView songArtworkImageView;
    /** The row's running lookup, cancelled when the row is bound again */
    public AsyncTask currentTask;

    /**
     * findViewById returns null for an id the row layout lacks, and casting null succeeds, so a
     * missing view only fails later, when that field is used during binding.
     */
    public SongViewHolder(ViewGroup rowContainer, RecyclerViewAdapter<?> adapter) {
        super(rowContainer, adapter);
        songTitleTextView = (TextView) rowContainer.findViewById(R.id.songTitleTextView);
        songArtistAlbumTextView = (TextView) rowContainer.findViewById(R.id.songArtistAlbumTextView);
        songBpmTextView = (TextView) rowContainer.findViewById(R.id.songBpmTextView);
        songKeyTextView = (TextView) rowContainer.findViewById(R.id.songKeyTextView);
        songDurationTextView = (TextView) rowContainer.findViewById(R.id.songDurationTextView);
        songArtworkImageView = (ImageView) rowContainer.findViewById(R.id.songArtworkImageView);
    }
}
