/*
 * Shows genre names from a cursor as rows with a fixed default image and no subtitle. The subtitle
 * is hidden once when the row is created, so binding only sets the image and the text of the name
 * column.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdjfree.R;

public class GenresAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public GenresAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public GenresAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        // The image is reset on every bind since no artwork is loaded per genre.
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);
        String genreName = mCursor.getString(mCursor.getColumnIndex("name"));
        ivh.titleTextView.setText(genreName);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false);
        ItemViewHolder ivh = new ItemViewHolder(rowContainer, this);
        // Done at creation, not in binding, because a recycled holder keeps its visibility, so
        // every row this adapter makes stays without a subtitle.
        ivh.subtitleTextView.setVisibility(View.GONE);
        return ivh;
    }
}
