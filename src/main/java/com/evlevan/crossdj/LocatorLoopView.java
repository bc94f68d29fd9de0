/*
 * Builds and drives one deck's locator and loop pane. onFinishInflate creates the eight locator
 * buttons in rows of four and wires the remove, loop, slip and loop-length buttons so that they
 * send locator actions and player parameters to the engine for mPlayerIdx. The engine answers
 * through locatorListener, loopListener and loopModeListener, which are registered by method name
 * in modeHasChanged; the selected states and length text shown come only from those callbacks.
 * setPlayerIdx must be called before the view is attached, because attaching registers the mode
 * listener.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdjfree.R;

/**
 * The locators and loops pane of one deck. A locator touched sets itself at the play position
 * when free, else jumps there; with the remove button on, a touch clears it. The loop button
 * loops the deck over the chosen length from the play position; the slip button switches the
 * loop mode. The buttons show the engine's locators and loop.
 */
public class LocatorLoopView extends LinearLayout implements MixSession.ModeListener {

    /**
     * With LOCATORS_PER_ROW at 4, the eight locators make two rows; a count that is not a multiple
     * of the row size leaves the last row short.
     */
    private static final int LOCATORS = 8;
    private static final int LOCATORS_PER_ROW = 4;

    private int mPlayerIdx;
    private final TextView[] mLocators = new TextView[LOCATORS];
    private TextView mRemoveButton;
    private TextView mLoopButton;
    private TextView mSlipButton;
    private TextView mLoopLengthText;
    /** The loop length the engine reports, an AutoLoopLengthId ordinal */
    private int mLoopLengthId;

    public LocatorLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A new row is started at i = 0, 4 and so on, each taking an equal share of the
        // container's height; the layout must contain locatorButtons.
        LinearLayout locatorsLayout = (LinearLayout) findViewById(R.id.locatorButtons);
        LinearLayout row = null;
        for (int i = 0; i < LOCATORS; i++) {
            if (i % LOCATORS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                locatorsLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            final int locator = i;
            mLocators[i] = new TextView(getContext());
            mLocators[i].setText(String.valueOf(i + 1));
            mLocators[i].setGravity(Gravity.CENTER);
            mLocators[i].setTextColor(Color.WHITE);
            mLocators[i].setBackgroundResource(R.drawable.bg_sampler_control);
            mLocators[i].setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The touch reads mRemoveButton at touch time, which is set further down; by
                    // then inflation has finished. In remove mode a touch sends only REMOVE on
                    // down, while normal mode sends TOUCHED_DOWN and TOUCHED_UP.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        locatorAction(locator, mRemoveButton.isSelected() ? IMixPlayer.LocatorAction.REMOVE
                                : IMixPlayer.LocatorAction.TOUCHED_DOWN);
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP && !mRemoveButton.isSelected())
                        locatorAction(locator, IMixPlayer.LocatorAction.TOUCHED_UP);
                    // Consuming every event is what lets the locator receive the ACTION_UP that
                    // sends TOUCHED_UP.
                    return true;
                }
            });
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(2, 2, 2, 2);
            row.addView(mLocators[i], params);
        }

        mRemoveButton = (TextView) findViewById(R.id.locatorRemoveBtn);
        mRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove button is a local toggle only; the engine never sees it.
                mRemoveButton.setSelected(!mRemoveButton.isSelected());
            }
        });
        mLoopButton = (TextView) findViewById(R.id.loopBtn);
        mLoopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button sends the opposite of its shown state, and its selection only changes
                // when loopListener reports back from the engine.
                setParameter(IMixPlayer.Parameters.LOOP, mLoopButton.isSelected() ? 0 : 1);
            }
        });
        mSlipButton = (TextView) findViewById(R.id.loopSlipBtn);
        mSlipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setParameter(IMixPlayer.Parameters.LOOP_MODE, mSlipButton.isSelected() ? 0 : 1);
            }
        });
        mLoopLengthText = (TextView) findViewById(R.id.loopLengthText);
        findViewById(R.id.loopShorterBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is stepped as an AutoLoopLengthId ordinal and clamped to 0 at the
                // short end; mLoopLengthId is the last value the engine reported, so fast clicks
                // before a report repeat the same step.
                setParameter(IMixPlayer.Parameters.LOOP_LENGTH, Math.max(0, mLoopLengthId - 1));
            }
        });
        findViewById(R.id.loopLongerBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The long end is clamped to the last AutoLoopLengthId ordinal.
                setParameter(IMixPlayer.Parameters.LOOP_LENGTH,
                        Math.min(DjMixPlayer.AutoLoopLengthId.values().length - 1, mLoopLengthId + 1));
            }
        });
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    private void locatorAction(int locator, IMixPlayer.LocatorAction action) {
        MixSession.getDjMixInstance().player().locatorAction(mPlayerIdx, locator, action);
    }

    private void setParameter(IMixPlayer.Parameters parameter, double value) {
        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, parameter, value);
    }

    /** Engine: the locators' positions in ms, -1 for a free one */
    public void locatorListener(float[] locators, int tabSize) {
        // Extra engine entries beyond eight are ignored, and a shorter array leaves the remaining
        // locators as they were.
        for (int i = 0; i < LOCATORS && i < tabSize; i++)
            mLocators[i].setSelected(locators[i] >= 0);
    }

    /** Engine: {start, end, AutoLoopLengthId ordinal, on} */
    public void loopListener(float[] loopParams, int tabSize) {
        if (tabSize < 4)
            return;
        // The ordinal arrives as a float and is truncated; one outside AutoLoopLengthId's range
        // makes the values() lookup below throw ArrayIndexOutOfBoundsException.
        mLoopLengthId = (int) loopParams[2];
        mLoopLengthText.setText(getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId.values()[mLoopLengthId]));
        // Any value above 0 in the fourth slot counts as loop on.
        mLoopButton.setSelected(loopParams[3] > 0);
    }

    /** Engine: 1 for the slip loop mode */
    public void loopModeListener(int loopMode) {
        mSlipButton.setSelected(loopMode == 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration with MixSession is what leads to modeHasChanged, which attaches the engine
        // listeners for this deck.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering sends modeWillChange while a mode is set, which drops the engine listeners
        MixSession.unRegisterModeListener(this);
    }

    @Override
    public void modeWillChange() {
        // This drops the engine listeners of this view on its deck before the mode changes;
        // modeHasChanged adds them again afterwards.
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    @Override
    public void modeHasChanged() {
        IMixPlayer player = MixSession.getDjMixInstance().player();
        // The strings must match the public callback names above exactly, so renaming one of those
        // methods silently stops its updates.
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", this);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
    }

    /** The loop length as its label shows it, in beats: "1/4", "2", ... */
    public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId autoLoopLengthId) {
        double beats = autoLoopLengthId.beats;
        // Whole beats are printed truncated and fractions as 1 over the rounded inverse. For
        // example, 0.25 gives "1/4", 2 gives "2", and 1.5 gives "1".
        return beats >= 1 ? String.valueOf((int) beats) : "1/" + (int) Math.round(1 / beats);
    }
}
