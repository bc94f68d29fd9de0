/*
 * A CrossButton with a DemiCircleDrawable background that records which player parts are opened
 * and forwards border colour, opened and active state to that drawable. Player index 0 or 1
 * addresses one part and 10 addresses both. Other indexes still reach the drawable but change no
 * local flag. The button also carries a view index and a player belonging that is -1 until set.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerPaneButton extends CrossButton {

	private int mViewIndex;
	DemiCircleDrawable mBackground;

	public PlayerPaneButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only this constructor creates the background and the shorter ones delegate here, so
		// mBackground is set after any construction.
		mBackground = new DemiCircleDrawable(context.getResources());
		setBackground(mBackground);
	}

	public PlayerPaneButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayerPaneButton(Context context) {
		this(context, null);
	}

	public void setViewIndex(int viewIndex) {
		mViewIndex = viewIndex;
	}

	public int getViewIndex() {
		return mViewIndex;
	}

	boolean mPlayerAPartOpened = false;
	boolean mPlayerBPartOpened = false;

	public void setPartOpened(int playerIdx, boolean isOpened) {
		// The colour index is 1 when opened and 0 when closed.
		mBackground.setColorBorder(isOpened ? 1 : 0, playerIdx);
		mBackground.setBorderOpened(isOpened, playerIdx);
		switch (playerIdx) {
		case 0:
			mPlayerAPartOpened = isOpened;
			break;
		case 1:
			mPlayerBPartOpened = isOpened;
			break;
		case 10:
			mPlayerAPartOpened = mPlayerBPartOpened = isOpened;
			break;
		}
	}

	private int mBelongToPlayer = -1;

	public int getPlayerBelonging() {
		return mBelongToPlayer;
	}

	public void setPlayerBelonging(int iPlayer) {
		mBelongToPlayer = iPlayer;
	}

	public void setPartActive(int playerIdx, boolean isActive) {
		mBackground.setBorderActive(isActive, playerIdx);
	}

	public boolean isPartOpened(int playerIdx) {
		switch (playerIdx) {
		case 0:
			return mPlayerAPartOpened;
		case 1:
			return mPlayerBPartOpened;
		case 10:
			// For 10, returns true when either part is opened.
			return mPlayerAPartOpened || mPlayerBPartOpened;
		default:
			return false;
		}
	}
}
