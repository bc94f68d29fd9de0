/*
 * Lists media-store artists with their name, album count and the cover of one of their albums.
 * Since the artist row itself carries no artwork, each bind starts an AsyncTask that looks up the
 * artist's first album id off the main thread and then has Picasso load that album's art. The task
 * is stored on the row's ItemViewHolder, so rebinding a recycled row cancels the lookup for its
 * previous artist before starting a new one, and the artwork is reset to the default meanwhile.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

public class ArtistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public ArtistsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArtistsAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(final ClickableViewHolder viewHolder, int position) {
        final ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        //Display the artwork of the first album found for this artist
        final long artistId = mCursor.getLong(mCursor.getColumnIndex("_id"));
        AsyncTask<Long, Void, Long> retrieveAlbumIdTask = new AsyncTask<Long, Void, Long>() {
            @Override
            protected Long doInBackground(Long... longs) {
                long artistId = longs[0];
                Long albumId = null;
                // No query runs without a context or for a negative id; null is then returned, as
                // it is when the artist has no albums, and onPostExecute loads nothing, leaving
                // the default artwork.
                if (mContext != null && artistId >= 0) {
                    Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
                    Cursor c = mContext.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
                    if (c != null) {
                        // Reading is skipped once the task was cancelled; the cursor is closed in
                        // both cases.
                        if (!isCancelled() && c.moveToFirst()) {
                            albumId = c.getLong(0);
                        }
                        c.close();
                    }
                }
                return albumId;
            }


            @Override
            protected void onPostExecute(Long albumId) {
                // AsyncTask does not call onPostExecute for a cancelled task, so a superseded
                // lookup cannot put another artist's cover into this row.
                if (albumId != null && mContext != null) {
                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    Picasso.with(mContext)
                            .load(uri)
                            .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                            .centerCrop()
                            .placeholder(R.drawable.artwork_default)
                            .into(ivh.artworkImageView);
                }
            }
        };
        // cancel(false) lets a running query finish but marks the task cancelled, which the
        // isCancelled check and the skipped onPostExecute rely on.
        if (ivh.currentTask != null) {
            ivh.currentTask.cancel(false);
        }
        ivh.currentTask = retrieveAlbumIdTask;
        // The task only reports back on the main thread after this bind returns, so the reset to
        // the default image below always happens first.
        retrieveAlbumIdTask.execute(artistId);

        // Reset right away so the row does not show the previous artist's cover until the lookup
        // finishes; a load still running for that cover is cancelled first.
        Picasso.with(mContext).cancelRequest(ivh.artworkImageView);
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);

        try {
            String artistName = mCursor.getString(mCursor.getColumnIndex("artist"));
            int numAlbums = mCursor.getInt(mCursor.getColumnIndex("number_of_albums"));

            String numAlbumsStr;
            // Zero or negative counts use the no_albums text; a count of 3 picks the plural form
            // for 3 and formats 3 into it.
            if (numAlbums <= 0) {
                numAlbumsStr = mContext.getResources().getString(R.string.no_albums);
            } else
                numAlbumsStr = mContext.getResources().getQuantityString(R.plurals.number_of_albums, numAlbums, numAlbums);

            ivh.titleTextView.setText(artistName);
            ivh.subtitleTextView.setText(numAlbumsStr);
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
