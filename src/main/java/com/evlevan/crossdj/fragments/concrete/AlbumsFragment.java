/*
 * Lists albums from the content URI (the media store's albums by default, or an artist's albums
 * when given one) in a grid, sorted and searched by album name. A tapped album opens a
 * SongsFragment on the collection URI of that album.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdjfree.R;

/**
 * The albums of the media store (or of an artist, "content_uri"); an album opens its songs in the
 * collection.
 */
public class AlbumsFragment extends LocalLibraryListFragment {

    @Override
    protected String getNameColumn() {
        return MediaStore.Audio.Albums.ALBUM;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return new AlbumsAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        // The column count is read from resources so it can change with the configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.media_grid_columns)));
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        // A tap with no row behind it opens nothing.
        if (c == null)
            return;
        Bundle args = new Bundle();
        args.putString("titleName", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
        // For example, album _id 12 gives the collection URI followed by album/12, and the album
        // name is passed as titleName.
        args.putParcelable(CONTENT_URI_KEY, ContentUris.withAppendedId(
                Uri.withAppendedPath(CrossMediaStore.Collection.CONTENT_URI, "album"),
                c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID))));
        openList(new SongsFragment(), args);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }
}
