/*
 * Draws and drives one deck's pitch fader. A touch anywhere maps its height to a 0 to 1 value and
 * sends it to the engine as PITCH_VALUE. The shown position is updated only by pitchValueListener,
 * which modeHasChanged registers, and the range label is updated by pitchRangeListener, which a
 * caller registers separately with registerToPitchRangeChanges. Both callbacks are named in
 * strings and call postInvalidate, so they may arrive off the UI thread.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.Locale;

/**
 * The deck's pitch fader: dragging sets the engine's pitch value (0 at the top, fastest, to 1 at
 * the bottom, 0.5 being the track's tempo); it follows the engine's pitch and shows the range.
 */
public class PitchView extends View implements MixSession.ModeListener {

    /**
     * -1 means no deck yet: touches are ignored and the thumb is drawn white.
     */
    private int mPlayerIdx = -1;
    /**
     * Until the engine reports a value, the thumb sits in the middle.
     */
    private double mPitchValue = 0.5;
    private double mPitchRange = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    @Override
    public void modeWillChange() {
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.NORMALIZED_PITCH, "pitchValueListener", this);
    }

    public void registerToPitchRangeChanges() {
        // Pitch-range updates are registered on their own, separately from the mode change, so the
        // owner decides when the label follows the engine.
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHRANGE, "pitchRangeListener", this);
    }

    public void unRegisterToPitchRangeChanges() {
        // This is the same unregister call that modeWillChange makes for this view and deck.
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    public void pitchValueListener(double pitchValue) {
        mPitchValue = pitchValue;
        postInvalidate();
    }

    public void pitchRangeListener(double pitchRange) {
        mPitchRange = pitchRange;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPlayerIdx < 0 || getHeight() == 0)
            return false;
        // For example, a touch at y=150 on a 300-pixel fader sends 0.5; moves above or below the
        // view are clamped to 0 and 1, and every move event sends a value, not only the first
        // touch.
        double value = Math.max(0, Math.min(1, event.getY() / getHeight()));
        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, value);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(w / 2f - 1, 0, w / 2f + 1, h, mPaint);
        mPaint.setColor(mPlayerIdx >= 0 ? ThemeUtils.getPlayerColor(mPlayerIdx) : Color.WHITE);
        float y = (float) (mPitchValue * h);
        // The thumb is h/20 tall in all and centred on the value's y, so at 0 or 1 half of it lies
        // outside the view.
        canvas.drawRect(0, y - h / 40f, w, y + h / 40f, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(w / 3f);
        // The range is a fraction shown as a percentage with no decimals, so 0.08 gives "±8%". The
        // English locale keeps the digits the same whatever the device language.
        canvas.drawText(String.format(Locale.ENGLISH, "±%.0f%%", mPitchRange * 100), w / 2f, h - 2, mPaint);
    }
}
