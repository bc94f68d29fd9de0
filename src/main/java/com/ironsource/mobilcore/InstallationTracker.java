/*
 * Tracks whether an offered app ends up installed, handling each broadcast on a new thread.
 * handleInstallResult reads the package name, download file name, offer JSON, flow extras and a
 * step index from the intent. At step -1 it marks the package as tracked, and stops if it already
 * was. It then asks PackageManager whether the package exists: if so it sends a complete report,
 * and at the last step of checkDelays it sends a regret report; both cases delete the file and
 * clear the flag. Any earlier step schedules the next check through
 * DeviceUtils.scheduleInstallCheck with the index advanced by one.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import com.ironsource.mobilcore.ReportConstants.ReportAction;
import com.ironsource.mobilcore.ReportConstants.ReportType;

public class InstallationTracker extends BroadcastReceiver {

	// installation tracker SharedPreferences file name
	private static final String INST_TRACKER_P_FILE_NAME = "inst_tracker_spref_file_name";
	/**
	 * Cumulative check offsets indexed by tracker id; each wait is an entry minus the one before
	 * it, and index 12 is the final check that reports failure.
	 */
	protected static final int[] checkDelays = new int[] { 0, 1, 2, 5, 8, 10, 15, 20, 30, 45, 60, 120, 240 };

	/**
	 * Loaded lazily from getTrackerPrefs and then reused by this receiver instance.
	 */
	private SharedPreferences prefs;
	/**
	 * Set on the worker thread before handleInstallResult runs; every method here that uses it
	 * relies on that order.
	 */
	private Context context;

	/**
	 * From API 9 on the file is opened with MODE_MULTI_PROCESS so values written by another
	 * process are reloaded; older versions use MODE_PRIVATE.
	 */
	@SuppressLint("InlinedApi")
	private static SharedPreferences getTrackerPrefs(final Context context) {
		SharedPreferences result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			result = context.getSharedPreferences(INST_TRACKER_P_FILE_NAME, Context.MODE_MULTI_PROCESS);
		} else {
			result = context.getSharedPreferences(INST_TRACKER_P_FILE_NAME, Context.MODE_PRIVATE);
		}
		return result;
	}

	/**
	 * Removes the key "tracked_package_<name>" only when it is true, so a later step -1 for the
	 * same package starts tracking again.
	 */
	private void removeTrackingFlag(final Context context, final String packageName) {
		String sPrefName = "tracked_package_" + packageName;

		if (prefs == null) {
			prefs = getTrackerPrefs(context);
		}
		if (prefs.getBoolean(sPrefName, false)) {
			prefs.edit().remove(sPrefName).commit();
			Logger.log("InstallationTracker | removing instTracking sPref of " + packageName, 55);

		}

		else {
			Logger.log("InstallationTracker | cannot remove instTracking sPref of " + packageName + ". It doesn't exist.", 55);
		}

	}

	/**
	 * Any exception from getPackageInfo, such as an unknown package, counts as not installed.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = context.getPackageManager();
		boolean isPackageInstalled = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			isPackageInstalled = false;
		}
		return isPackageInstalled;

	}
	
	protected final void handleInstallResult(final Intent receivedIntent) {
		String packagename = receivedIntent.getStringExtra("s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge");
		String fileName = receivedIntent.getStringExtra("com.ironsource.mobilcore.extra_download_filename");
		String offerId = receivedIntent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_offer");
		String flowtype = receivedIntent.getStringExtra("com.ironsource.mobilcore.MobileCoreReport_extra_flow_type");
		String flow = receivedIntent.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow");

		// Without a valid offer extra the reports go with no offers: a missing one parses as "null"
		JSONArray offersArray = new JSONArray();
		try {
			offersArray = new JSONArray(String.valueOf(offerId));
		} catch (JSONException e1) {
			ReportSender.createReport(context, ReportType.REPORT_TYPE_ERROR).setException(e1).send();

		}

		// A missing extra reads as 0, the first scheduled step; only -1 through 12 go on.
		int trackerId = receivedIntent.getIntExtra("com.ironsource.mobilecore.prefs_tracker_id", 0);
		if (trackerId < -1 || trackerId > checkDelays.length - 1) {
			Logger.log("InstallationTracker | tracker id out of range: " + trackerId, 55);
			return;
		}

		Logger.log("InstallationTracker | Got package name: " + packagename, 55);

		if (trackerId == -1) {

			// first time
			String sPrefName = "tracked_package_" + packagename;
			if (prefs == null) {
				prefs = getTrackerPrefs(context);
			}
			// The flag keeps a repeated first broadcast for the same package from starting a
			// second chain of checks; it is committed synchronously before the install check.
			boolean isInstTracked = prefs.getBoolean(sPrefName, false);

			if (isInstTracked) {
				Logger.log("InstallationTracker | isInstallationTracked true", 55);

			} else {
				Logger.log("InstallationTracker | isInstallationTracked false", 55);
			}

			if (!isInstTracked) {
				if (prefs == null) {
					prefs = getTrackerPrefs(context);
				}
				prefs.edit().putBoolean(sPrefName, true).commit();
				Logger.log("InstallationTracker | adding instTracking sPref of " + packagename, 55);
				Logger.log("InstallationTracker | monitoring market install", 55);

			} else {
				Logger.log("InstallationTracker | not monitoring market install", 55);
				return;
			}
		}

		// Checked at every step, the first included, so an install already finished is reported
		// without scheduling.
		boolean packageExists = isPackageInstalled(packagename);
		if (packageExists) {

			ReportSender.createReport(context, ReportType.REPORT_TYPE_RES).setFlow(flow, flowtype)
					.setResult(ReportAction.REPORT_ACTION_COMPLETE).setOffersString(offersArray.toString()).send();

			Logger.log("InstallationTracker | MMM Market inst successful " + packagename, 55);

			if (fileName != null) {
				boolean isSuccessfulDeletion = context.deleteFile(fileName);
				Logger.log("InstallationTracker | MMM Making sure deletion of: " + fileName + ". result: " + isSuccessfulDeletion, 55);
			}

			removeTrackingFlag(context, packagename);

			return;
		}

		// Reached only while the package is still missing at the last index.
		if (trackerId == checkDelays.length - 1) {
			Logger.log("InstallationTracker | Reporting install failure!", 55);
			ReportSender.createReport(context, ReportType.REPORT_TYPE_RES).setFlow(flow, flowtype)
					.setResult(ReportAction.REPORT_ACTION_REGRET).setOffersString(offersArray.toString()).send();

			if (fileName != null) {
				boolean isSuccessfulDeletion = context.deleteFile(fileName);
				Logger.log("InstallationTracker | Making sure deletion of: " + fileName + ". result: " + isSuccessfulDeletion, 55);
			}

			Logger.log("InstallationTracker | Market inst unsuccessful" + packagename, 55);
			removeTrackingFlag(context, packagename);
			return;
		} else {
			// Example: trackerId 2 gives nextTracker 3, previousDelay checkDelays[2] = 2 and a
			// wait of 5 - 2 = 3; from step -1, nextTracker 0 gives 0 - 0 = 0.
			int nextTracker = trackerId + 1;
			int previousDelay = checkDelays[0];
			if (nextTracker > 1) {
				previousDelay = checkDelays[nextTracker - 1];
			}
			int timeToNextCheck = checkDelays[nextTracker] - previousDelay;
			Logger.log("InstallationTracker | TrackInstallationFromMarket | trackingCount = " + previousDelay + " next check will come in "
					+ timeToNextCheck, 55);
			Logger.log("InstallationTracker | Report failure false setting check time to " + checkDelays[nextTracker], 55);

			DeviceUtils.scheduleInstallCheck(context, flowtype, packagename, offerId, timeToNextCheck, flow, nextTracker);
			return;
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(final Context contextReceived, final Intent receivedIntent) {
		// onReceive returns at once; lookups, preference commits and reports run on a plain
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("InstallationTracker | Got to installationTracker", 55);
				context = contextReceived;
				handleInstallResult(receivedIntent);
			}
		}).start();

	}
}
