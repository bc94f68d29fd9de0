/*
 * Stand-in for the mobileCore SDK's OfferwallView: the web view that shows an offer page. The back
 * key and the detach from the window go to its BackListener. No unit ever has an offer page to
 * load, so no ad server is reached.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

class OfferwallView extends WebView {

	interface BackListener {
		boolean onBack();

		void onDetach();
	}

	private BackListener backListener;

	OfferwallView(Context context) {
		super(context);
	}

	final void setBackListener(BackListener listener) {
		backListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backListener != null) {
			return backListener.onBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (backListener != null) {
			backListener.onDetach();
		}
	}
}
