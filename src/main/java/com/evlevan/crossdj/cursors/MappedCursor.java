/*
 * Shows a wrapped cursor's rows in the order of a position table, so a playlist's members can be
 * read from their collection rows in member order, each with its member id. The wrapper keeps its
 * own position in member order, with -1 before the first and count after the last. Every move
 * method goes through moveToPosition, which maps a member index to the wrapped cursor's row.
 */
package com.evlevan.crossdj.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The collection rows of a playlist's members, in the members' order: row i is the collection row
 * of member i, which also gives its playlist member id.
 */
public class MappedCursor extends CursorWrapper {

    /**
     * Read with the same index as mMemberIds, so the two arrays are expected to have the same
     * length.
     */
    private final int[] mRowPositions;
    private final long[] mMemberIds;
    /**
     * Kept apart from the wrapped cursor's position, which counts in that cursor's own row order.
     */
    private int mPosition = -1;

    /** rowPositions[i]: the position in cursor of member i, whose member id is memberIds[i] */
    public MappedCursor(Cursor cursor, int[] rowPositions, long[] memberIds) {
        super(cursor);
        mRowPositions = rowPositions;
        mMemberIds = memberIds;
    }

    /**
     * Only valid on a row: at -1 (before the first) the array read throws.
     */
    public long getPlaylistMemberId() {
        return mMemberIds[mPosition];
    }

    @Override
    public int getCount() {
        return mRowPositions.length;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        // Out-of-range targets clamp like a database cursor and leave the wrapped cursor where it
        // was. For example, with 3 members, moveToPosition(5) sets 3 (after last) and
        // moveToPosition(-4) sets -1, so moveToNext from the last row reaches isAfterLast.
        if (position < 0 || position >= mRowPositions.length) {
            mPosition = position < 0 ? -1 : mRowPositions.length;
            return false;
        }
        mPosition = position;
        return super.moveToPosition(mRowPositions[position]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mRowPositions.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mRowPositions.length > 0 && mPosition == 0;
    }

    @Override
    public boolean isLast() {
        return mRowPositions.length > 0 && mPosition == mRowPositions.length - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // With no members, the cursor is both before first and after last.
        return mRowPositions.length == 0 || mPosition == -1;
    }

    @Override
    public boolean isAfterLast() {
        return mRowPositions.length == 0 || mPosition == mRowPositions.length;
    }
}
