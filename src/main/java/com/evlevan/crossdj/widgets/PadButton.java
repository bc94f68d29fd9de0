/*
 * A sampler pad button that keeps empty, playing and looping flags. When its background is a
 * SamplerPadDrawable, it copies the playing and looping flags into that drawable and registers or
 * unregisters it with BlinkingCentral for fast blinking. With any other background, the flags are
 * still stored but the drawable updates and redraws are skipped.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.crossdj.BlinkingCentral;

public class PadButton extends Button {

	private boolean emptyPad = true;
	private boolean padPlaying = false;
	private boolean padLooping = false;

	public PadButton(Context context) {
		super(context);
	}

	public PadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmpty(boolean empty) {
		this.emptyPad = empty;
	}

	public boolean isEmpty() {
		return emptyPad;
	}

	public boolean isPlaying() {
		return padPlaying;
	}

	public boolean isLooping() {
		return padLooping;
	}
	
	/**
	 * Clears looping before playing. Each setter redraws only when the background is a
	 * SamplerPadDrawable.
	 */
	public void resetPadState(){
		setLooping(false);
		setPlaying(false);
	}
	
	/**
	 * Does nothing unless the background is a SamplerPadDrawable. True registers the drawable as a
	 * fast blinking client and false unregisters it.
	 */
	public void setBlink(boolean blink){
		if (getBackground() instanceof SamplerPadDrawable){
			SamplerPadDrawable padBack = (SamplerPadDrawable) getBackground();
			if (blink){
				BlinkingCentral.blinkingCentral.registerFastClient(padBack);
			} else {
				BlinkingCentral.blinkingCentral.unRegisterClient(padBack);
			}
		}
	}
	
	public void setLooping(boolean looping){
		padLooping = looping;
		if (getBackground() instanceof SamplerPadDrawable){
			SamplerPadDrawable padBack = (SamplerPadDrawable) getBackground();
			padBack.setShouldDrawActiveLoop(looping);
			
	        // perform UI update
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	        	// invalidate must run on the main thread; callers on other threads go through
	        	// postInvalidate, which schedules the redraw on the UI loop.
	        	invalidate();
	        } else {
	        	postInvalidate(); 
	        }
		}
	}

	public void setPlaying(boolean playing) {
		// The flag is kept even without a SamplerPadDrawable background, so isPlaying reflects the
		// last call either way.
		padPlaying = playing;
		Drawable padBack = getBackground();
		if (padBack instanceof SamplerPadDrawable) {
			SamplerPadDrawable samplerPad = (SamplerPadDrawable) padBack;
			samplerPad.setPlayingState(playing);
			
	        // perform UI update
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	        	invalidate();
	        } else {
	        	postInvalidate(); 
	        }
		}
	}
}
