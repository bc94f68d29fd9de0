/*
 * Shows media-store albums as rows of cover art, album title and artist, one row per cursor row.
 * Cover art is fetched by Picasso from the media store's album-art URI keyed on the row's _id,
 * while the two text fields come straight from the album and artist columns.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

public class AlbumsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public AlbumsAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public AlbumsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, final int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        // The cursor's _id becomes the last path segment, e.g. id 42 gives .../albumart/42.
        final Uri uri = ContentUris.withAppendedId(sArtworkUri, mCursor.getLong(mCursor.getColumnIndex("_id")));
        // The image is scaled to a cover_size_big square and center-cropped, with the default
        // artwork shown while it loads.
        Picasso.with(mContext)
               .load(uri)
               .placeholder(R.drawable.artwork_default)
                .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                .centerCrop()
                .into(ivh.artworkImageView, null);

        // Both columns are read before either view is set, so a failed read leaves both texts as
        // the row last showed them; the artwork request above has already started either way.
        try {
            final String albumTitle = mCursor.getString(mCursor.getColumnIndex("album"));
            final String albumArtist = mCursor.getString(mCursor.getColumnIndex("artist"));
            ivh.titleTextView.setText(albumTitle);
            ivh.subtitleTextView.setText(albumArtist);
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
        return new ItemViewHolder(rowContainer, this);
    }

}
