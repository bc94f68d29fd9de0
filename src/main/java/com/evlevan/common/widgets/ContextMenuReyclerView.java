/*
 * RecyclerView that lets a non-touch controller step a highlight through the rows by giving one
 * row focus. It finds the focused child, clamps the next position to the list, scrolls there and
 * focuses the row, trying once more after layout when the row is not attached yet.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView whose highlighted row a controller moves: the highlight is the focused row.
 */
public class ContextMenuReyclerView extends RecyclerView {

    public ContextMenuReyclerView(Context context) {
        super(context);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the highlight to the next row (forward) or the previous one; the first row when none is highlighted */
    public void moveControlledSelection(boolean forward) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || getAdapter() == null || getAdapter().getItemCount() == 0)
            return;
        View focused = layoutManager.getFocusedChild();
        // With no focused row it starts at 0; otherwise it takes one step, clamped below. Stepping
        // forward from the last of 10 rows stays at 9.
        int position = focused == null ? 0 : layoutManager.getPosition(focused) + (forward ? 1 : -1);
        final int target = Math.max(0, Math.min(getAdapter().getItemCount() - 1, position));
        scrollToPosition(target);
        // findViewByPosition gives null for a row not laid out yet, so focusing is tried once more
        // on a later pass of the message loop.
        if (!focusPosition(target)) {
            // The row is laid out after the scroll
            post(new Runnable() {
                @Override
                public void run() {
                    // The second try's result is ignored; if the row is still missing, no row is
                    // focused.
                    focusPosition(target);
                }
            });
        }
    }

    private boolean focusPosition(int position) {
        View row = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(position);
        if (row == null)
            return false;
        // Leaves touch mode, so that a later touch still clicks the row at once
        row.setFocusable(true);
        return row.requestFocusFromTouch();
    }
}
