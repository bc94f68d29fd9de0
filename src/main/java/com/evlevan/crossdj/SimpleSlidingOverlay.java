/*
 * Sets up the pane switching shared by the phone and tablet layouts. The constructor reads each
 * pane's index in a deck container from integer resources and adds one square PlayerPaneButton per
 * pane to the pane_buttons group of the activity. Each button forwards its touches to the
 * subclass's getSwitchTouchListener. Subclasses then receive the two CrossAnimator containers
 * through setSlidingContainer and keep mCurrentIndexLeft and mCurrentIndexRight for what each side
 * shows.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdjfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The panes beside the decks: each side's container holds the panes (locators and loops, mixer,
 * FX, sampler, at the indices of R.integer.*_index) and then the deck view; the pane buttons
 * between the decks switch them. Subclasses fill the containers and do the switching.
 */
public abstract class SimpleSlidingOverlay {

    protected Context mContext;
    protected boolean mIsTabletLayout;
    protected int mLocatorLoopIndex;
    protected int mEqIndex;
    protected int mFxIndex;
    protected int mSamplerIndex;
    /** The deck view's index in each container, after the panes */
    protected int mPlayerIndex;
    /**
     * The child index each side currently shows; these are kept by the subclasses.
     */
    protected int mCurrentIndexLeft;
    protected int mCurrentIndexRight;
    protected CrossAnimator mContainerViewLeft;
    protected CrossAnimator mContainerViewRight;
    /**
     * Holds the buttons in the order they were added: locators and loops, mixer, FX and sampler,
     * without the mixer on tablets.
     */
    protected List<PlayerPaneButton> mAdditionalViewsButtons = new ArrayList<PlayerPaneButton>();

    /** The context is the main screen, whose layout holds the pane buttons' place */
    public SimpleSlidingOverlay(Context context) {
        mContext = context;
        // init runs from the constructor, before any subclass field initialisers, so overrides
        // must not rely on the subclass's own fields.
        init(context);
    }

    /** Reads the pane indices and builds one pane button a pane (no mixer pane on tablets) */
    protected void init(Context context) {
        Resources resources = context.getResources();
        mIsTabletLayout = resources.getBoolean(R.bool.isLayoutTablet);
        mLocatorLoopIndex = resources.getInteger(R.integer.locator_loop_index);
        mEqIndex = resources.getInteger(R.integer.eq_index);
        mFxIndex = resources.getInteger(R.integer.fx_index);
        mSamplerIndex = resources.getInteger(R.integer.sampler_index);
        // The deck view follows the sampler, so with sampler_index 3 the deck view is child 4;
        // this holds only while the sampler has the highest pane index.
        mPlayerIndex = mSamplerIndex + 1;

        // The context must be an Activity whose layout is already set and contains pane_buttons,
        // or the cast or the addView below fails.
        ViewGroup buttons = (ViewGroup) ((Activity) context).findViewById(R.id.pane_buttons);
        int[] indices = {mLocatorLoopIndex, mEqIndex, mFxIndex, mSamplerIndex};
        int[] words = {R.string.pane_locator_loop, R.string.pane_mixer, R.string.pane_fx, R.string.pane_sampler};
        for (int i = 0; i < indices.length; i++) {
            // Tablets get no mixer button; the pane index is still read, and the abstract getMixer
            // remains for subclasses.
            if (mIsTabletLayout && indices[i] == mEqIndex)
                continue;
            PlayerPaneButton button = new PlayerPaneButton(context);
            // The button carries its pane's container index, which the switching listener can read
            // to know which pane to show.
            button.setViewIndex(indices[i]);
            button.setTextToDisplay(context.getString(words[i]));
            // Asked at each touch, since a subclass's listener exists only after this constructor
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return getSwitchTouchListener().onTouch(v, event);
                }
            });
            int size = resources.getDimensionPixelSize(R.dimen.pane_button_size);
            buttons.addView(button, new LinearLayout.LayoutParams(size, size));
            mAdditionalViewsButtons.add(button);
        }
    }

    /** Sends every side showing a pane back to its deck; true if one did */
    public abstract boolean closePaneIfNeeded(int playerIdx);

    /** The pane buttons' touch handling */
    protected abstract View.OnTouchListener getSwitchTouchListener();

    /** Gives a side's container its panes, the deck view being its only child */
    public abstract void setSlidingContainer(int index, CrossAnimator container, LayoutInflater inflater);

    public abstract MixerView getMixer(int playerIdx);

    public abstract boolean toggleExclusiveView(int keyIndex, int playerIdx);

    public abstract boolean hasAllCurrentView(int index, int playerIdx);

    public abstract boolean toggleExclusiveViewWithNoAnimation(int keyIndex, int playerIdx);
}
