/*
 * Binds rows of a song cursor to song rows in a RecyclerView, reading title, artist, album,
 * duration, BPM and an optional harmonic key from the current cursor row. Every view type gets the
 * same song row layout. Cover art is loaded by Picasso from the media store album-art URI for the
 * row's album id.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

public class SongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {


    protected LayoutInflater mInflater;

    public SongsAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SongsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        SongViewHolder svh = ((SongViewHolder) viewHolder);

        final String songTitle = mCursor.getString(mCursor.getColumnIndex("title"));
        final String songArtist = mCursor.getString(mCursor.getColumnIndex("artist"));
        final String songBPM = mCursor.getString(mCursor.getColumnIndex("bpm"));

        // album_id and duration are looked up with getColumnIndexOrThrow, which throws
        // IllegalArgumentException when the cursor lacks the column.
        long albumId = mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
        final String albumStr = mCursor.getString(mCursor.getColumnIndex("album"));

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

        svh.songTitleTextView.setText(songTitle);
        // Shown as "artist - album".
        svh.songArtistAlbumTextView.setText(songArtist + " - " + albumStr);

        long durationInMs = mCursor.getLong(mCursor.getColumnIndexOrThrow("duration"));
        svh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));

        // The track_id value picks the row's text colour through CrossUtils, the same helper the
        // remote adapter uses.
        CrossUtils.computeTextColor(svh, mCursor.getString(mCursor.getColumnIndex("track_id")));

        Picasso.with(mContext).load(uri)
                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                .centerCrop()
                .placeholder(R.drawable.artwork_default)
                .into(svh.songArtworkImageView);

        // An empty BPM clears the field so a recycled row does not keep the previous song's value.
        if (TextUtils.isEmpty(songBPM)) {
            svh.songBpmTextView.setText("");

        } else {
            svh.songBpmTextView.setText(songBPM);
        }

        // If the key column is absent, the key view is left untouched; otherwise the stored index
        // becomes a key name shown with a note sign, or empty text when there is no name.
        int keyColumnIndex = mCursor.getColumnIndex("harmonic_key");
        if (keyColumnIndex >= 0)
            try {
                final String songKey = KeyUtils.getKeyFromIndex(mCursor.getInt(keyColumnIndex));
                if (TextUtils.isEmpty(songKey)) {
                    svh.songKeyTextView.setText("");
                } else {
                    svh.songKeyTextView.setText("♪" + songKey);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // viewType is ignored, so every row uses the song layout.
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
        return new SongViewHolder(rowContainer, this);
    }
}
