/*
 * Lets the user tick songs to add to a playlist, keeping the ticked tracks as a set of track_id
 * values instead of positions, so a tick stays with its song when rows are recycled or rebound.
 * Binding reads the set to restore each checkbox, checkPosition toggles one entry and its box
 * together, and getTrackIdsAddedSet hands the set to the caller.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import com.evlevan.crossdjfree.R;

import java.util.HashSet;
import java.util.Set;

public class AddPlaylistSongsAdapter extends SongsAdapter {

    private Set<Long> mTrackIdsAddedSet = new HashSet<Long>();

    public AddPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_add_song_item, parent, false);
        return new AddPlaylistSongsViewHolder(rowContainer, this);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        super.onBindCursorToViewHolder(viewHolder, position);

        AddPlaylistSongsViewHolder apsvh = (AddPlaylistSongsViewHolder) viewHolder;

        // Reads track_id from the row mCursor is on at this point, after the inherited binding has
        // run.
        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));
        boolean isChecked = mTrackIdsAddedSet.contains(id);

        apsvh.songToAddCheckBox.setChecked(isChecked);
    }

    public void checkPosition(AddPlaylistSongsViewHolder apsvh, int position) {
        // The adapter position is mapped to a cursor row before reading; then an id already in the
        // set is removed and unchecked, otherwise added and checked, so two taps return a row to
        // its first state.
        int contentPosition = getPositionForContent(position);
        mCursor.moveToPosition(contentPosition);
        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));
        boolean isPresent = mTrackIdsAddedSet.contains(id);
        if (isPresent) {
            mTrackIdsAddedSet.remove(id);
            apsvh.songToAddCheckBox.setChecked(false);
        } else {
            mTrackIdsAddedSet.add(id);
            apsvh.songToAddCheckBox.setChecked(true);
        }
    }

    /**
     * Returns the adapter's own set, not a copy, so changes made through it show on the next bind.
     */
    public Set<Long> getTrackIdsAddedSet() {
        return mTrackIdsAddedSet;
    }
}
