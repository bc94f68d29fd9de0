/*
 * Maps a flat range of adapter positions onto consecutive runs of item view types. getItemCount
 * sums the per-type counts that a subclass reports through getItemCountFor, and getItemViewType
 * walks the same runs to find the type a position falls in. Binding and id lookups pass through
 * that type to the subclass's abstract hooks. Creating a view holder also hands over the parent
 * RecyclerView's layout manager. Clicks come back from the holders through onItemClick and reach
 * the listener set with setOnItemClickListener.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

/**
 * RecyclerView adapter over content of several item view types (resource ids). The items of the
 * first type come first, then those of the next one, and so on, unless a subclass places them
 * itself through getItemViewType.
 */
public abstract class RecyclerViewAdapter<VH extends ClickableViewHolder> extends RecyclerView.Adapter<VH> {

    /** Told when a row is clicked */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view);
    }

    protected Context mContext;
    /**
     * The order of this array is the order of the runs of rows; getItemCount and getItemViewType
     * both iterate it.
     */
    protected final int[] mItemViewTypes;
    private OnItemClickListener mOnItemClickListener;

    public RecyclerViewAdapter(Context context, int[] itemViewTypes) {
        mContext = context;
        mItemViewTypes = itemViewTypes;
    }

    public abstract void onBindViewTypeToViewHolder(VH holder, int position, int itemViewType);

    public abstract long getItemIdForViewType(int position, int itemViewType);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager);

    /** The number of items of the given view type */
    public abstract int getItemCountFor(int itemViewType);

    /** The position in the content of an adapter position; the same position by default */
    public int getPositionForContent(int adapterPosition) {
        return adapterPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void onItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
        // Clicks are dropped before a listener is set and while the holder reports NO_POSITION,
        // such as when its row is being removed.
        if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
            mOnItemClickListener.onItemClick(viewHolder, adapterPosition, view);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is cast to RecyclerView, so this path only works when the adapter sits
        // directly under a RecyclerView.
        return onCreateViewHolder(parent, viewType, ((RecyclerView) parent).getLayoutManager());
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewTypeToViewHolder(holder, position, getItemViewType(position));
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int itemViewType : mItemViewTypes)
            count += getItemCountFor(itemViewType);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: types {A, B} with 3 and 2 items. Position 4 is not below 3, so it becomes 1; 1
        // is below 2, which gives B.
        for (int itemViewType : mItemViewTypes) {
            int count = getItemCountFor(itemViewType);
            if (position < count)
                return itemViewType;
            position -= count;
        }
        // Positions beyond every run get the last listed type.
        return mItemViewTypes[mItemViewTypes.length - 1];
    }

    @Override
    public long getItemId(int position) {
        // The id hook receives the adapter position, not the offset within the type's run.
        return getItemIdForViewType(position, getItemViewType(position));
    }
}
