/*
 * Draws a deck's jog wheel on top of AbstractJogWheel, which owns the touch handling, disc
 * rotation, jog mode and pitch text. onSizeChanged fits the geometry into the view's smaller side.
 * onMediaLoaded and setPlaying keep the loaded and playing flags for this deck and ask for a
 * redraw. onDraw paints, in order, the outer ring, the dark disc, the rotating mark (only when a
 * track is loaded), the inner circle and the centred pitch text.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The deck's jog wheel: a disc turning with the track, a ring in the deck's colour while it
 * plays, and the pitch shown in the inner circle, where a touch edits the pitch or bends.
 */
public class JogWheel extends AbstractJogWheel {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mPlaying;
    private boolean mLoaded;

    /**
     * Switches on the base class's tempo display, pitch and bend handling, and touch notice on an
     * empty deck; the centre alignment lets onDraw pass the wheel's centre x as the text position.
     */
    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayTempo = true;
        managePitch = true;
        manageBend = true;
        notifyTouchOnEmptyDeck = true;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The wheel is square, sized by the smaller side. For example, w=400 and h=300 give size
        // 300, centre (150,150), radius 150 and inner radius 54, so the inner borders are left 96,
        // right 204 and up 96.
        size = Math.min(w, h);
        wheelCenter.set(size / 2f, size / 2f);
        radiusCircle = size / 2f;
        radiusCircleWithin = size * 0.18f;
        insideCircleBorderLeft = wheelCenter.x - radiusCircleWithin;
        insideCircleBorderRight = wheelCenter.x + radiusCircleWithin;
        insideCircleBorderUp = wheelCenter.y - radiusCircleWithin;
    }

    @Override
    protected void editPitchImageChange() {
        invalidate();
    }

    @Override
    public void onMediaLoading(int playerIndex, MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaLoaded(int playerIndex, MediaInfo mediaInfo, boolean loaded) {
        // Every wheel may get every deck's load events, so only those for this wheel's PlayerIdx
        // change mLoaded; a null MediaInfo or a failed load both count as not loaded.
        if (playerIndex == PlayerIdx) {
            mLoaded = mediaInfo != null && loaded;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A negative PlayerIdx (no deck set) falls back to white.
        int color = PlayerIdx >= 0 ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE;
        float cx = wheelCenter.x, cy = wheelCenter.y;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mPlaying ? color : Color.DKGRAY);
        canvas.drawCircle(cx, cy, radiusCircle, mPaint);
        mPaint.setColor(Color.rgb(30, 30, 30));
        canvas.drawCircle(cx, cy, radiusCircle * 0.92f, mPaint);
        if (mLoaded) {
            // The mark turns with the track
            canvas.save();
            canvas.rotate(absoluteDiscRotation, cx, cy);
            mPaint.setColor(Color.WHITE);
            // The mark runs from just inside the coloured ring to the edge of the inner circle, so
            // the pitch circle drawn later is never covered by it.
            canvas.drawRect(cx - 2, cy - radiusCircle * 0.9f, cx + 2, cy - radiusCircleWithin, mPaint);
            canvas.restore();
        }
        // The inner circle lights in the deck colour, with black text, while the base class is in
        // Edit, Pitch or Bend mode; otherwise it is grey with white text.
        boolean editing = currentJogMode == JOG_MODE.Edit || currentJogMode == JOG_MODE.Pitch || currentJogMode == JOG_MODE.Bend;
        mPaint.setColor(editing ? color : Color.GRAY);
        canvas.drawCircle(cx, cy, radiusCircleWithin, mPaint);
        mPaint.setColor(editing ? Color.BLACK : Color.WHITE);
        mPaint.setTextSize(radiusCircleWithin / 2.5f);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are centred vertically on cy.
        canvas.drawText(pitchValueStr, cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
