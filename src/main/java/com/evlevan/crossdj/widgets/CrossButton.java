/*
 * An ImageButton that draws a centred label over its image, tints its background per deck and, as
 * a BlinkingCentral client, blinks by changing its alpha. The label is the text set from code, or
 * else the android:text resource from its layout. The label's size follows the button's height and
 * is set in onSizeChanged, which runs before the first draw.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * The app's button: tinted with its deck's colour, it can show a text (such as the BPM), blink,
 * and tells a listener when its size changes.
 */
public class CrossButton extends ImageButton implements BlinkingCentral.BlinkingClient {

    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private OnButtonSizeChangedListener mSizeListener;
    private String mTextToDisplay = "";
    /** The button's word from its layout, shown while there is no text to display */
    private String mWord = "";
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrossButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Only a resource reference counts here: a literal android:text gives 0 and leaves no
        // word.
        int wordId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "text", 0) : 0;
        if (wordId != 0)
            mWord = context.getString(wordId);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CrossButton(Context context) {
        this(context, null);
    }

    public void setPlayerIdx(int playerIdx) {
        // mutate keeps the tint off other buttons that share the same background drawable;
        // MULTIPLY darkens the background toward the deck colour.
        if (getBackground() != null)
            getBackground().mutate().setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener listener) {
        mSizeListener = listener;
    }

    /** setSelected from any thread */
    public void postSelected(final boolean selected) {
        // Posted to the view's message queue so that setSelected runs on the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                setSelected(selected);
            }
        });
    }

    public void setTextToDisplay(String text) {
        // text must not be null, as onDraw reads its length; an empty text shows the word again.
        mTextToDisplay = text;
        invalidate();
    }

    public String getTextToDisplay() {
        return mTextToDisplay;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener hears of the change before and after the view handles it, the second time
        // once the text size matches the new height.
        if (mSizeListener != null)
            mSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
        super.onSizeChanged(w, h, oldw, oldh);
        // The text is a third of the height, so a button 90 pixels tall gives 30-pixel text.
        mTextPaint.setTextSize(h / 3f);
        if (mSizeListener != null)
            mSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = mTextToDisplay.length() > 0 ? mTextToDisplay : mWord;
        mTextPaint.setColor(isSelected() || isPressed() ? Color.BLACK : Color.WHITE);
        // ascent is negative, so with ascent -28 and descent 7 the baseline moves 10.5 below the
        // centre, which puts the middle of the glyphs on the centre.
        if (text.length() > 0)
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }

    @Override
    public void doBlink(boolean onState) {
        // The off state leaves the button at 30% opacity rather than hiding it.
        setAlpha(onState ? 1f : 0.3f);
    }

    @Override
    public void finishTransition() {
        setAlpha(1f);
    }
}
