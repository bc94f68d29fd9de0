/*
 * Shows one cursor's rows as a single run of the first item view type. Every bind or id lookup
 * first moves the shared cursor to the row behind the adapter position, through
 * getPositionForContent, and only then does the subclass read it. The cursor's position is
 * therefore only meaningful right after getCursorAtAdapterPosition returns it.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

/**
 * Adapter over the rows of a cursor, all of one item view type (R.id.media_content unless given).
 * The cursor belongs to its loader: changing it does not close the old one.
 */
public abstract class RecyclerViewCursorAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

    protected Cursor mCursor;

    public RecyclerViewCursorAdapter(Context context, Cursor c) {
        this(context, c, new int[]{R.id.media_content});
    }

    public RecyclerViewCursorAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, itemViewTypes);
        mCursor = c;
    }

    /** Binds the row mCursor is moved to */
    public abstract void onBindCursorToViewHolder(VH holder, int position);

    @Override
    public void onBindViewTypeToViewHolder(VH holder, int position, int itemViewType) {
        // When there is no cursor, or it cannot move to that row, the holder is left as it was.
        if (getCursorAtAdapterPosition(position) != null)
            onBindCursorToViewHolder(holder, position);
    }

    /** The cursor moved to the row shown at this adapter position, null when there is none */
    public Cursor getCursorAtAdapterPosition(int adapterPosition) {
        if (mCursor == null || !mCursor.moveToPosition(getPositionForContent(adapterPosition)))
            return null;
        return mCursor;
    }

    public void changeCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCountFor(int itemViewType) {
        // Only the first listed type gets rows here; every other listed type counts zero.
        return mCursor == null || itemViewType != mItemViewTypes[0] ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemIdForViewType(int position, int itemViewType) {
        Cursor c = getCursorAtAdapterPosition(position);
        // A cursor without an "_id" column yields -1, the same as a missing row.
        int idColumn = c == null ? -1 : c.getColumnIndex("_id");
        return idColumn < 0 ? -1 : c.getLong(idColumn);
    }
}
