/*
 * Downloads offer media into a cache folder and follows a batch of such downloads until each one
 * finishes or fails, then reports the batch's outcome once through a completion callback.
 * processResources skips offers whose stored version and file already match, adds the rest to a
 * ResourceBatch and starts them. downloadFile runs each HTTP GET on an AsyncTask and routes the
 * response, HTTP error or exception to a callback, which for media feeds the batch's mark methods.
 * Shared preferences hold the last Last-Modified time per url for conditional requests, and the
 * version last downloaded per offer id.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.ReportConstants.ReportType.REPORT_TYPE_ERROR;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.ironsource.mobilcore.DeviceUtils.CompletionCallback;
import com.ironsource.mobilcore.DeviceUtils.DownloadListener;
import com.ironsource.mobilcore.DeviceUtils.ResponseCallback;
import com.ironsource.mobilcore.DownloadTasks.FeedDownloadTask;
import com.ironsource.mobilcore.DownloadTasks.FileDownloadTask;
import com.ironsource.mobilcore.DownloadTasks.ZipDownloadTask;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResourceManager {

	/**
	 * The folder is created on first use; the mkdirs result is not checked, so the path is
	 * returned either way.
	 */
	public static String getCacheDir() {
		File dir = new File(MobileCore.getAppContext().getFilesDir().getPath(), "cached_images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String preloadMedia(String url, DownloadListener listener) {
		String ret = null;

		if (!TextUtils.isEmpty(url)) {
			String ext = DeviceUtils.getExtension(url);

			String filename = DeviceUtils.getBaseName(url) + ext;

			Logger.log("ResourceManager | preloadMediaResource : going to Download file name: " + filename + " from: "
					+ url, 55);

			String cacheDir = getCacheDir();
			try {
				// The entry is registered before the download starts, because a ResourceBatch
				// listener finds its entry by filename when the download reports back.
				listener.addEntry(buildMediaEntry(url));
				forgetLastModifiedIfMissing(url, cacheDir, filename);
				downloadFile(url, new FileDownloadTask(cacheDir, filename, listener));
			} catch (JSONException e) {
				Logger.log("ResourceManager | preloadMediaResource : failed to preload resource: " + filename
						+ " from: " + url, 55);
				ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
			}
			ret = "file://" + cacheDir + "/" + filename;
		}

		return ret;
	}

	/**
	 * Uses the same name as buildFileName, so the result matches the file that preloadMedia writes
	 * for this url.
	 */
	public static String joinPath(String cacheDir, String url) {
		return cacheDir + "/" + buildFileName(url);
	}

	/**
	 * A stored Last-Modified time makes the server answer 304 with no body, so it is dropped when
	 * the file it was stored for is gone, and the file is downloaded whole again.
	 */
	private static void forgetLastModifiedIfMissing(String url, String dir, String filename) {
		if (!new File(dir, filename).exists()) {
			DeviceUtils.getPreferences().edit().remove(url + "_If-Modified-Since").commit();
		}
	}

	/**
	 * Id and filename are both the name derived from the url, so two urls with the same base name
	 * and extension share one entry in a batch. Being not mandatory, an HTTP 4xx or an exception
	 * for this entry only makes it failed-ignored.
	 */
	public static JSONObject buildMediaEntry(String url) throws JSONException {
		JSONObject mediaOffer = new JSONObject();

		String filename = buildFileName(url);
		mediaOffer.put("id", filename);
		mediaOffer.put("location", url);
		mediaOffer.put("filename", filename);
		mediaOffer.put("type", "img");
		mediaOffer.put("mandatory", false);

		return mediaOffer;
	}

	/**
	 * Keeps each offer as a (status, offer) pair keyed by offer id, with a filename-to-id index
	 * because download callbacks report by filename. The batch state moves from pending to
	 * started, then to finished or failed, and ends at all-complete-called once the callback has
	 * run. After that, addEntry and the markHttpError, markException and markComplete methods
	 * return at once.
	 */
	public static final class ResourceBatch implements DownloadListener {

		private HashMap entries = new HashMap();
		private HashMap idByFilename = new HashMap();
		private String state = "pending";
		private CompletionCallback callback = null;

		public ResourceBatch(CompletionCallback callback) {
			this.callback = callback;
		}

		/**
		 * Done means every entry is finished, failed or failed-ignored, and a single pending entry
		 * stops the scan. If the batch has not already failed, it becomes finished and each
		 * finished offer's version is saved under its id, which lets processResources skip that
		 * offer next time.
		 */
		private synchronized void checkAllDone() {
			if (state.equals("all-complete-called")) {
				return;
			}
			boolean allDone = true;
			for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				String status = (String) ((Pair) e.getValue()).first;
				if ("finished".equals(status) || "failed".equals(status) || "failed-ignored".equals(status)) {
				} else {
					allDone = false;
					break;
				}
			}
			if (allDone) {
				if (!state.equals("failed")) {
					state = "finished";
					try {
						for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
							Map.Entry e = (Map.Entry) it.next();
							Pair data = (Pair) e.getValue();
							String status = (String) data.first;
							if (status == "finished") {
								JSONObject offer = (JSONObject) data.second;
								String id = offer.getString("id");
								String version = offer.optString("version");
								if (version != null) {
									SharedPreferences preferences = DeviceUtils.getPreferences();
									preferences.edit().putString(id, version).commit();
								}
							}
						}
					} catch (JSONException e) {
						ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
						// A JSON error while saving versions turns the outcome into a failure
						// before the callback is told.
						state = "failed";
					}
				}
				notifyDone();
			}
		}

		/**
		 * Reports success only when the state is finished, then moves to all-complete-called. This
		 * lets the callback run at most once even when a failure path and checkAllDone both reach
		 * here.
		 */
		private synchronized void notifyDone() {
			if (state.equals("all-complete-called")) {
				return;
			}
			boolean success = "finished".equals(state);
			callback.onComplete(success);
			state = "all-complete-called";
		}

		private boolean isMandatory(String filename) {
			String id = (String) idByFilename.get(filename);
			Pair entry = (Pair) entries.get(id);
			JSONObject offer = (JSONObject) entry.second;
			// An offer without a mandatory key counts as mandatory.
			return offer.optBoolean("mandatory", true);
		}

		/**
		 * Puts the entry back to pending, which keeps checkAllDone from treating the batch as
		 * done.
		 */
		@Override
		public final void markPending(String filename) {
			String id = (String) idByFilename.get(filename);
			Pair entry = (Pair) entries.get(id);
			JSONObject offer = (JSONObject) entry.second;
			entries.put(id, new Pair("pending", offer));
		}

		@SuppressLint("DefaultLocale")
		@Override
		public final void markHttpError(String filename, int statusCode) {
			if (state.equals("all-complete-called")) {
				return;
			}

			String id = (String) idByFilename.get(filename);
			boolean mandatory = isMandatory(filename);
			Pair entry = (Pair) entries.get(id);
			JSONObject offer = (JSONObject) entry.second;

			String status = null;
			// Only a non-mandatory offer with a 4xx status is tolerated. For example, a 404 on an
			// optional image gives failed-ignored, while a 500, or any error on a mandatory offer,
			// fails the batch and calls back with false at once.
			if (!mandatory && statusCode >= 400 && statusCode < 500) {
				status = "failed-ignored";
			} else {
				status = "failed";
				state = "failed";
				notifyDone();
			}
			// The entry is still recorded after a failure; checkAllDone then returns early because
			// the state is already all-complete-called.
			entries.put(id, new Pair(status, offer));
			checkAllDone();
		}

		@Override
		public final void markException(String filename, Exception exception) {
			if (state.equals("all-complete-called")) {
				return;
			}

			Logger.log("ResourceManager | processException " + filename + " | " + exception.getMessage(), 2);
			String id = (String) idByFilename.get(filename);
			Pair entry = (Pair) entries.get(id);
			JSONObject offer = (JSONObject) entry.second;

			boolean mandatory = isMandatory(filename);
			String status = null;
			// Any exception type fails a mandatory offer, and no exception type fails an optional
			// one.
			if (mandatory) {
				status = "failed";
				state = "failed";
				notifyDone();
			} else {
				status = "failed-ignored";
			}
			entries.put(id, new Pair(status, offer));
			checkAllDone();
		}

		@Override
		public final void markComplete(String filename, boolean success) {

			if (state.equals("all-complete-called")) {
				return;
			}

			Logger.log("ResourceManager | processComplete " + filename + " - " + (success ? "OK" : "NEY"),
					55);
			String id = (String) idByFilename.get(filename);
			Pair entry = (Pair) entries.get(id);
			JSONObject offer = (JSONObject) entry.second;

			// An unsuccessful completion fails the whole batch whatever the offer's mandatory flag
			// says.
			entries.put(id, new Pair(success ? "finished" : "failed", offer));
			if (!success) {
				state = "failed";
				notifyDone();
			}
			checkAllDone();
		}

		/**
		 * Adding an id that is already present replaces its pair and maps the new filename to it,
		 * while the old filename keeps pointing at the same id.
		 */
		@Override
		public final void addEntry(JSONObject offer) throws JSONException {
			if (state.equals("all-complete-called")) {
				return;
			}
			String id = offer.getString("id");
			String filename = offer.getString("filename");
			entries.put(id, new Pair("pending", offer));
			idByFilename.put(filename, id);
		}

		@Override
		public final void onResult(JSONObject result, String filename, boolean success) {
			markComplete(filename, success);
		}

		/**
		 * An empty batch reports success at once. Otherwise each pending entry gets a task chosen
		 * by its type: zip, feed, or a plain file for any other type. Entries that are not pending
		 * are left as they are.
		 */
		public final void startAll(String cacheDir) throws JSONException {
			state = "started";
			Iterator it = entries.entrySet().iterator();
			if (!it.hasNext()) {
				state = "finished";
				notifyDone();
				return;
			}
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				Pair data = (Pair) e.getValue();
				String status = (String) data.first;
				if ("pending".equals(status)) {
					JSONObject offer = (JSONObject) data.second;
					String url = offer.getString("location");
					String filename = offer.getString("filename");
					String type = offer.getString("type");
					// A filename that would resolve outside cacheDir is failed through
					// markException instead of being downloaded.
					if (!isInsideDir(cacheDir, filename)) {
						markException(filename, new IOException("File name leaves the target folder: " + filename));
						continue;
					}
					ResponseCallback completion = null;
					if ("zip".equals(type)) {
						completion = new ZipDownloadTask(cacheDir, filename, this);
					} else if ("feed".equals(type)) {
						completion = new FeedDownloadTask(cacheDir, filename, this);
					} else {
						completion = new FileDownloadTask(cacheDir, filename, this);
					}
					forgetLastModifiedIfMissing(url, cacheDir, filename);
					ResourceManager.downloadFile(url, completion);
				}
			}
		}
	}

	/**
	 * Returns the first item in the data array whose id matches. A missing data array or a
	 * non-object item sends an error report and returns null, the same as no match.
	 */
	public static JSONObject findById(JSONObject json, String id) {
		try {
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				if (obj.optString("id").equals(id)) {
					return obj;
				}
			}
		} catch (JSONException e) {
			ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
		}
		return null;
	}

	/**
	 * Downloads the given url and returns the result via the callback.
	 */
	@SuppressLint("NewApi")
	public static void downloadFile(final String url, final ResponseCallback callback) {
		Logger.log(url, 55);
		// download() runs inside doInBackground, so every callback method is invoked on the
		// background thread rather than the main thread.
		AsyncTask task = new AsyncTask() {
			private Boolean download() {
				// An empty url returns without calling the callback at all.
				if (TextUtils.isEmpty(url)) {
					Logger.log("ResourceManager | Trying to download empty URL!", 2);
					return false;
				}

				Logger.log("ResourceManager | Downloading: " + url, 55);
				try {
					HttpClient client = DeviceUtils.createHttpClient();
					DefaultHttpClient httpclient = (DefaultHttpClient) client;
					BasicHttpParams httpParameters = new BasicHttpParams();
					// Both the connect and the read timeouts are 30 seconds.
					int timeoutConnection = 30000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					httpclient.setParams(httpParameters);

					// Only spaces are escaped; any other illegal character makes the URI
					// constructor throw, which ends in onException.
					URI uri = new URI(url.replace(" ", "%20"));
					HttpGet httpGet = DeviceUtils.createHttpGet(uri);

					// A stored time above zero is sent as an HTTP date in GMT; for example,
					// 86400000 becomes "Fri, 02 Jan 1970 00:00:00 GMT".
					long lastModified = DeviceUtils.getPreferences().getLong(url + "_If-Modified-Since", 0);
					if (lastModified > 0) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
								Locale.US);
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						String formattedLastModified = dateFormat.format(new Date(lastModified));
						httpGet.addHeader("If-Modified-Since", formattedLastModified);
					}

					HttpResponse response = client.execute(httpGet);
					int statusCode = response.getStatusLine().getStatusCode();

					// Both 200 and 304 go to onResponse, so the callback receives a 304 response,
					// which has no body. A 304 leaves the stored time unchanged.
					if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED) {
						if (statusCode == HttpStatus.SC_OK) {
							Date lastModDate = null;
							Header lastModHeader = response.getFirstHeader("last-modified");
							if (lastModHeader != null) {
								String lastModStr = lastModHeader.getValue();
								try {
									lastModDate = DateUtils.parseDate(lastModStr);
								} catch (Exception e) {
									ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
								}
							}

							// A 200 without a parseable Last-Modified stores 0, which stops
							// conditional requests for this url until a later 200 brings a date.
							long lastModTime = lastModDate == null ? 0 : lastModDate.getTime();
							SharedPreferences settings = DeviceUtils.getPreferences();
							settings.edit().putLong(url + "_If-Modified-Since", lastModTime).commit();
							Logger.log("ResourceManager | Downloaded: " + url, 55);
						} else {
							Logger.log("ResourceManager | Resource: " + url + " got status code " + statusCode,
									55);
						}

						callback.onResponse(response);
					} else {
						ReportSender.createReport(REPORT_TYPE_ERROR)
								.setExceptionLocation("ResourceManager | getAndProcessFile failed, " + url + "("
										+ response.getStatusLine().getStatusCode() + ")")
								.send();
						// Any status other than 200 or 304, such as a 404 or a 500, reaches
						// onError after an error report is sent.
						if (callback != null) {
							callback.onError(response.getStatusLine().getStatusCode());
						}
						return false;
					}
					return true;
				} catch (Exception e) {
					ReportSender
							.createReport(REPORT_TYPE_ERROR)
							.setExceptionWithMessage(e,
									"ResourceManager | getAndProcessFile exception, " + url).send();
					if (callback != null) {
						callback.onException(e);
					}
					return false;
				}
			}

			@Override
			protected final Object doInBackground(Object[] params) {
				return download();
			}
		};
		// Run on the thread pool where the platform supports it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}

	}

	/**
	 * Downloads media
	 */
	public static void processResources(JSONObject data, String cacheDir, String filesDir, CompletionCallback callback) {
		// An offer is skipped only when a version is stored under its id, its file exists inside
		// filesDir, and the stored version equals the offer's non-empty version; that file's
		// modified time is then set to now. Each other offer is added to the batch, which
		// downloads into cacheDir.
		ResourceBatch batch = new ResourceBatch(callback);
		try {
			JSONArray offers = data.getJSONArray("data");
			for (int i = 0; i < offers.length(); i++) {
				JSONObject offer = offers.getJSONObject(i);
				String id = offer.optString("id");
				String version = offer.optString("version", null);
				String filename = offer.optString("filename");

				// optString with a null fallback gives null for a missing version, and
				// equals(null) is false, so an offer without a version is always downloaded.
				if (DeviceUtils.getPreferences().contains(id) && fileExists(filesDir, filename)
						&& DeviceUtils.getPreferences().getString(id, "").equals(version) && !TextUtils.isEmpty(version)) {
					if (fileExists(filesDir, filename)) {
						// touch the file
						File file = new File(filesDir, filename);
						file.setLastModified(System.currentTimeMillis());
					}
				} else {
					batch.addEntry(offer);
				}
			}
			batch.startAll(cacheDir);
		} catch (JSONException e) {
			ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
			// The caller is told of the failure, once: an offer that threw is never "finished"
			batch.notifyDone();
		}
	}

	private static String buildFileName(String url) {
		String ext = DeviceUtils.getExtension(url);

		return DeviceUtils.getBaseName(url) + ext;
	}

	/**
	 * A filename that escapes the folder counts as absent, so such an offer never takes the skip
	 * path.
	 */
	private static boolean fileExists(String path, String filename) {
		return isInsideDir(path, filename) && new File(path, filename).exists();
	}

	/**
	 * Both paths are made canonical, so ".." parts and symlinks are resolved before comparing, and
	 * an IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String filename) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator keeps siblings out. With base /d, "a/b.png" gives /d/a/b.png
			// and passes, "../d2/x" gives /d2/x and fails, and an empty name resolves to /d itself
			// and also fails.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
