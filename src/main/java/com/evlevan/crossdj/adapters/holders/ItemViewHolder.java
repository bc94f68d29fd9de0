/*
 * Holds the views of a generic item row or cell for a RecyclerViewAdapter: artwork, title and
 * subtitle, found by id once when the holder is made. It also holds the row's current background
 * task, so the binding code can reach it when the holder is reused.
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
 * An item row or cell (album, artist, genre, folder...): artwork, title, subtitle. A row layout
 * may lack them (null fields).
 */
public class ItemViewHolder extends ClickableViewHolder {

    public final ImageView artworkImageView;
    public final TextView titleTextView;
    public final TextView subtitleTextView;
    /** The row's running lookup, cancelled when the row is bound again */
    public AsyncTask currentTask;

    public ItemViewHolder(ViewGroup rowContainer, RecyclerViewAdapter<?> adapter) {
        super(rowContainer, adapter);
        // findViewById gives null for an id the row layout lacks, so binding code must check these
        // fields before use.
        artworkImageView = (ImageView) rowContainer.findViewById(R.id.artworkImageView);
        titleTextView = (TextView) rowContainer.findViewById(R.id.titleTextView);
        subtitleTextView = (TextView) rowContainer.findViewById(R.id.subtitleTextView);
    }
}
