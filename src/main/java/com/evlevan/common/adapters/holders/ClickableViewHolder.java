/*
 * Wires each row's view to its adapter at construction. A click passes the holder, its current
 * adapter position and the clicked view to RecyclerViewAdapter.onItemClick, which filters out
 * NO_POSITION before the listener sees it.
 */
package com.evlevan.common.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.common.adapters.RecyclerViewAdapter;

/**
 * Row holder whose row click goes to the adapter's item click listener, with the row's adapter
 * position.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder {

    public ClickableViewHolder(View itemView, final RecyclerViewAdapter<?> adapter) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind, so it follows inserts
                // and moves.
                adapter.onItemClick(ClickableViewHolder.this, getAdapterPosition(), v);
            }
        });
    }
}
