/*
 * RecyclerView that tracks one row drag at a time. A touch on a handle calls manageMoveFromTouch,
 * which records the start row. dispatchTouchEvent then follows ACTION_MOVE events to find the row
 * under the finger and reports each change of target. touchEventsEnded, or a cancelled gesture,
 * closes the drag with the start row and the last target. The view only reports positions; moving
 * the items is left to the listener, which may be null throughout.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView whose rows are dragged to a new place: a touch on a row's handle starts the drag,
 * the finger's row is the target, and lifting the finger ends it. The listener shows and stores
 * the move.
 */
public class DragAndDropRecyclerView extends RecyclerView {

    public interface OnMoveElementListener {
        void startMove(int oldPosition);

        void onElementMoved(int currentPosition, int targetedPosition);

        void endMove(int oldPosition, int newPosition);
    }

    private OnMoveElementListener mOnMoveListener;
    /**
     * mFromPosition and mTargetPosition only mean something while this is true.
     */
    private boolean mDragging = false;
    private int mFromPosition = NO_POSITION;
    private int mTargetPosition = NO_POSITION;

    public DragAndDropRecyclerView(Context context) {
        super(context);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveElementListener listener) {
        mOnMoveListener = listener;
    }

    /** Starts dragging the row of itemView, from the touch on its handle (handleTop: the handle's top in the row) */
    public void manageMoveFromTouch(MotionEvent ev, View itemView, int handleTop) {
        // A row without an adapter position, such as one being removed, gives NO_POSITION, and no
        // drag starts.
        mFromPosition = getChildAdapterPosition(itemView);
        if (mFromPosition == NO_POSITION)
            return;
        // The target starts at the source row, so ending without moving reports endMove(p, p).
        mTargetPosition = mFromPosition;
        mDragging = true;
        // The drag keeps the gesture: no scroll or swipe takes it over
        requestDisallowInterceptTouchEvent(true);
        if (mOnMoveListener != null)
            mOnMoveListener.startMove(mFromPosition);
    }

    /** Ends the drag on the row under the finger */
    public void touchEventsEnded() {
        // Keeps a second end call, for example ACTION_CANCEL followed by an explicit call, from
        // reporting twice.
        if (!mDragging)
            return;
        mDragging = false;
        if (mOnMoveListener != null)
            mOnMoveListener.endMove(mFromPosition, mTargetPosition);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Probes the middle of the view's width at the finger's height, so the finger's
                // horizontal position does not matter.
                View under = findChildViewUnder(getWidth() / 2f, ev.getY());
                int target = under == null ? NO_POSITION : getChildAdapterPosition(under);
                // Gaps between rows and repeats of the same row send nothing, and each report
                // keeps the original start. A drag starting at 2 over rows 3 then 4 reports (2,3)
                // then (2,4).
                if (target != NO_POSITION && target != mTargetPosition) {
                    mTargetPosition = target;
                    if (mOnMoveListener != null)
                        mOnMoveListener.onElementMoved(mFromPosition, target);
                }
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture ends the drag on the last target. ACTION_UP is not handled
                // here, so the caller must call touchEventsEnded for it.
                touchEventsEnded();
            }
        }
        // Events always go on to RecyclerView, so rows still receive the touch during a drag.
        return super.dispatchTouchEvent(ev);
    }
}
