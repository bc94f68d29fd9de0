/*
 * Binds cursor rows of track lists to SongViewHolder rows. Each bind turns the current row into a
 * MediaInfo through CollectionUtils, fills the text fields from it, then finds the cover column
 * itself and loads the cover with Picasso. Missing values give blank text, the default artist or
 * the default artwork rather than errors.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

/**
 * Track rows of the lists that have no album: a DJ session's tracks and the recorded mixes. It
 * shows the columns the rows have (title, artist, duration, bpm, harmonic_key) and the cover
 * ("cover": an album id or an artwork path, or "cover_art"); rows without an artist show the
 * given text.
 */
public class TrackRowsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    private final LayoutInflater mInflater;
    private final String mDefaultArtist;

    public TrackRowsAdapter(Context context, Cursor c, String defaultArtist) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultArtist = defaultArtist;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder below creates only SongViewHolder instances.
        SongViewHolder svh = (SongViewHolder) viewHolder;
        MediaInfo media = CollectionUtils.getMediaInfoFromRow(mCursor);
        svh.songTitleTextView.setText(media.title);
        svh.songArtistAlbumTextView.setText(media.artist != null ? media.artist : mDefaultArtist);
        // The duration is cut to whole milliseconds before formatting.
        svh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString((long) media.durationMs, true));
        // A bpm of 0 or less shows as blank text.
        svh.songBpmTextView.setText(media.Bpm > 0 ? String.valueOf(media.Bpm) : "");
        // A key is shown after a music-note sign; a null or empty key leaves the field blank.
        svh.songKeyTextView.setText(TextUtils.isEmpty(media.Key) ? "" : "\u266a" + media.Key);

        // "cover" is preferred when both columns exist; with neither, the index is -1 and the row
        // gets the default artwork.
        int coverColumn = mCursor.getColumnIndex("cover") >= 0 ? mCursor.getColumnIndex("cover") : mCursor.getColumnIndex("cover_art");
        String cover = coverColumn < 0 ? null : mCursor.getString(coverColumn);
        if (TextUtils.isEmpty(cover)) {
            // The default is set directly here so that a recycled row does not keep the previous
            // track's cover.
            svh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            // A collection track's cover is its album id
            Picasso.with(mContext)
                    .load(TextUtils.isDigitsOnly(cover) ? "content://media/external/audio/albumart/" + cover : cover)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(svh.songArtworkImageView);
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // Every row uses the same song layout, whatever viewType is given.
        return new SongViewHolder((ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false), this);
    }
}
