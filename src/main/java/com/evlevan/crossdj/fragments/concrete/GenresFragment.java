/*
 * Lists the media store's genres, sorted and searched by name. A tap opens a GenreSongsFragment on
 * that genre's members on the "external" volume, titled with the genre's name.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.adapters.GenresAdapter;

/**
 * The genres of the media store; a genre opens its songs.
 */
public class GenresFragment extends LocalLibraryListFragment {

    @Override
    protected String getNameColumn() {
        return MediaStore.Audio.Genres.NAME;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        return new GenresAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        // A tap with no row behind it opens nothing.
        if (c == null)
            return;
        Bundle args = new Bundle();
        args.putString("titleName", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)));
        args.putParcelable(CONTENT_URI_KEY, MediaStore.Audio.Genres.Members.getContentUri("external",
                c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID))));
        openList(new GenreSongsFragment(), args);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    }
}
