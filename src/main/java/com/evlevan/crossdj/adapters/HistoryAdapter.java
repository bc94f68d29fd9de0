/*
 * Shows history entries from a cursor by name, using the row's image only as a marker for entries
 * that have a record_id. Each bind sets both the marker's visibility and the title, so a recycled
 * row never carries over the previous entry's state.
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

public class HistoryAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public HistoryAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HistoryAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        String historyName = mCursor.getString(mCursor.getColumnIndex("name"));
        // getColumnIndexOrThrow fails if the cursor has no record_id column, while a null value in
        // it is an ordinary case that hides the marker.
        String record_id = mCursor.getString(mCursor.getColumnIndexOrThrow("record_id"));
        // INVISIBLE rather than GONE keeps the image's space, so titles line up whether or not the
        // marker shows.
        if (record_id != null)
            ivh.artworkImageView.setVisibility(View.VISIBLE);
        else
            ivh.artworkImageView.setVisibility(View.INVISIBLE);
        ivh.titleTextView.setText(historyName);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_history_item, parent, false);
        return new ItemViewHolder(rowContainer, this);
    }
}
