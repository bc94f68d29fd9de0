/*
 * Extends the song row holder with the move handle, looked up by id, for the adapter that edits a
 * playlist's songs.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdjfree.R;

/**
 * A playlist member row with the handle that drags it.
 */
public class EditPlaylistSongViewHolder extends SongViewHolder {

    public final View moveItemImageButton;

    public EditPlaylistSongViewHolder(ViewGroup rowContainer, EditPlaylistSongsAdapter adapter) {
        super(rowContainer, adapter);
        moveItemImageButton = rowContainer.findViewById(R.id.moveItemImageButton);
    }
}
