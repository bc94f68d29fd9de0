/*
 * Stand-in for the mobileCore SDK's ViewUtils: view ids, sizes, backgrounds and bitmaps from local
 * files, all on the device.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

final class ViewUtils {

	interface BitmapLoadListener {
		void onLoaded(Bitmap bitmap);

		void onFailed();
	}

	private static final AtomicInteger nextViewId = new AtomicInteger(1);

	static int generateViewId() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : nextViewId.getAndIncrement();
	}

	static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	@SuppressWarnings("deprecation")
	static void setBackground(View view, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	static void setTextSize(TextView view, float size) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	/**
	 * Scales a bitmap made for mdpi to the screen's density.
	 */
	static Bitmap scaleForScreen(Context context, Bitmap bitmap) {
		float density = context.getResources().getDisplayMetrics().density;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * density),
				Math.round(bitmap.getHeight() * density), true);
	}

	/**
	 * Decodes the file off the main thread. A file that does not decode calls onFailed.
	 */
	static AsyncTask loadBitmapAsync(final String path, final BitmapLoadListener listener) {
		return new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapFactory.decodeFile(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					listener.onFailed();
				} else {
					listener.onLoaded(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
