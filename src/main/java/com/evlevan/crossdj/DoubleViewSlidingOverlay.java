/*
 * Manages two side-by-side CrossAnimator containers, left as side 0 and right as side 1, and
 * tracks which child each side shows in mCurrentIndexLeft and mCurrentIndexRight. Each container
 * holds the player view at mPlayerIndex plus locator/loop, an optional mini mixer, FX and sampler
 * panes. setSlidingContainer must run for both sides before the other methods, which dereference
 * both containers and samplers. Pane buttons feed the touch listener, which drags the shown view
 * with movePane and on release opens a pane on one or both sides through toggleExclusiveView,
 * changeTabViewForEachSide or closePane. Each switch also tells the hosting CrossDJActivity which
 * side buttons to show and, on phones, whether the global sampler volume is visible.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdjfree.R;

public final class DoubleViewSlidingOverlay extends SimpleSlidingOverlay {
    /**
     * FIELDS
     */
    private SamplerView mSamplerLeft;
    /**
     * Together with mSamplerLeft, holds each side's sampler so edit and record modes can be
     * applied to both at once, and their pane mode set when both sides show the sampler.
     */
    private SamplerView mSamplerRight;
    /**
     * Mini mixers per side; they stay null on tablet layouts, where setSlidingContainer inflates
     * none, so getMixer returns null there.
     */
    private MixerView mixerLeft = null;
    private MixerView mixerRight = null;

    /**
     * DEFAULT CONSTRUCTOR
     */
    public DoubleViewSlidingOverlay(Context context) {
        super(context);
    }

    /**
     * Builds both sides at once: container L becomes side 0 and container R becomes side 1.
     */
    public DoubleViewSlidingOverlay(Context context, CrossAnimator containerLayoutL, CrossAnimator containerLayoutR, LayoutInflater inflater) {
        super(context);
        setSlidingContainer(0, containerLayoutL, inflater);
        setSlidingContainer(1, containerLayoutR, inflater);
    }

    /**
     * Close pane if needed, return true if pane was opened
     *
     * @return true if pane was opened, false otherwise
     */
    @Override
    public boolean closePaneIfNeeded(int playerIdx) {
        // Drag offsets are cleared first so a closed side does not stay partly slid.
        resetViewPosition();

        boolean partAOpened = false;
        boolean partBOpened = false;
        // A side counts as open whenever it shows anything but the player view. Every button's
        // open flag for that side is cleared, and passing mPlayerIndex as the key returns that
        // side to the player view.
        if (mCurrentIndexLeft != mPlayerIndex) {
            partAOpened = true;
            int numChildren = mAdditionalViewsButtons.size();
            for (int i = 0; i < numChildren; i++) {
                PlayerPaneButton paneButton = mAdditionalViewsButtons.get(i);
                paneButton.setPartOpened(0, false);
            }
            toggleExclusiveView(mPlayerIndex, 0, true);
        }
        if (mCurrentIndexRight != mPlayerIndex) {
            partBOpened = true;
            int numChildren = mAdditionalViewsButtons.size();
            for (int i = 0; i < numChildren; i++) {
                PlayerPaneButton paneButton = mAdditionalViewsButtons.get(i);
                paneButton.setPartOpened(1, false);
            }
            toggleExclusiveView(mPlayerIndex, 1, true);
        }
        // True if at least one side had to be closed.
        return partAOpened || partBOpened;
    }

    @Override
    protected View.OnTouchListener getSwitchTouchListener() {
        return mAdditionnalViewSlideTouchListener;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Both sides start on the player view.
        mCurrentIndexRight = mPlayerIndex;
        mCurrentIndexLeft = mPlayerIndex;
    }

    /**
     * Drag handler for pane buttons. A move past the button's left edge slides the left side, and
     * a move past its right edge slides the right side. On release it opens the dragged pane,
     * snaps back, or treats the gesture as a tap that shows the pane on both sides. Part index 10
     * on a button marks its view as open on both sides at once.
     */
    private View.OnTouchListener mAdditionnalViewSlideTouchListener = new View.OnTouchListener() {
        VelocityTracker velocity = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PlayerPaneButton playerPaneButton = (PlayerPaneButton) v;
            if (mContainerViewLeft == null)
                return false;
            // Thresholds come from the left container's width: for a width of 800, paneWidth is
            // 400 and closeLimit is 200 pixels.
            final int containerWidth = mContainerViewLeft.getWidth();
            final int paneWidth = containerWidth / 2;
            final int closeLimit = paneWidth / 2;
            // The tracker is obtained lazily and is recycled and nulled on release, so each
            // gesture gets a fresh one.
            if (velocity == null) {
                velocity = VelocityTracker.obtain();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    return false;
                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    // A unit of 1 gives pixels per millisecond, so the 1.5 threshold below means
                    // 1.5 px/ms.
                    velocity.computeCurrentVelocity(1);
                    float xVelocity = Math.abs(velocity.getXVelocity());

                    velocity.clear();
                    velocity.recycle();
                    velocity = null;

                    // Released outside the button: a negative x means the left side, and beyond
                    // the width means the right side. Nothing happens if that side is already
                    // flagged open on this button.
                    if ((endX < 0) || (endX > v.getWidth())) {
                        int whichSide = endX < 0 ? 0 : 1;
                        boolean wasOpened;
                        wasOpened = playerPaneButton.isPartOpened(whichSide);
                        if (!wasOpened) {

                            // Snaps back when the drag was short and slow. With closeLimit 200,
                            // releasing at x = -150 at 1.0 px/ms closes; x = -250, or a speed of
                            // 2.0, opens the pane instead.
                            if ((endX > -closeLimit) && (xVelocity < 1.5) && (whichSide == 0)) {
                                closePane(whichSide);
                                return false;
                            }
                            // Same rule mirrored on the right, measured from the button's right
                            // edge.
                            if (((endX - v.getWidth()) < closeLimit) && (xVelocity < 1.5) && (whichSide == 1)) {
                                closePane(whichSide);
                                return false;
                            }
                            // Only one button may be flagged open per side, so all flags for this
                            // side are cleared before this one is marked.
                            int numChildren = mAdditionalViewsButtons.size();
                            for (int i = 0; i < numChildren; i++) {
                                PlayerPaneButton paneButton = mAdditionalViewsButtons.get(i);
                                paneButton.setPartOpened(whichSide, false);
                            }

                            playerPaneButton.setPartOpened(whichSide, !wasOpened);
                            toggleExclusiveView(playerPaneButton.getViewIndex(), whichSide, true);
                        }
                    } else {
                        // Released inside the button counts as a tap. If this button's view is
                        // already open on both sides, each side flagged open on this button is
                        // toggled. That returns the side to the player view when it still shows
                        // this view.
                        if (playerPaneButton.isPartOpened(10)) {
                            if (playerPaneButton.isPartOpened(0))
                                toggleExclusiveView(playerPaneButton.getViewIndex(), 0, true);
                            if (playerPaneButton.isPartOpened(1))
                                toggleExclusiveView(playerPaneButton.getViewIndex(), 1, true);
                            playerPaneButton.setPartOpened(10, false);
                        } else {
                            // Otherwise the view is opened on both sides: positions are reset, the
                            // both-sides flag is cleared on every button, and only this button
                            // gets it back.
                            resetViewPosition();
                            int numChildren = mAdditionalViewsButtons.size();
                            for (int i = 0; i < numChildren; i++) {
                                PlayerPaneButton paneButton = mAdditionalViewsButtons.get(i);
                                paneButton.setPartOpened(10, false);
                            }
                            changeTabViewForEachSide(playerPaneButton.getViewIndex());
                            playerPaneButton.setPartOpened(10, true);
                        }
                    }
                    return false;

                case MotionEvent.ACTION_MOVE:
                    endX = event.getX();
                    velocity.addMovement(event);

                    // While dragging, only a side not already open on this button moves. The right
                    // side gets the distance past the button's right edge, so each call receives
                    // the offset from the edge crossed.
                    if ((endX < 0) && !playerPaneButton.isPartOpened(0))
                        movePane(playerPaneButton.getViewIndex(), endX, 0);
                    else if ((endX > v.getWidth()) && !playerPaneButton.isPartOpened(1))
                        movePane(playerPaneButton.getViewIndex(), endX - v.getWidth(), 1);
                    // Returning true consumes move events while the finger drags.
                    return true;
            }
            return false;
        }
    };

    /**
     * Keeps both samplers in the same mode and keeps edit and record mutually exclusive. The new
     * mode is the inverse of the tapped button's current selection, and the other mode is switched
     * off on both sides first.
     */
    private SamplerView.OnControlButtonSelectedListener mOnControlButtonSelectedListener = new SamplerView.OnControlButtonSelectedListener() {
        @Override
        public void onControlButtonSelected(SamplerView samplerView, TextView controlButton, SamplerView.Control_Type type) {
            final boolean mode = !controlButton.isSelected();
            switch (type) {
                case edit: {

                    if (mSamplerLeft != null) {
                        mSamplerLeft.setRecordMode(false);
                        mSamplerLeft.setEditMode(mode);
                    }

                    if (mSamplerRight != null) {
                        mSamplerRight.setRecordMode(false);
                        mSamplerRight.setEditMode(mode);
                    }
                }
                break;
                case record: {
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setEditMode(false);
                        mSamplerLeft.setRecordMode(mode);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setEditMode(false);
                        mSamplerRight.setRecordMode(mode);
                    }
                }
                break;
            }
        }
    };

    @Override
    public void setSlidingContainer(int index, CrossAnimator container, LayoutInflater inflater) {
        // Each container is tagged with its side and held uninitialized while its panes are
        // inserted. It is then marked initialized and shown on the player view without animation.
        container.setPlayerIdx(index);
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);
        MixerView miniMixer = null;
        // The mini mixer exists only on phone layouts; the isCrossDJHero flag picks its
        // alternative layout.
        if (!mIsTabletLayout) {
            final int miniMixerLayoutResId = CrossDJApplication.isCrossDJHero ? R.layout.mixer_view_hero : R.layout.mixer_view;
            miniMixer = (MixerView) inflater.inflate(miniMixerLayoutResId, container, false);
            miniMixer.setPlayerIdx(index);
        }
        final LocatorLoopView locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        locatorLoopView.setPlayerIdx(index);
        // Insertion positions come from the inherited indices. Each addView index is a position
        // among the children already present, so the order locator/loop, mixer, FX, sampler
        // matters.
        container.addView(locatorLoopView, mLocatorLoopIndex);
        final SamplerView samplerView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        samplerView.setPlayerIdx(index);
        // Both samplers share one listener, so a control tapped on either side affects both.
        samplerView.setOnControlButtonListener(mOnControlButtonSelectedListener);

        if (index == 0) {
            mContainerViewLeft = container;
            mixerLeft = miniMixer;
            mSamplerLeft = samplerView;
            if (!mIsTabletLayout) {
                mContainerViewLeft.addView(mixerLeft, mEqIndex);
            }
        } else {
            mContainerViewRight = container;
            mixerRight = miniMixer;
            mSamplerRight = samplerView;
            if (!mIsTabletLayout) {
                mContainerViewRight.addView(mixerRight, mEqIndex);
            }
        }

        final FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fxView.setId(index == 0 ? R.id.fxViewLeft : R.id.fxViewRight);
        fxView.setPlayerIdx(index);
        container.addView(fxView, mFxIndex);
        container.addView(samplerView, mSamplerIndex);
        container.setIsInitialized(true);
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    @Override
    public MixerView getMixer(int playerIdx) {
        // Any index other than 0 yields the right mixer.
        return (playerIdx == 0) ? mixerLeft : mixerRight;
    }

    private int getViewWidth() {
        // Width of the left side's player view, or -1 when no child sits at mPlayerIndex.
        final View vinylView = mContainerViewLeft.getChildAt(mPlayerIndex);
        if (vinylView != null) {
            return vinylView.getWidth();
        }
        return -1;
    }

    /**
     * Slides the view currently shown on one side and makes the pane at viewIndex visible. Left
     * offsets are clamped to [-width, 0] and right ones to [0, width]: with a width of 300, a left
     * delta of -400 gives -300 and +10 gives 0. viewIndex is range-checked against the left
     * container only.
     */
    public void movePane(int viewIndex, float deltaX, int index) {
        View playerView;
        if ((viewIndex >= 0) && (viewIndex < mContainerViewLeft.getChildCount())) {
            if (index == 0) {
                playerView = mContainerViewLeft.getChildAt(mCurrentIndexLeft);
                View v = mContainerViewLeft.getChildAt(viewIndex);
                v.setVisibility(View.VISIBLE);
                if (deltaX < -playerView.getWidth())
                    playerView.setTranslationX(-playerView.getWidth());
                else if (deltaX >= 0)
                    playerView.setTranslationX(0);
                else
                    playerView.setTranslationX(deltaX);
            } else {
                playerView = mContainerViewRight.getChildAt(mCurrentIndexRight);
                View v = mContainerViewRight.getChildAt(viewIndex);
                v.setVisibility(View.VISIBLE);
                if (deltaX > playerView.getWidth())
                    playerView.setTranslationX(playerView.getWidth());
                else if (deltaX < 0)
                    playerView.setTranslationX(0);
                else
                    playerView.setTranslationX(deltaX);
            }
        }
    }

    /**
     * Toggles the key on the left side, then on the right. With && the right side is skipped if
     * the left returns false, which happens only for an out-of-range key.
     */
    public boolean toggleExclusiveView(int keyIndex) {
        return toggleExclusiveView(keyIndex, 0, false) && toggleExclusiveView(keyIndex, 1, false);
    }

    @Override
    public boolean toggleExclusiveView(int keyIndex, int playerIdx) {
        return toggleExclusiveView(keyIndex, playerIdx, false);
    }

    /**
     * Puts keyIndex on both sides. Only sides not already showing it are toggled, since toggling a
     * side that shows it would send it back to the player view.
     */
    public void changeTabViewForEachSide(int keyIndex) {
        if (mCurrentIndexLeft != keyIndex) {
            toggleExclusiveView(keyIndex, 0, false);
        }

        if (mCurrentIndexRight != keyIndex) {
            toggleExclusiveView(keyIndex, 1, false);
        }
    }

    /**
     * Shows keyIndex on one side, or returns that side to the player view when it already shows
     * keyIndex or keyIndex is mPlayerIndex. Repeated calls with the same key therefore alternate
     * between the pane and the player view. The range check uses the left container's child count
     * for both sides, and false is returned only for an out-of-range key.
     */
    public boolean toggleExclusiveView(int keyIndex, int playerIdx, boolean needAnimationToBeComplete) {
        if ((keyIndex >= 0) && (keyIndex < mContainerViewLeft.getChildCount())) {
            if (playerIdx == 0) {
                /**
                 * MANAGE LEFT SIDE
                 */


                if ((mCurrentIndexLeft == keyIndex) || (keyIndex == mPlayerIndex)) {
                    // The activity is told which side changed and whether that side is back on the
                    // player view.
                    mCurrentIndexLeft = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
                } else {
                    mCurrentIndexLeft = keyIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
                }

                mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft, needAnimationToBeComplete);

            } else {
                /**
                 * MANAGE RIGHT SIDE
                 */

                if ((mCurrentIndexRight == keyIndex) || (keyIndex == mPlayerIndex)) {
                    mCurrentIndexRight = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
                } else {
                    mCurrentIndexRight = keyIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
                }

                mContainerViewRight.setDisplayedChild(mCurrentIndexRight, needAnimationToBeComplete);
            }

            // On phones, when both sides show the sampler, each sampler gets pane mode 1 and the
            // global sampler volume is shown. With only one side on the sampler, only that sampler
            // gets mode 0. Otherwise neither sampler is updated, and in every case except
            // both-sides the volume is hidden.
            if (!mIsTabletLayout) {
                boolean samplerGlobalVolVisibility = false;
                if ((mCurrentIndexLeft == mSamplerIndex) && (mCurrentIndexRight == mSamplerIndex)) {
                    // Case where we have selected Sampler on the 2 sides
                    samplerGlobalVolVisibility = true;
                    mSamplerLeft.managePaneView(1);
                    mSamplerRight.managePaneView(1);
                } else if (mCurrentIndexLeft == mSamplerIndex) {
                    mSamplerLeft.managePaneView(0);
                } else if (mCurrentIndexRight == mSamplerIndex) {
                    mSamplerRight.managePaneView(0);
                }

                ((CrossDJActivity) mContext).manageGlobalSamplerVolumeVisibility(samplerGlobalVolVisibility);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasAllCurrentView(int index, int playerIdx) {
        // True only when both sides show index, whatever playerIdx is.
        return (mCurrentIndexLeft == index && mCurrentIndexRight == index);
    }

    @Override
    public boolean toggleExclusiveViewWithNoAnimation(int keyIndex, int playerIdx) {
        // Like toggleExclusiveView, but without animation and without updating sampler panes.
        // playerIdx 10 applies the toggle to both sides, each judged on its own current index.
        if ((keyIndex >= 0) && (keyIndex < mContainerViewLeft.getChildCount())) {
            if ((playerIdx == 0) || (playerIdx == 10)) {
                if (mCurrentIndexLeft == keyIndex) {
                    mCurrentIndexLeft = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
                } else {
                    mCurrentIndexLeft = keyIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
                }

                mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
            }
            if ((playerIdx == 1) || (playerIdx == 10)) {
                if (mCurrentIndexRight == keyIndex) {
                    mCurrentIndexRight = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
                } else {
                    mCurrentIndexRight = keyIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
                }
                mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
            }
        } else {
            return false;
        }
        return true;
    }

    public void resetViewPosition() {
        // Every child of both sides is put back at x 0 and full opacity, undoing drag offsets.
        for (int child = 0; child < mContainerViewLeft.getChildCount(); child++) {
            final View view = mContainerViewLeft.getChildAt(child);
            view.setX(0);
            view.setAlpha(1);
        }

        for (int child = 0; child < mContainerViewRight.getChildCount(); child++) {
            final View view = mContainerViewRight.getChildAt(child);
            view.setX(0);
            view.setAlpha(1);
        }
    }

    public void closePane(int playerIdx) {
        // Hands the side's currently shown index to its container's closePane.
        if (playerIdx == 0)
            mContainerViewLeft.closePane(mCurrentIndexLeft);
        else
            mContainerViewRight.closePane(mCurrentIndexRight);
    }

    public boolean toggleExclusiveViewWithNoAnimation(int keyIndex) {
        // Same short-circuit as in toggleExclusiveView(int): the right side runs only if the left
        // succeeded.
        return toggleExclusiveViewWithNoAnimation(keyIndex, 0) && toggleExclusiveViewWithNoAnimation(keyIndex, 1);
    }
}
