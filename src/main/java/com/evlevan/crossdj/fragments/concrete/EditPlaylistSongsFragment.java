/*
 * Shows one playlist's songs in play order and lets the user reorder them by dragging and remove
 * them by swiping a row sideways. Dragging is reported by the DragAndDropRecyclerView to
 * mOnMoveListener, which only marks rows as floating in the adapter until the drop, then commits a
 * single MediaPlaylist.move. Swiping is handled by mOnTouchListener, which claims a gesture once
 * it passes the touch slop, drags the row, and at release either bounces it back or slides it out
 * and removes that entry through MediaPlaylist.removeMedia. onCreate must run before any touch,
 * since it builds mPlaylist and reads the slop, fling velocities and animation time that the swipe
 * logic uses.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdjfree.R;

public final class EditPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {
    /**
     * Built in onCreate from mContentUri, the same URI the loader reads, so moves and removals act
     * on the list being shown.
     */
    MediaPlaylist mPlaylist;
    private String mPlaylistName;
    /**
     * Cached on the first swipe event; 0 means the width has not been read yet. The dismiss
     * thresholds are half of it, or 20% of it for a fling.
     */
    private int mRecyclerViewWidth=0;

    /**
     * Horizontal distance in pixels, taken from a dimension resource, that a finger must travel
     * before a row counts as swiping; if it is zero or less, swipes are never intercepted.
     */
    private float mSlop;
    /**
     * Fling bounds in pixels per second, the same unit that computeCurrentVelocity(1000) produces
     * in manageEndSwipe.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Duration in milliseconds of the bounce-back when a swipe is not enough to dismiss; the
     * slide-out uses a fixed 300 ms instead.
     */
    private long mAnimationTime;

    /**
     * During a drag the adapter only shows the rows as floating; the playlist is written once, in
     * endMove.
     */
    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {
        @Override
        public void startMove(int oldPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(true, oldPosition);
        }

        @Override
        public void onElementMoved(int currentPosition, int targetedPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).updateFloatingElements(currentPosition, targetedPosition);
        }

        @Override
        public void endMove(int oldPosition, int newPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(false, -1);
            // A negative position at either end leaves the playlist unchanged; the floating state
            // is cleared first, so the adapter leaves drag mode either way.
            if (oldPosition < 0 || newPosition < 0)
                return;

            mPlaylist.move(oldPosition, newPosition);
        }
    };

    /**
     * Swipe to remove: onInterceptTouchEvent watches DOWN and MOVE and claims the gesture once the
     * finger has moved more than mSlop sideways over a row; onTouchEvent then drags that row and
     * hands the release to manageEndSwipe. The fields below carry one gesture's state between
     * these calls.
     */
    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.SimpleOnItemTouchListener() {

        // Screen x of the ACTION_DOWN, the origin for both the slop test and the drag offset.
        float initialXPosition;
        // Set once the slop is passed over a row; it is the value onInterceptTouchEvent returns.
        boolean cellIsMobile = false;
        // Row captured when the slop was passed; onTouchEvent acts only while this is set.
        View swipingView;
        // Obtained lazily on the first handled event and recycled at UP or CANCEL, so each gesture
        // gets a fresh one.
        VelocityTracker velocityTracker;



        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if(swipingView!=null){
                if(velocityTracker==null){
                    velocityTracker = VelocityTracker.obtain();
                }

                //optimization
                if(mRecyclerViewWidth<=0){
                    mRecyclerViewWidth = rv.getWidth();
                }

                switch (e.getAction())
                {
                    case MotionEvent.ACTION_MOVE:
                        final float xPos = e.getRawX();

                        // Signed offset: a DOWN at x=300 followed by a MOVE at x=180 gives -120,
                        // which shifts the row 120 px to the left.
                        final float currentMoveOffset = xPos - initialXPosition;

                        velocityTracker.addMovement(e);

                        // The row follows the finger directly, with no animation, while it moves.
                        swipingView.setTranslationX(currentMoveOffset);

                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        // Clearing the flag lets the next gesture start from the slop test again.
                        cellIsMobile = false;
                        manageEndSwipe(rv, e);
                        break;
                    }
                    // A cancelled gesture puts the row back in place and removes nothing.
                    case MotionEvent.ACTION_CANCEL:
                        cellIsMobile = false;
                        velocityTracker.recycle();
                        velocityTracker = null;
                        swipingView.setTranslationX(0);
                        break;
                }
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            boolean intercept = false;

            // Swipes are not started while the list is scrolling, so a vertical scroll is never
            // taken for a row swipe.
            if(rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                return false;

            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    initialXPosition = e.getRawX();
                    break;

                case MotionEvent.ACTION_CANCEL:

                    cellIsMobile = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    final float xPos = e.getRawX();

                    // Distance in either direction. For example, with a slop of 24 px, a DOWN at
                    // x=100 and a MOVE at x=130 give 30, which is more than 24, so the row is
                    // captured.
                    final float currentMoveOffset = Math.abs(initialXPosition - xPos);

                    // With no positive slop configured, the listener never intercepts.
                    if(mSlop <= 0)
                        return false;

                    if(currentMoveOffset > mSlop) {

                        cellIsMobile =true;
                        // findChildViewUnder takes coordinates local to the RecyclerView, so
                        // getX/getY are used here rather than the raw values.
                        swipingView = rv.findChildViewUnder(e.getX(), e.getY());
                        if(swipingView == null) {
                            // If the finger is not over a row, the gesture stays with the
                            // RecyclerView.
                            cellIsMobile = false;
                            return intercept;
                        }
                    }

                    break;
                }

            }
            // Returning true sends the rest of the gesture to onTouchEvent; while it is false, the
            // RecyclerView keeps handling the events itself.
            intercept = cellIsMobile;
            return intercept;
        }



        // Decides at release whether the swiped row is dismissed, using distance and fling
        // velocity, then animates it back or out.
        private void manageEndSwipe(RecyclerView rv, MotionEvent e)
        {
            if(velocityTracker!=null){
                velocityTracker.addMovement(e);
                // 1000 gives velocities in pixels per second, comparable with mMinFlingVelocity
                // and mMaxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(velocityTracker.getXVelocity());

                float velocityY = Math.abs(velocityTracker.getYVelocity());

                // The tracker is released before any animation starts; the next gesture obtains a
                // new one.
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker=null;




                // Direction is ignored here; the slide-out direction is taken from the row's
                // translation further down.
                float xOffset = Math.abs(initialXPosition - e.getRawX());

                //
                // dismiss if you scroll past half of the list OR user swiped fast enough to justify a dismiss animation, must have moved at least 20% of the list
                //
                boolean dismiss = (xOffset > mRecyclerViewWidth / 2) || ((mMinFlingVelocity <= velocityX)
                        && (velocityX <= mMaxFlingVelocity)
                        && (velocityY < velocityX)
                        && (xOffset >= mRecyclerViewWidth * 0.2F));


                // With a 1000 px wide list, an offset of 550 dismisses because it is over 500. An
                // offset of 250 dismisses only as a fling inside the velocity bounds that is
                // faster horizontally than vertically, since 250 is at least 200. An offset of 150
                // always springs back.
                if(!dismiss){
                    ViewPropertyAnimatorCompat animation = ViewCompat.animate(swipingView);
                    // The row's animator keeps the removal listener of an earlier slide-out, so it is
                    // cleared here.
                    animation.translationX(0)
                            .setDuration(mAnimationTime)
                            .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                            .setListener(null)
                            .start();
                }else {
                    final RecyclerView.ViewHolder vh = rv.getChildViewHolder(swipingView);
                    // The position is read now, before the animation, and the end listener uses it
                    // to find the row's cursor.
                    final int position = vh.getPosition();

                    ViewPropertyAnimatorCompat animation = ViewCompat.animate(swipingView);
                    final float toX;
                    // A row at or left of zero slides out to the left by its full width, and one
                    // to the right slides out to the right.
                    if(swipingView.getTranslationX()<=0){
                        toX = -swipingView.getWidth();
                    }else {
                        toX = swipingView.getWidth();
                    }


                    // Stops any view Animation on the row before the property animation is
                    // started.
                    swipingView.clearAnimation();
                    animation.translationX(toX)
                            .setDuration(300)
                            .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
                            .setListener(new ViewPropertyAnimatorListener() {
                                // Set by onAnimationCancel, so a slide-out that is cancelled
                                // restores the row instead of removing the entry.
                                boolean hasBeenCanceled=false ;
                                @Override
                                public void onAnimationStart(View view) {
                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    if(hasBeenCanceled){
                                        view.setTranslationX(0);
                                    }else{
                                        // The playlist member id read through MappedCursor, not
                                        // the adapter position, is what removeMedia is given. The
                                        // row stays translated off screen until the
                                        // RecyclerListener resets it when the view is recycled.
                                        final Cursor c  = ((EditPlaylistSongsAdapter) mAdapter).getCursorAtAdapterPosition(position);
                                        final long playlistMemberRowId = ((MappedCursor) c).getPlaylistMemberId();
                                        mPlaylist.removeMedia(playlistMemberRowId);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(View view) {
                                    hasBeenCanceled = true;
                                }
                            })
                            .start();


                }
            }


        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analysis, search and sort options are all off, so the list only ever shows the loader's
        // play_order sort.
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);

        // The playlist_name argument is optional; without it the title is not set here.
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistName = args.getString("playlist_name");
        }

        if (!TextUtils.isEmpty(mPlaylistName)) {
            mTitle = getString(R.string.edit_stuff, mPlaylistName);
        }

        mPlaylist = new MediaPlaylist(getActivity(), mContentUri);

        // getDimension returns the value in pixels, which is the unit of the raw touch offsets it
        // is compared with.
        mSlop = getResources().getDimension(R.dimen.min_swipe_touch_slop);
        final ViewConfiguration vc = ViewConfiguration.get(getActivity());
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorted by play_order, so adapter positions follow the playlist order that the drag
        // positions passed to move() refer to.
        return new PlaylistSongsLoader(getActivity(), mContentUri, null, null, null,
                "play_order", false, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter; later loads only swap in the new cursor.
        if (mAdapter == null) {
            setRecyclerAdapter(new EditPlaylistSongsAdapter(getActivity(), data));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to release.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    /**
     * Sorting is disabled in onCreate, so no preference names or sort columns are provided.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_playlist_songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        // A swiped row only changes its translation, never the list's size.
        rv.setHasFixedSize(true);
        ((DragAndDropRecyclerView) rv).setOnMoveListener(mOnMoveListener);
        rv.addOnItemTouchListener(mOnTouchListener);
        // A row slid out by a swipe is put back in place before its view shows another entry.
        rv.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                holder.itemView.setTranslationX(0);
            }
        });
    }
}
