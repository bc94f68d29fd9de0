/*
 * Stand-in for the mobileCore SDK's DownloadTasks: DeviceUtils refuses every download, as there is
 * no ad server, so only failures reach the listener; a response never arrives.
 */
package com.ironsource.mobilcore;

import com.ironsource.mobilcore.DeviceUtils.DownloadListener;

import org.apache.http.HttpResponse;

final class DownloadTasks {

	private static class Task implements DeviceUtils.ResponseCallback {
		private final String filename;
		private final DownloadListener listener;

		Task(String filename, DownloadListener listener) {
			this.filename = filename;
			this.listener = listener;
		}

		@Override
		public void onResponse(HttpResponse response) {
			listener.markComplete(filename, false);
		}

		@Override
		public void onError(int statusCode) {
			listener.markHttpError(filename, statusCode);
		}

		@Override
		public void onException(Exception exception) {
			listener.markException(filename, exception);
		}
	}

	static final class FileDownloadTask extends Task {
		FileDownloadTask(String dir, String filename, DownloadListener listener) {
			super(filename, listener);
		}
	}

	static final class ZipDownloadTask extends Task {
		ZipDownloadTask(String dir, String filename, DownloadListener listener) {
			super(filename, listener);
		}
	}

	static final class FeedDownloadTask extends Task {
		FeedDownloadTask(String dir, String filename, DownloadListener listener) {
			super(filename, listener);
		}
	}
}
