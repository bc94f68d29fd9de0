package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.adapters.holders.EditPlaylistSongViewHolder;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdjfree.R;

/**
 * Playlist editor with drag-and-drop reordering. While a row is dragged, adapter positions are
 * remapped to cursor positions, so the list looks reordered before the data changes.
 */
public class EditPlaylistSongsAdapter extends SongsAdapter {

    private boolean mElementsAreFloating = false;
    private int mCurrentToPosition = -1;
    private int mOriginalFromPosition = -1;

    public EditPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);
        // Ids come from playlist member ids, so each playlist entry keeps its own id even when the
        // same track appears twice.
        setHasStableIds(true);
    }

    /**
     * Sets whether the adapter's elements are in a "floating" state
     * and keeps track of the from/to positions.
     *
     * @param areElementsFloating Indicator for the floating state of the elements (start or end of the operation)
     * @param fromPosition        "From" position of the floating state
     */
    public void setElementsAreFloating(boolean areElementsFloating, int fromPosition) {
        // Starting a drag sets both positions to fromPosition. Ending it resets both to -1, which
        // turns remapping off.
        mElementsAreFloating = areElementsFloating;
        mOriginalFromPosition = fromPosition;
        mCurrentToPosition = fromPosition;
        if (!mElementsAreFloating) {
            mCurrentToPosition = -1;
            mOriginalFromPosition = -1;
        }
    }

    /**
     * update the current "To" position for the floating state
     *
     * @param fromPosition Adapter position
     * @param toPosition   New position to set the floating elements
     */
    public void updateFloatingElements(int fromPosition, int toPosition) {
        // Rebinds only when the target position actually changes, avoiding a full refresh on every
        // move event during a drag.
        if (toPosition != mCurrentToPosition) {
            mCurrentToPosition = toPosition;
            notifyDataSetChanged();
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_edit_song_item, parent, false);
        final EditPlaylistSongViewHolder epsvh = new EditPlaylistSongViewHolder(rowContainer, this);

        // Assumes the parent is a DragAndDropRecyclerView.
        final DragAndDropRecyclerView rv = (DragAndDropRecyclerView) parent;
        epsvh.moveItemImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean interceptEvent = false;
                // Down on the handle starts the move and up ends it; both are consumed. Other
                // actions return false and pass through.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.manageMoveFromTouch(motionEvent, epsvh.itemView, view.getTop());
                    interceptEvent = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    interceptEvent = true;
                    rv.touchEventsEnded();
                }
                return interceptEvent;
            }
        });
        return epsvh;
    }

    @Override
    public int getPositionForContent(int position) {
        int cursorPosition = position;
        if (mElementsAreFloating) {
            if (position == mCurrentToPosition) {
                //dragged item placed between positions : original element
                cursorPosition = mOriginalFromPosition;
            } else if (position > mCurrentToPosition && position < mOriginalFromPosition) {
                //some item has to be offset
                cursorPosition = position - 1;
            } else if (position < mCurrentToPosition && position > mOriginalFromPosition) {
                //some item has to be offset
                cursorPosition = position + 1;
            } else if (position == mOriginalFromPosition) {
                //slight offset from the perceived position
                //depending on the direction of the drag and drop
                if (mCurrentToPosition > mOriginalFromPosition) {
                    cursorPosition = position + 1;
                } else if (mCurrentToPosition < mOriginalFromPosition) {
                    cursorPosition = position - 1;
                }
            }
        }
        return cursorPosition;
    }

    @Override
    public long getItemId(int position) {
        // Assumes the cursor is a MappedCursor.
        return ((MappedCursor) getCursorAtAdapterPosition(position)).getPlaylistMemberId();
    }
}
