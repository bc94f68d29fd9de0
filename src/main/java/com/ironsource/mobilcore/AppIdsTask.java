/*
 * Parses a JSON array of offers off the main thread and tracks each offer as it goes. Back on the
 * main thread, it hands the session listener a comma-joined list of the offers' appId values and
 * sends an impression report for the session's flow and show trigger. A string that does not parse
 * yields null, and then neither the listener nor the report is reached.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION;
import static com.ironsource.mobilcore.ReportConstants.ReportType.REPORT_TYPE_ERROR;
import static com.ironsource.mobilcore.ReportConstants.ReportType.REPORT_TYPE_RES;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppIdsTask extends AsyncTask {

	final ShowSession session;

	AppIdsTask(ShowSession session) {
		this.session = session;

	}

	private static JSONArray parseAndReport(String... args) {
		String jsonStr = args[0];
		JSONArray offers = null;
		try {
			offers = new JSONArray(jsonStr);
			for (int i = 0; i < offers.length(); i++) {
				// A single item that is not an object, or that fails to track, is skipped so the
				// rest are still tracked.
				try {
					JSONObject offer = offers.getJSONObject(i);
					EventSender.trackOffer(offer);
				} catch (Exception ignore) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return offers;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return parseAndReport((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		JSONArray offers = (JSONArray) result;
		if (offers != null) {
			try {
				List appIds = new ArrayList();
				for (int i = 0; i < offers.length(); i++) {
					JSONObject offer = offers.getJSONObject(i);
					appIds.add(offer.optString("appId"));
				}
				// Order is kept and a missing appId becomes an empty string, so offers with appId
				// "a", none and "b" give "a,,b".
				String appIdsStr = TextUtils.join(",", appIds);
				session.listener.onAppIds(appIdsStr);

			} catch (Exception e) {
				ReportSender.createReport(REPORT_TYPE_ERROR).setException(e).send();
			}
			String showTriggerValue = session.showTrigger == null ? null : session.showTrigger.getReportValue();
			ReportSender.createReport(REPORT_TYPE_RES).setFlow(session.flowType, session.flowName)
					.setResult(REPORT_ACTION_IMPRESSION).setOffers(offers)
					.addFlatString("showTrigger", showTriggerValue).send();
		}
	}
}
