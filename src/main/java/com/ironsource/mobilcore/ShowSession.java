/*
 * Runs one ad-unit display on an activity. show wraps the view in a padded holder on the window's
 * decor view and wires back and detach to hide, which tears the view down, confirms the close to
 * the callback and tells the listener. loadOffer passes an offer with a known type to the
 * listener, or hides with a show error. The other methods send reports and events tagged with the
 * session's flow type, flow name and show trigger, and run JavaScript in the view. clearSession
 * nulls the activity, holder and listener, so it has to come after the session's last show, hide
 * or loadOffer.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.CallbackResponse.TYPE.INTERSTITIAL_BACK;
import static com.ironsource.mobilcore.CallbackResponse.TYPE.INTERSTITIAL_QUIT;
import static com.ironsource.mobilcore.CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR;
import static com.ironsource.mobilcore.ReportConstants.ReportAction.REPORT_ACTION_CLICK;
import static com.ironsource.mobilcore.ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION;
import static com.ironsource.mobilcore.ReportConstants.ReportAction.REPORT_ACTION_NO_THANKS;
import static com.ironsource.mobilcore.ReportConstants.ReportAction.REPORT_ACTION_QUIT;
import static com.ironsource.mobilcore.ReportConstants.ReportType.REPORT_TYPE_RES;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ironsource.mobilcore.AdTypes.AdType;
import com.ironsource.mobilcore.CallbackResponse.TYPE;
import com.ironsource.mobilcore.MobileCore.AD_UNIT_SHOW_TRIGGER;
import com.ironsource.mobilcore.OfferLoader.ShowParams;
import com.ironsource.mobilcore.OfferwallView.BackListener;
import com.ironsource.mobilcore.ReportConstants.ReportAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShowSession {
	public interface SessionListener {
		void onOfferLoad(Activity activity, JSONObject offerJson, String flowName, String flowType, ShowParams showParams);

		void onShow();

		void onAppIds(String appIds);
		
		void onClose();
	}

	String flowName;
	String flowType;
	MobileCore.AD_UNIT_SHOW_TRIGGER showTrigger;
	private Activity activity;
	private JSONObject offerJson;

	private LinearLayout holder;
	private CallbackResponse callback;
	private OfferwallView view;
	SessionListener listener;
	/**
	 * Set by onVideoClick and never reset, so every later loadOffer uses the video flow name.
	 */
	private boolean videoClicked;

	public ShowSession(Activity activity, OfferwallView view, String flowName, String flowType,
			CallbackResponse callback, SessionListener listener, AD_UNIT_SHOW_TRIGGER showTrigger) {
		super();
		log("ShowOfferwallSession constructor flowName " + flowName + " flowType " + flowType, "called");
		this.activity = activity;
		this.view = view;
		this.flowName = flowName;
		this.flowType = flowType;
		this.callback = callback;
		this.listener = listener;
		this.showTrigger = showTrigger;
		videoClicked = false;
		holder = new LinearLayout(this.activity);
		holder.setContentDescription("offerwall-holder");
	}

	public final void clearSession() {
		log("ShowInterstitialSession , clearSession", "called");
		this.activity = null;
		this.holder = null;
		this.listener = null;
	}

	/**
	 * For an interstitial view, a show error clears sessions and aborts it, and any other type
	 * finishes it; other views skip both steps. The listener must still be set here, because
	 * onClose is called on it unconditionally.
	 */
	public final void hide(TYPE type) {
		log("ShowInterstitialSession , hide", "called");
		if (view instanceof InterstitialView) {
			InterstitialView interstitialView = (InterstitialView) view;
			if (type == INTERSTITIAL_SHOW_ERROR) {
				SessionCleaner.clear();
				interstitialView.abort();
			} else {
				interstitialView.finish(false);
			}
		}
		// Cleared before removal, because the listener installed by show calls hide again from
		// onBack and onDetach.
		view.setBackListener(null);
		holder.removeView(view);
		getDecorView().removeView(holder);
		if (callback != null) {
			callback.onConfirmation(type);
		}
		listener.onClose();
	}

	public final void reportResponse(ReportConstants.ReportAction reportAction, String offersString) {
		try {
			// A string that is not a JSON array prints the trace and sends no report.
			JSONArray offers = new JSONArray(offersString);
			String showTriggerStr = showTrigger == null ? null : showTrigger.getReportValue();
			ReportSender.createReport(REPORT_TYPE_RES).setFlow(flowType, flowName).setResult(reportAction)
					.setOffers(offers).addFlatString("showTrigger", showTriggerStr).send();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void runScript(String script) {
		DeviceUtils.runJavaScript(view, script);
	}

	public final void reportEvent(String action, String extra) {
		EventSender.sendEvent(flowType, flowName, action, extra, showTrigger);
	}

	public final void onVideoFinish(String functionName, boolean shouldQuit) {
		log("ShowOfferwallSession , onVideoFinish", "called");

		// A quit closes the view; otherwise the named JavaScript function is called with no
		// arguments, so "next" runs "next();".
		if (shouldQuit) {
			hide(INTERSTITIAL_QUIT);
		} else {
			DeviceUtils.runJavaScript(view, functionName + "();");
		}
	}

	public final void loadOffer(JSONObject offerJson) {
		log("ShowInterstitialSession , loadOffer", "offerJson:" + offerJson);
		this.offerJson = offerJson;
		AdTypes.AdType adType = getAdType();
		// A null offer makes getAdType throw inside its try, and an unknown type name does the
		// same, so both end in hide with a show error.
		if (offerJson != null && adType != null) {
			log("ShowOfferwallSession , loadOffer", "offerJson:" + offerJson);

			ShowParams showParams = new ShowParams();
			showParams.showTrigger = showTrigger;
			showParams.videoClicked = videoClicked;
			// For example, the flow "main" is passed as "main_video" once a video has been
			// clicked.
			String flowPostFix = videoClicked ? videoFlowName(flowName) : flowName;

			listener.onOfferLoad(activity, offerJson, flowPostFix, flowType, showParams);
		} else {
			hide(INTERSTITIAL_SHOW_ERROR);
		}
	}

	private AdType getAdType() {
		AdType adType = null;
		try {
			adType = AdTypes.AdType.fromName(offerJson.optString("type"));
		} catch (Exception e) {
			adType = null;
		}
		return adType;
	}

	public final void reportQuit(JSONObject offer, long extra) {
		buildReport(REPORT_ACTION_QUIT, offer).addFlatLong("videoClickTime", extra).send();
	}

	public final void onVideoClick(JSONObject offer, String functionName, long extra) {
		log("ShowOfferwallSession , onVideoClick", "called");
		DeviceUtils.runJavaScript(view, functionName + "();");
		videoClicked = true;
		buildReport(REPORT_ACTION_CLICK, offer).addFlatLong("videoClickTime", extra).send();
	}

	private static String videoFlowName(String flowName) {
		return flowName + "_video";
	}

	@SuppressLint("NewApi")
	public final void show() {
		log("ShowInterstitialSession , show", "called");
		listener.onShow();
		ViewGroup decor = getDecorView();
		ViewGroup.LayoutParams autoFillLayout = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The holder is padded down to the top of the visible frame. This top is measured unless
		// the platform is API 10 or lower and the window is full-screen, in which case the padding
		// stays 0.
		int topPadding = 0;

		int flag = activity.getWindow().getAttributes().flags;
		boolean fullscreen = (flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 || !fullscreen) {
			Rect rectangle = new Rect();
			decor.getWindowVisibleDisplayFrame(rectangle);

			if (rectangle.top > 0) {
				topPadding = rectangle.top;
			}
		}
		holder.setPadding(0, topPadding, 0, 0);
		this.holder.addView(view, fill);
		decor.addView(this.holder, autoFillLayout);

		view.requestFocus();
		// Back and detach both close the view, with a back or quit confirmation respectively.
		view.setBackListener(new BackListener() {
			@SuppressLint("NewApi")
			@Override
			public final boolean onBack() {
				log("setOnBackListener", "hide");
				// The page hears about the back press before the view is removed, and returning
				// true consumes the press.
				DeviceUtils.runJavaScript(view, "commons.onBack();");
				hide(INTERSTITIAL_BACK);
				return true;
			}

			@Override
			public final void onDetach() {
				log("onDetach", "called");
				hide(INTERSTITIAL_QUIT);
			}
		});

		// The page is told it is shown only after the view has been attached and given focus.
		DeviceUtils.runJavaScript(view, "commons.onShow();");

	}

	private ViewGroup getDecorView() {
		return (ViewGroup) activity.getWindow().getDecorView();
	}

	private void log(String method, String message) {
		Logger.log(getClass().getSimpleName() + " , " + method + " | " + message, 55);
	}

	public final void reportResponseText(String text, String offer) {
		JSONObject offerJson = null;
		try {
			offerJson = new JSONObject(offer);
		} catch (JSONException e) {
			offerJson = null;
		}
		// An offer string that does not parse is reported with a null offer instead of being
		// dropped.
		ReportSender.createReport(REPORT_TYPE_RES).setFlow(flowType, flowName).setResultString(text).addOffer(offerJson)
				.send();
	}

	public final void onVideoShow(JSONObject offer) {
		log("ShowOfferwallSession , onVideoShow", "called");
		buildReport(REPORT_ACTION_IMPRESSION, offer).send();
	}

	public final void reportNoThanks(JSONObject offer, long extra) {
		buildReport(REPORT_ACTION_NO_THANKS, offer).addFlatLong("videoClickTime", extra).send();

	}

	/**
	 * Always uses the suffixed flow name whether or not a video was clicked, so the flow "main" is
	 * reported as "main_video".
	 */
	private ReportIntentBuilder buildReport(ReportAction reportAction, JSONObject offer) {
		return ReportSender.createReport(REPORT_TYPE_RES).setResult(reportAction)
				.setFlow(flowType, videoFlowName(flowName)).addOffer(offer);
	}
}
