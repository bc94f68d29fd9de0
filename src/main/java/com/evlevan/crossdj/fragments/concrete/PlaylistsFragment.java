/*
 * Lists the media store's audio playlists on external storage through the shared local-library
 * list, named by their name column and shown with the genres row adapter. A tap reads the
 * playlist's name and builds its members URI from its _id. A dialog then opens either the editor
 * of that playlist's songs or the picker that adds songs to it, each as a new list that receives
 * the members URI in its arguments.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdjfree.R;

/**
 * The playlists of the media store, shown by name; a tapped playlist is edited, or gets songs
 * added.
 */
public class PlaylistsFragment extends LocalLibraryListFragment {

    @Override
    protected String getNameColumn() {
        return MediaStore.Audio.Playlists.NAME;
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        // Its rows show the "name" column
        return new GenresAdapter(getActivity(), data);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        if (c == null)
            return;
        final String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
        // The members URI of the row's _id on the external volume, e.g. id 7 gives the members of
        // playlist 7; both choices work on that URI.
        final Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external",
                c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)));
        String[] choices = {getString(R.string.edit_stuff, name), getString(R.string.add_songs)};
        new AlertDialog.Builder(getActivity()).setTitle(name).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle args = new Bundle();
                // Choice 0 edits: the members URI becomes the new list's content URI, so the
                // editor lists the playlist's own songs.
                if (which == 0) {
                    args.putString("playlist_name", name);
                    args.putParcelable(CONTENT_URI_KEY, members);
                    openList(new EditPlaylistSongsFragment(), args);
                } else {
                    // Choice 1 adds: the members URI goes under the picker's playlist key rather
                    // than as its content URI.
                    args.putString("titleName", getString(R.string.add_songs_to, name));
                    args.putParcelable(AddPlaylistSongsFragment.PLAYLIST_URI_KEY, members);
                    openList(new AddPlaylistSongsFragment(), args);
                }
            }
        }).show();
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    }
}
