/*
 * Wires a player's beatgrid edit buttons to the mix player and repeats shift and stretch steps
 * while a button is held. setPlayerIdx must be called once the children exist, since it finds each
 * button by id and attaches this view as its touch listener. A press sends one step and, for shift
 * and stretch, creates an IncreaseRatioRunnable on mainHandler that keeps sending steps at shorter
 * intervals. Release clears isButtonPressed and removes pending callbacks, which ends the repeats.
 * Double and half BPM send a single factor, and the down-beat button uses a click listener
 * instead.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjfree.R;

/**
 * Edit view of the beatgrid
 */
public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {
    private int mPlayerIdx;

    /**
     * Bound to the looper of the thread that creates the view; repeats run there and are cancelled
     * all together on release.
     */
    Handler mainHandler = new Handler();

    public EditBeatGridView(Context context) {
        this(context, null);
    }

    public EditBeatGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;


        final CrossButton setDownBeatBtn = (CrossButton) findViewById(R.id.setDownBeatBtn);
        setDownBeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the master down beat for this player on click; this button has no touch
                // repeat.
                MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
            }
        });
        setDownBeatBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton shiftRightBeatBtn = (CrossButton) findViewById(R.id.shiftRightBeatgridBtn);
        shiftRightBeatBtn.setOnTouchListener(this);

        shiftRightBeatBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton shiftLeftBeatBtn = (CrossButton) findViewById(R.id.shiftLeftBeatgridBtn);
        shiftLeftBeatBtn.setOnTouchListener(this);
        shiftLeftBeatBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton narrowBeatBtn = (CrossButton) findViewById(R.id.narrowBeatgridBtn);
        narrowBeatBtn.setOnTouchListener(this);
        narrowBeatBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton enlargeBeatBtn = (CrossButton) findViewById(R.id.enlargeBeatgridBtn);
        enlargeBeatBtn.setOnTouchListener(this);
        enlargeBeatBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton doubleBpmBtn = (CrossButton) findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setOnTouchListener(this);
        doubleBpmBtn.setPlayerIdx(mPlayerIdx);

        final CrossButton halfBpmBtn = (CrossButton) findViewById(R.id.halfBpmBtn);
        halfBpmBtn.setOnTouchListener(this);
        halfBpmBtn.setPlayerIdx(mPlayerIdx);
    }


    /**
     * Shared by all buttons, so a press on another button while one is held is ignored until
     * release.
     */
    private boolean isButtonPressed = false;

    @Override
    public boolean onTouch(View v, MotionEvent m) {
        // Each button first sends one immediate step, then a runnable schedules itself for the
        // repeats.
        if (m.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isButtonPressed) {
                isButtonPressed = true;
                v.setSelected(true);
                switch (v.getId()) {
                    case R.id.shiftRightBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5.0);
                        // Shift repeats at a constant 5.0, because ratio 1.0 and cap 5.0 keep the
                        // step fixed; only the interval shrinks.
                        new IncreaseRatioRunnable(5.0, 1.0, 5.0, 150L, false);
                        break;
                    case R.id.shiftLeftBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5.0);
                        new IncreaseRatioRunnable(-5.0, 1.0, -5.0, 150L, false);
                        break;

                    case R.id.narrowBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                        // Stretch steps grow by 10% per repeat, 0.02, 0.022, 0.0242 and so on,
                        // capped at a magnitude of 0.5.
                        new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300L, true);
                        break;

                    case R.id.enlargeBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                        new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300L, true);
                        break;
                    case R.id.doubleBpmBtn:
                        // Factor steps are single shots with no repeat.
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2.0);
                        break;
                    case R.id.halfBpmBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
                        break;
                }
            }
        } else if (m.getActionMasked() == MotionEvent.ACTION_UP || m.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Release (or a cancelled gesture) ends editing for any of the buttons, including the
            // ones that don't repeat. A pending repeat is dropped.
            isButtonPressed = false;
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1.0);
        }
        // Always consumes the event, for any touched button.
        return true;
    }

    private class IncreaseRatioRunnable implements Runnable {
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        private long mDelayMs;
        private final boolean mIsStretch;

        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean isStretch) {
            this.mMsIncrement = msIncrement;
            this.mRatio = ratio;
            this.mMaxIncrement = maxIncrement;
            this.mDelayMs = delayMs;
            this.mIsStretch = isStretch;
            // Posting in the constructor means creating the object is enough to start repeating.
            // No reference is kept, so cancelling relies on clearing every callback on the
            // handler.
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            // Stops rescheduling once the button is released.
            if (isButtonPressed) {
                mMsIncrement *= mRatio;
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement))
                    mMsIncrement = mMaxIncrement;
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, mIsStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
                // The interval shrinks by a fifth, with integer division, while above 50 ms. From
                // 150 it goes 120, 96, 76, 60, then 48 and stays there; from 300 it reaches 48
                // after eight steps.
                if (mDelayMs > 50)
                    mDelayMs = mDelayMs * 8 / 10;
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }


}
