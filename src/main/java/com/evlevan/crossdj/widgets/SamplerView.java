package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevan.crossdjfree.R;

/**
 * The sampler pane of one deck's side. Its edit and record controls report their taps to a
 * listener (the overlay, which keeps both sides' modes together) instead of switching
 * themselves.
 */
public class SamplerView extends LinearLayout {

    public enum Control_Type {edit, record}

    public interface OnControlButtonSelectedListener {
        void onControlButtonSelected(SamplerView samplerView, TextView controlButton, Control_Type type);
    }

    private int mPlayerIdx;
    /** 1 while both sides show the sampler, 0 while one side does */
    private int mPaneMode;
    private TextView mEditButton;
    private TextView mRecordButton;
    private OnControlButtonSelectedListener mControlListener;

    public SamplerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEditButton = (TextView) findViewById(R.id.samplerEditBtn);
        mRecordButton = (TextView) findViewById(R.id.samplerRecordBtn);
        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlListener != null)
                    mControlListener.onControlButtonSelected(SamplerView.this, mEditButton, Control_Type.edit);
            }
        });
        mRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlListener != null)
                    mControlListener.onControlButtonSelected(SamplerView.this, mRecordButton, Control_Type.record);
            }
        });
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    public void setOnControlButtonListener(OnControlButtonSelectedListener listener) {
        mControlListener = listener;
    }

    public void setEditMode(boolean editMode) {
        mEditButton.setSelected(editMode);
    }

    public void setRecordMode(boolean recordMode) {
        mRecordButton.setSelected(recordMode);
    }

    public void managePaneView(int paneMode) {
        mPaneMode = paneMode;
    }
}
