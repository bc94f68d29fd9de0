/*
 * Draws a waveform from peak amplitude bytes as two mirrored outlines around the vertical middle
 * of the view. preLoadPeakPoints and onSizeChanged pass the current byte array, point count,
 * density and height to a LoadPeakPointsTask, which builds the two Paths off the UI thread.
 * onPostExecute swaps the result into mPathUp and mPathDown and invalidates, and onDraw strokes
 * both paths. The two entry points are synchronized on the view and share the task field: a new
 * task cancels the old one, but non-final updates are dropped while a task is still running.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

public final class PeakView extends View {

	/**
	 * Last array passed to preLoadPeakPoints, kept so a size change can recompute the paths.
	 */
	private byte[] mPeakBytesArray = null;
	private Paint mPainter = new Paint();

	// Path use to cache the result of the computation
	Path mPathUp = new Path(), mPathDown = new Path();

	// Number of points computed along the width of the view
	private int mNumPointsOnWidth = 0;

	/**
	 * The AsyncTask that fill mPathDown and mPathUp
	 */
	private LoadPeakPointsTask mLoadPeakPointsTask;

	public PeakView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PeakView(Context context) {
		this(context, null);
	}

	public PeakView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float dp = getContext().getResources().getDisplayMetrics().density;
		mPainter.setStrokeWidth(dp);
		// One point per density-independent pixel. For example, w=720 at density 2 gives 360
		// points spaced 2 pixels apart.
		mNumPointsOnWidth = (int) (w / dp);

		// Until peaks arrive nothing is computed; preLoadPeakPoints starts the task later.
		if (mPeakBytesArray != null) {
			if (mLoadPeakPointsTask != null)
				mLoadPeakPointsTask.cancel(false);
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so any partial
			// paths it returns are never shown.
			mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray,
					mNumPointsOnWidth, dp, h);
			mLoadPeakPointsTask.execute();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(mPathUp, mPainter);
		canvas.drawPath(mPathDown, mPainter);
	}

	public void setPeakColor(int color) {
		mPainter.setColor(color);
		mPainter.setAntiAlias(true);
	}

	public void resetPeak() {
		if (mLoadPeakPointsTask != null)
			mLoadPeakPointsTask.cancel(false);
		mPathUp.reset();
		mPathDown.reset();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLoadPeakPointsTask != null)
			mLoadPeakPointsTask.cancel(false);
	}

	public synchronized void preLoadPeakPoints(byte[] peaksArray,
			boolean isFinalPeak) {
		mPeakBytesArray = peaksArray;
		// Before the first layout the size is zero, so only the array is stored and onSizeChanged
		// computes the paths later.
		if (getWidth() > 0 && getHeight() > 0) {
			// case where it is not the final peak (frequently updated)
			if (mLoadPeakPointsTask != null) {
				if (isFinalPeak) {
					// We want to cancel at all costs the old running task
					mLoadPeakPointsTask.cancel(false);
				} else if (!mLoadPeakPointsTask.hasFinished()) {
					// We don't want to cancel the task so in case it is not
					// finish,
					// we return do not execute anything
					return;
				}

			}
			// Reached when there was no task, the previous one had finished, or it was just
			// cancelled for a final peak.
			mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray,
					mNumPointsOnWidth, getResources().getDisplayMetrics().density,
					getHeight());
			mLoadPeakPointsTask.execute();
		}
	}

	/**
	 * AsyncTask in charge to compute the peaks points for the PeakView
	 */
	private final class LoadPeakPointsTask extends AsyncTask<Void, Void, Path[]> {

		/**
		 * Set on post-execute or cancel. preLoadPeakPoints reads it to decide whether an
		 * intermediate update may replace this task.
		 */
		private boolean mHasFinished = false;
		private int mNumPointsOnWidth;
		private float mDensity;
		private int mMidHeight;
		private byte[] mBytesPeakArray;

		public LoadPeakPointsTask(byte[] peakArray, int numPointsOnWidth,
				float dp, int height) {
			mBytesPeakArray = peakArray;
			mNumPointsOnWidth = numPointsOnWidth;
			mDensity = dp;
			// Half the view height. Both paths start and end on this baseline.
			mMidHeight = height >> 1;
		}

		public boolean hasFinished() {
			return mHasFinished;
		}

		@Override
		protected Path[] doInBackground(Void... params) {

			float[] yPoints = new float[mNumPointsOnWidth];
			int bytesPeakArrayLength = mBytesPeakArray.length;

			// Bytes averaged into each point, rounded up so all bytes fit. For example, 1000 bytes
			// over 360 points gives 3, which fills 334 points and leaves the remaining entries at
			// zero.
			int decimationFactor = (int) Math.ceil((double) bytesPeakArrayLength
					/ mNumPointsOnWidth);

			Path[] pathArray = new Path[] { new Path(), new Path() };

			pathArray[0].moveTo(0, mMidHeight);
			pathArray[1].moveTo(0, mMidHeight);

			if (decimationFactor == 0)
				decimationFactor = 1;
			// Starting at 1 keeps the divisor positive, so an all-zero array draws a flat line
			// instead of dividing by zero.
			float maxPeak = 1.0f;
			int peakValue = 0;
			for (int i = 0, yPointIdx = 0; i < bytesPeakArrayLength; i += decimationFactor, yPointIdx++) {
				if (isCancelled())
					return pathArray;

				int sumPeaks = 0;
				int j = 0;
				for (; j < decimationFactor && i + j < bytesPeakArrayLength; j++) {
					//Peak value read in the bytes array is transposed to an unsigned value
					peakValue = mBytesPeakArray[i + j] & 0xFF;
					sumPeaks += peakValue;
					if (isCancelled())
						return pathArray;
				}

				// j counts the bytes actually read, so a shorter final group is averaged over its
				// own size.
				yPoints[yPointIdx] = (float) sumPeaks / j;
				maxPeak = Math.max(maxPeak, yPoints[yPointIdx]);
			}

			// normalize by the max peak
			float factorMaxPeak = 1f / maxPeak;
			for (int i = 0; i < yPoints.length; i++) {
				if (isCancelled())
					return pathArray;

				// Scales so the largest average reaches the edge of the view. For example,
				// mMidHeight 100 and maxPeak 200 turn an average of 50 into 25 pixels above and
				// below the baseline.
				yPoints[i] *= mMidHeight * factorMaxPeak;
				float xOffset = (i * mDensity);
				pathArray[0].lineTo(xOffset, mMidHeight - yPoints[i]);
				pathArray[1].lineTo(xOffset, mMidHeight + yPoints[i]);
			}

			// Closes both outlines back on the baseline at the right edge.
			pathArray[0].lineTo(mNumPointsOnWidth * mDensity, mMidHeight);
			pathArray[1].lineTo(mNumPointsOnWidth * mDensity, mMidHeight);
			return pathArray;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mHasFinished = true;
		}

		@Override
		protected void onCancelled(Path[] result) {
			super.onCancelled(result);
			mHasFinished = true;
		}

		@Override
		protected void onPostExecute(Path[] result) {
			super.onPostExecute(result);
			// Replaces the paths that onDraw strokes; this callback runs on the UI thread, as
			// onDraw does.
			mPathUp = result[0];
			mPathDown = result[1];
			mHasFinished = true;
			invalidate();
		}

	}
}
