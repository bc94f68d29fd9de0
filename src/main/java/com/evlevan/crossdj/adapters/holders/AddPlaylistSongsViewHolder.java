/*
 * Extends the song row holder with a check box, looked up by id in the row layout, for the adapter
 * that adds songs to a playlist.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdjfree.R;

/**
 * A track row with the check box that tells whether the track is to be added to the playlist; a
 * click on the row toggles it.
 */
public class AddPlaylistSongsViewHolder extends SongViewHolder {

    public final CheckBox songToAddCheckBox;

    public AddPlaylistSongsViewHolder(ViewGroup rowContainer, AddPlaylistSongsAdapter adapter) {
        super(rowContainer, adapter);
        // The row layout must contain songToAddCheckBox; without it the field is null.
        songToAddCheckBox = (CheckBox) rowContainer.findViewById(R.id.songToAddCheckBox);
    }
}
