/*
 * Stores an impression's offer JSON through EventSender on a background thread, then on the UI
 * thread marks ads visible for the offer's URL-encoded app id and sends a result report of the
 * impression action under the callback owner's flow. The callback and JSON are fixed at
 * construction and read by both steps.
 */
package com.ironsource.mobilcore;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

final class ImpressionTask extends AsyncTask {
    final AdsCallbacks.ImpressionHandler callback;
    final JSONObject json;

    ImpressionTask(AdsCallbacks.ImpressionHandler callback, JSONObject json) {
        this.callback = callback;
        this.json = json;
    }

    private Void save() {
        EventSender.store(this.json);
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return save();
    }

    @Override
    protected final void onPostExecute(Object result) {
        try {
            // optString gives an empty string rather than null for a missing key, so the isEmpty
            // check skips the update. A failure here is reported, and the impression report below
            // is still sent.
            String appId = URLEncoder.encode(this.json.optString("appId"), "UTF-8");
            if (!TextUtils.isEmpty(appId)) {
                AdsCallbacks.getInstance().updateState(AdsCallbacks.Visibility.VISIBLE, "appId=" + appId);
            }
        } catch (Exception e) {
            ReportSender.createReport(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
        ReportSender.createReport(ReportConstants.ReportType.REPORT_TYPE_RES)
                .setFlow(this.callback.getOwner().originName, this.callback.getOwner().originType)
                .setResult(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).addOffer(this.json).send();
    }
}  // end class ImpressionTask
