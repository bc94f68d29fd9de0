/*
 * Lists the media store's artists in a grid, sorted and searched by artist name. A tap opens an
 * AlbumsFragment on that artist's albums, titled with the artist's name.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdjfree.R;

/**
 * The artists of the media store; an artist opens its albums.
 */
public class ArtistsFragment extends LocalLibraryListFragment {

    @Override
    protected String getNameColumn() {
        return MediaStore.Audio.Artists.ARTIST;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return new ArtistsAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.media_grid_columns)));
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        if (c == null)
            return;
        Bundle args = new Bundle();
        args.putString("titleName", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
        // The albums URI is built for the "external" volume from the artist's _id, so the child
        // list reads only that artist's albums.
        args.putParcelable(CONTENT_URI_KEY, MediaStore.Audio.Artists.Albums.getContentUri("external",
                c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID))));
        openList(new AlbumsFragment(), args);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }
}
