/*
 * A ViewAnimator whose switches between the deck view and a pane slide the deck view with its own
 * property animation. Both children stay visible during the slide, and the switch is committed in
 * the end action. Any direct switch first cancels running slides and resets every child's
 * translation, so a later slide starts from a known state.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

/**
 * One side of the main screen: its deck view (the "vinyl" view) over the panes beside it, one
 * shown at a time. Opening a pane slides the deck view off to the outer edge (left for side 0,
 * right for side 1); closing slides it back over the pane.
 */
public class CrossAnimator extends ViewAnimator {

    private static final int SLIDE_MS = 250;

    private int mPlayerIdx;
    private int mVinylViewIndex;
    private boolean mIsInitialized;

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /** While not initialized (its children being added), display changes don't slide */
    public void setIsInitialized(boolean isInitialized) {
        mIsInitialized = isInitialized;
    }

    public void setVinylViewIndex(int vinylViewIndex) {
        mVinylViewIndex = vinylViewIndex;
    }

    /** Where the deck view goes when a pane is open: off the side's outer edge */
    private float outX() {
        // With a width of 400, side 0 sends the deck view to -400 and side 1 sends it to 400.
        return mPlayerIdx == 0 ? -getWidth() : getWidth();
    }

    public void setDisplayedChildWithoutAnimation(int whichChild) {
        // Cancelling drops the pending end actions, so an older slide cannot switch the child
        // after this call.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).animate().cancel();
        setDisplayedChild(whichChild);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setTranslationX(0);
    }

    /**
     * Shows a child, sliding the deck view out or back in. needAnimationToBeComplete: the slide
     * goes on from where a drag left the deck view; otherwise it starts from the deck view's rest.
     */
    public void setDisplayedChild(final int whichChild, boolean needAnimationToBeComplete) {
        final View vinyl = getChildAt(mVinylViewIndex);
        int current = getDisplayedChild();
        // There is no slide before initialization, without a deck view, or for the child already
        // shown.
        if (!mIsInitialized || vinyl == null || whichChild == current
                || (whichChild != mVinylViewIndex && current != mVinylViewIndex)) {
            // Between two panes the deck view stays hidden
            setDisplayedChildWithoutAnimation(whichChild);
            return;
        }
        boolean opening = whichChild != mVinylViewIndex;
        View pane = getChildAt(opening ? whichChild : current);
        // A ViewAnimator shows only its displayed child, so the pane and the deck view are both
        // made visible for the slide.
        pane.setVisibility(VISIBLE);
        vinyl.setVisibility(VISIBLE);
        // When the flag is set, the slide keeps the translation a drag left, such as halfway out.
        if (!needAnimationToBeComplete)
            vinyl.setTranslationX(opening ? 0 : outX());
        vinyl.animate().translationX(opening ? outX() : 0).setDuration(SLIDE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setDisplayedChildWithoutAnimation(whichChild);
            }
        });
    }

    /** A drag let go too early: the shown child slides back to its place and stays alone */
    public void closePane(final int currentIndex) {
        // The end action shows the same child again, which only clears every translation and stops
        // other slides.
        getChildAt(currentIndex).animate().translationX(0).setDuration(SLIDE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setDisplayedChildWithoutAnimation(currentIndex);
            }
        });
    }
}
