/*
 * Stand-in for the mobileCore SDK's DeviceUtils: the device helpers (preferences, connection type,
 * screen, urls, install checks, file names) work for real. Usage reports and events are dropped,
 * and downloads are refused, so no ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceUtils {

	interface CompletionCallback {
		void onComplete(boolean success);
	}

	interface DownloadListener {
		void markPending(String filename);

		void markHttpError(String filename, int statusCode);

		void markException(String filename, Exception exception);

		void markComplete(String filename, boolean success);

		void addEntry(JSONObject offer) throws JSONException;

		void onResult(JSONObject result, String filename, boolean success);
	}

	interface ResponseCallback {
		void onResponse(HttpResponse response);

		void onError(int statusCode);

		void onException(Exception exception);
	}

	/**
	 * A usage report or event of the public API. It is never sent.
	 */
	static final class UsageReport {

		UsageReport addField(String key, boolean value) {
			return this;
		}

		UsageReport addField(String key, String[] values) {
			return this;
		}

		UsageReport addReportValue(String key, String value) {
			return this;
		}

		UsageReport addParam(String key, boolean value) {
			return this;
		}

		void send() {
		}
	}

	private static final Set<Method> reportedMethods = new HashSet<Method>();

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("mobilcore_prefs", Context.MODE_PRIVATE);
	}

	static SharedPreferences getPreferences() {
		return getPreferences(MobileCore.getAppContext());
	}

	static SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(MobileCore.getAppContext());
	}

	static synchronized boolean isMethodReported(Method method) {
		return reportedMethods.contains(method);
	}

	static synchronized void markMethodReported(Method method) {
		reportedMethods.add(method);
	}

	static UsageReport createApiReport(String unitName, Method method) {
		return new UsageReport();
	}

	static UsageReport createEvent(String unitName, Method method) {
		return new UsageReport();
	}

	static String toReportValue(Enum<?> value) {
		return value == null ? null : value.toString();
	}

	/**
	 * An internal url opens in a full-screen web view over the activity, any other in the app
	 * that handles ACTION_VIEW.
	 */
	static void openUrl(Activity activity, String url, boolean internal) {
		if (internal) {
			WebView page = new WebView(activity);
			page.setWebViewClient(new WebViewClient());
			page.loadUrl(url);
			Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setContentView(page);
			dialog.show();
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Sends InstallationTracker the next check after delay minutes, with the extras it reads.
	 */
	static void scheduleInstallCheck(Context context, String flowType, String packageName, String offers, int delay,
			String flow, int trackerId) {
		Intent check = new Intent(context, InstallationTracker.class)
				.putExtra("s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge", packageName)
				.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offer", offers)
				.putExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type", flowType)
				.putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow", flow)
				.putExtra("com.ironsource.mobilecore.prefs_tracker_id", trackerId);
		PendingIntent pending = PendingIntent.getBroadcast(context, packageName.hashCode(), check,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delay * 60000L, pending);
	}

	static String formatException(Exception e, String where) {
		return where + " ### " + formatException(e);
	}

	static String formatException(Exception e) {
		return Log.getStackTraceString(e);
	}

	static String getCarrierVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The SDK's numbering: 0 wifi, 1 cellular, 2 wimax, 3 ethernet, -1 none or other.
	 */
	static int getConnectionType(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return -1;
		}
		switch (network.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 0;
		case ConnectivityManager.TYPE_MOBILE:
			return 1;
		case ConnectivityManager.TYPE_WIMAX:
			return 2;
		case ConnectivityManager.TYPE_ETHERNET:
			return 3;
		default:
			return -1;
		}
	}

	static Double getScreenDiagonal(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
	}

	static int getDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * The diagonal in inches, to one decimal.
	 */
	static double getScreenSize(Double diagonal) {
		return Math.round(diagonal * 10) / 10.0;
	}

	/**
	 * The time of the latest first install among the packages the app can see.
	 */
	static long getLastAppInstall(Context context) {
		long last = 0;
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			last = Math.max(last, info.firstInstallTime);
		}
		return last;
	}

	@SuppressWarnings("deprecation")
	static boolean isUnknownSourcesEnabled(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
	}

	static void runJavaScript(OfferwallView view, String script) {
		view.loadUrl("javascript:" + script);
	}

	/**
	 * The extension of the url's file with its dot, or "" when it has none.
	 */
	static String getExtension(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return TextUtils.isEmpty(extension) ? "" : "." + extension;
	}

	static String getBaseName(String url) {
		return Integer.toHexString(url.hashCode());
	}

	/**
	 * There is no ad server to download from, so every download fails here with an IOException.
	 */
	static HttpClient createHttpClient() throws IOException {
		throw new IOException("No ad server: downloads are refused");
	}

	static HttpGet createHttpGet(URI uri) {
		return new HttpGet(uri);
	}
}
