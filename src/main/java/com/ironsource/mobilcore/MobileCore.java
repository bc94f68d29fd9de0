package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class lets the user control his MobileCore ad units.
 * NOTICE !!! THIS CLASS CANNOT BE INSTANTIATED. USE STATIC METHODS ONLY.
 * <p>The available methods are : </p>
 * <ul>
 * <li>{@link #init(Activity, String, LOG_TYPE)}</li>
 * <li>{@link #showInterstitial(Activity, CallbackResponse)}</li>
 * <li>{@link #isInterstitialReady()}</li>
 * <li>{@link #setInterstitialReadyListener(OnReadyListener)}</li>
 * <li>{@link #showStickee(Activity)}</li>
 * <li>{@link #hideStickee()}</li>
 * <li>{@link #setStickeezPosition(EStickeezPosition)}</li>
 * <li>{@link #setStickeezReadyListener(OnReadyListener)}</li>
 * <li>{@link #setDirectToMarketReadyListener(OnReadyListener)}</li>
 * <li>{@link #isDirectToMarketReady()}</li>
 * <li>{@link #directToMarket(Activity)}</li>
 * <li>{@link #refreshOffers()}</li>
 * <li>{@link #openUrl(Activity, String, boolean)}</li>
 * <li>{@link #buildNativeAdsAdapter(Activity, BaseAdapter, int)}</li>
 * </ul>
 */
public abstract class MobileCore {

	private static Context appContext;

	/**
	 * This the default position for the Stickeez
	 */
	public static final int STICKEEZ_POSITION_DEFAULT = -1;

	protected static MCSliderProxy sliderProxy;

	/**
	 * A Handle to UI thread to allow posting runnables
	 */
	private static Handler uiHandler;

	/**
	 * This list is filled only by the first successful init. Units passed to later init calls are
	 * ignored.
	 */
	private static ArrayList<AD_UNITS> initializedUnits = new ArrayList<AD_UNITS>();

	/**
	 * Guards the one-time part of initInternal. The debug tracer is still set up on every call.
	 */
	private static boolean initialized = false;

	/**
	 * This enum types lets the user set how the Stickeez position should look
	 */
	public static enum EStickeezPosition {

		/** Set Stickeez to bottom-left of screen */
		BOTTOM_LEFT,

		/** Set Stickeez to bottom-right of screen */
		BOTTOM_RIGHT,

		/** Set Stickeez to top-left of screen */
		TOP_LEFT,

		/** Set Stickeez to top-right of screen */
		TOP_RIGHT,

		/** Set Stickeez to middle-left of screen */
		MIDDLE_LEFT,

		/** Set Stickeez to middle-right of screen */
		MIDDLE_RIGHT

	}

	/**
	 * This enum lets the user set the type of information MobileCore will send</br> 
	 * debug mode includes logs and useful info regarding the integration process
	 */
	public static enum LOG_TYPE {

		/**This level will print all of the debug related info*/
		DEBUG,

		/**This level should be used in production*/
		PRODUCTION

	}

	/**
	 * This enum lists the ad units that can be integrated with MobileCore
	 */
	public static enum AD_UNITS {

		/**This type symbolizes the Developer wants to integrate to all available AD_UNITS*/		
		ALL_UNITS,

		/**This type should be used when showing Interstitials*/
		INTERSTITIAL,

		/**This type should be used when showing the Slider from the top of the app*/
		SLIDER,

		/**This type should be used when showing the Stickeez*/
		STICKEEZ,

		/**This type should be used when showing DirectToMarket offers*/
		DIRECT_TO_MARKET,

		/**This type should be used when showing Native Ads*/
		NATIVE_ADS
	}

	public static enum AD_UNIT_SHOW_TRIGGER {
		APP_START("appStart"),
		APP_EXIT("appExit"),
		BUTTON_CLICK("buttonClick"),
		GAME_LEVEL_END_WIN("gameLevelEndWin"),
		GAME_LEVEL_END_LOSE("gameLevelEndLose"),
		CUSTOM("custom"),
		NOT_SET("notSet");

		/**
		 * This is the fixed string for each trigger, returned by getReportValue.
		 */
		private String reportValue;

		private AD_UNIT_SHOW_TRIGGER(String value) {
			reportValue = value;
		}

		public final String getReportValue() {
			return reportValue;
		}
	}

	private static String developerHash;
	private static StackTraceTracer debugTracer = null;
	private static AdUnitEventListener adUnitEventListener;

	private static String homePackageName;

	/**
	 * 
	 * @return Developer hash key as used upon calling {@link #init(Activity, String, LOG_TYPE)}
	 */
	protected static String getDeveloperHash() {
		// This goes through appContext, so before initUiHandler has run it can only return an
		// already cached hash or null.
		return loadDeveloperHash(appContext);
	}

	protected static String loadDeveloperHash(Context context) {
		// The hash is read from preferences only when the cached value is empty and a context is
		// given. It is stored encoded, so it is decoded here. The key must stay identical to the
		// one written in initInternal, or a stored hash is never found.
		if (TextUtils.isEmpty(developerHash) && context != null) {
			developerHash = DeviceUtils.getPreferences(context).getString("1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp", "");
			developerHash = StringCodec.decode(developerHash);

		}

		return developerHash;
	}

	// ----------------------------------------------------- Ad Units Public API ---------------------------------------------------------- //
	// ----------------------------------------------------- DirectToMarket --------------------------------------------------------------- //

	/*
	 * call this to check if DTM is ready/has fill
	 * return true if there is a fill
	 */
	/**
	 *
	 * @return True if there is a DirectToMarket offer available
	 */
	public static boolean isDirectToMarketReady() {

		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		// Every public method reports itself once. The anonymous class gives each method its own
		// Method object, so overloads such as the two directToMarket methods are reported
		// separately. The mark is set only after the report is built and sent.
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_direct", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //		
		return checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET) == false ? false : DirectToMarketUnit.getInstance().isReady();
	}

	/*
	 * call this to show DTM. it is recommended to call isDirectToMarketReady() before.
	 */
	public static void directToMarket() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_direct", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		showDirectToMarket(null);
	}

	/*
	 * call this to show DTM. it is recommended to call isDirectToMarketReady() before.
	 */
	/**
	 *
	 * @param activity The current Activity
	 */
	public static void directToMarket(Activity activity) {

		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_direct", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		showDirectToMarket(activity);
	}

	/**
	 * A null Activity is passed through as is when the no-argument directToMarket is used.
	 */
	private static void showDirectToMarket(Activity act) {
		if (checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)) {
			DirectToMarketUnit.getInstance().show(act);
		}
	}

	/**
	 * @param listener Set an {@link OnReadyListener} to get notified when DirectToMarket is ready
	 * @deprecated This method is deprecated. Please use {@link AdUnitEventListener} with {@link #setAdUnitEventListener(AdUnitEventListener)} to get notified when DirectToMarket is ready
	 */
	@Deprecated
	public static void setDirectToMarketReadyListener(OnReadyListener listener) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_direct", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.DIRECT_TO_MARKET)) {
			if (!DirectToMarketUnit.getInstance().isReady()) {
				DirectToMarketUnit.getInstance().setReadyListener(listener);
			} else {
				// When the unit is already ready the listener is called at once on the caller's
				// thread and is not stored. It must be non-null in that case.
				listener.onReady(AD_UNITS.DIRECT_TO_MARKET);
			}
		}
	}

	// ----------------------------------------------------- Interstitial --------------------------------------------------------------- //

	/*
	 * call this to check if Interstitial is ready/has fill
	 * return true if there is a fill
	 */
	/**
	 *
	 * @return true if there is an Interstitial ready to show
	 */
	public static boolean isInterstitialReady() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_interstitial", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.INTERSTITIAL)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		return checkAdUnitInit(AD_UNITS.INTERSTITIAL) == false ? false : InterstitialUnit.getInstance().isReady();
	}

	/*
	 * call this to show interstitial. it is recommended to call isInterstitialReady() before.
	 * @context - must be an {@link Activity} instance that the interstitial will blend
	 * 
	 */
	/**
	 * @param activity The current Activity
	 */
	public static void showInterstitial(Activity activity, CallbackResponse callbackResponse) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_interstitial", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.INTERSTITIAL))
			.addField("callback_response_present", callbackResponse != null)
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		try {
			// The frame at index 3 is recorded as the caller's line. Any exception from the tracer
			// or the stack lookup, including a tracer not yet set up before init, is swallowed so
			// tracing never stops the show.
			if (debugTracer.isEnabled()) {
				debugTracer.recordLine(Thread.currentThread().getStackTrace()[3].getLineNumber());
			}
		} catch (Exception ignore) {}
		
		// Without a callback the user sees the "No internet connection" toast. With a callback the
		// caller is told through INTERSTITIAL_NO_CONNECTION instead.
		if (callbackResponse != null){
			showInterstitialInternal(activity, callbackResponse, false, null);
		}
		else {
			showInterstitialInternal(activity, callbackResponse, true, null);
		}
	}

	/*
	 * call this to show interstitial. it is recommended to call isInterstitialReady() before.
	 * @context - must be an {@link Activity} instance that the interstitial will blend
	 * 
	 */
	/**
	 * @param activity The current Activity
	 */
	public static void showInterstitial(Activity activity, AD_UNIT_SHOW_TRIGGER trigger, CallbackResponse callbackResponse) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_interstitial", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.INTERSTITIAL))
			.addField("callback_response_present", callbackResponse != null)
			.addReportValue("trigger", DeviceUtils.toReportValue(trigger))
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		try {
			if (debugTracer.isEnabled()) {
				debugTracer.recordLine(Thread.currentThread().getStackTrace()[3].getLineNumber());
			}
		} catch (Exception ignore) {}
		
		// With a trigger, the toast appears only for BUTTON_CLICK. The callback is still told when
		// it is non-null.
		showInterstitialInternal(activity, callbackResponse, trigger == AD_UNIT_SHOW_TRIGGER.BUTTON_CLICK, trigger);
	}

	private static void showInterstitialInternal(final Activity activity, final CallbackResponse callbackResponse, final boolean showNoInternetConnToast, final AD_UNIT_SHOW_TRIGGER trigger) {
		try {
			if (debugTracer.isEnabled()) {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				debugTracer.recordLine(stackTrace[3].getLineNumber());
				debugTracer.recordStackTrace(stackTrace);
			}
		} catch (Exception ignore) {}
		
		// If the interstitial unit was not initialized, nothing is posted and the callback is
		// never called.
		if (checkAdUnitInit(AD_UNITS.INTERSTITIAL)) {
			// Interstitial should be shown on UI thread, create new Runnable and Post it on the Handler
			initUiHandler(activity);

			Logger.log("Interstitial | requesting to show Interstitial", 3);

			getUiHandler().post(new Runnable() {

				@Override
				public void run() {
					// Connectivity is checked when the runnable runs on the UI thread, not when
					// the show is requested.
					if (ConnectivityChecker.isConnected(appContext)) {
						InterstitialUnit.getInstance().show(activity, callbackResponse, trigger);
					}
					else {
						Logger.log("Interstitial | no internet connection", 3);
						if (showNoInternetConnToast) {
							Toast.makeText(appContext, "No internet connection", Toast.LENGTH_LONG).show();
						}
						if (callbackResponse != null) {
							callbackResponse.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION);
						}
					}
				}
			});
		}
	}

	/**
	 * @param listener Set an {@link OnReadyListener} to get notified when Interstitial is ready
	 * @deprecated This method is deprecated. Please use {@link AdUnitEventListener} with {@link #setAdUnitEventListener(AdUnitEventListener)} to get notified When interstitial is ready
	 */
	@Deprecated
	public static void setInterstitialReadyListener(OnReadyListener listener) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_interstitial", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.INTERSTITIAL)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.INTERSTITIAL)) {
			if (!InterstitialUnit.getInstance().isReady()) {
				InterstitialUnit.getInstance().setReadyListener(listener);
			} else {
				// Same rule as for DirectToMarket: a ready unit calls the listener immediately and
				// does not keep it.
				listener.onReady(AD_UNITS.INTERSTITIAL);
			}
		}
	}

	// ----------------------------------------------------- Stickeez --------------------------------------------------------------// //

	/**
	 *
	 * @return true if there is a STICKEEZ ad available
	 */
	public static boolean isStickeeReady() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		return checkAdUnitInit(AD_UNITS.STICKEEZ) == false ? false : StickeezUnit.getInstance().isReady();
	}

	/**
	 *
	 * @return true if the STICKEEZ is showing
	 */
	public static boolean isStickeeShowing() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		return checkAdUnitInit(AD_UNITS.STICKEEZ) == false ? false : StickeezUnit.getInstance().isShowing();
	}

	/**
	 *
	 * @return true if the STICKEEZ is showing its offers
	 */
	public static boolean isStickeeShowingOffers() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		return checkAdUnitInit(AD_UNITS.STICKEEZ) == false ? false : StickeezUnit.getInstance().isShowingOffers();
	}

	/**
	 * @param listener Set an {@link OnReadyListener} to get notified when Stickeez is ready
	 * @deprecated This method is deprecated. Please use {@link AdUnitEventListener} with {@link #setAdUnitEventListener(AdUnitEventListener)} to get notified when Stickeez is ready
	 */
	@Deprecated
	public static void setStickeezReadyListener(OnReadyListener listener) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.STICKEEZ)) {
			if (!StickeezUnit.getInstance().isReady()) {
				StickeezUnit.getInstance().setReadyListener(listener);
			} else {
				// Same rule: a ready Stickeez calls the listener immediately instead of storing
				// it.
				listener.onReady(AD_UNITS.STICKEEZ);
			}
		}
	}

	/**
	 * call this in order to start the STICKEEZ from the given Activity.
	 * nothing is shown while an Interstitial is open.
	 * @param act current Activity that the Stickee will blend into
	 */
	public static void showStickee(Activity act) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.STICKEEZ)) {
			// The Stickeez is skipped, not queued, while an interstitial is showing. The caller
			// must call showStickee again later.
			if (!InterstitialUnit.getInstance().isShowing()) {
				StickeezUnit.getInstance().show(act);
			} else {
				Logger.log("Interstitial is open, not showing Stickeez.", 3);
			}
		}
	}

	/**
	 * call this to hide the STICKEEZ
	 */
	public static void hideStickee() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.STICKEEZ)) {
			StickeezUnit.getInstance().hide();	
		}
	}

	/**
	 * &nbsp; Call this method to set the stickeez position on the screen.
	 * @param position one of the {@link EStickeezPosition} values
	 */
	public static void setStickeezPosition(EStickeezPosition position) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ))
			.addReportValue("stickeez_position", DeviceUtils.toReportValue(position))
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.STICKEEZ)) {
			StickeezUnit.getInstance().setPosition(position);
		}
	}

	/**
	 * &nbsp; Call this method on an Activity to place the Stickee below a particular view 
	 *
	 * @param act - an Activity that the stickee should be running on
	 * @param idOfView - id of a view in the layout that will be used as an anchor for the stickee position
	 */
	public static void setStickeezPositionBelowView(Activity act, final int idOfView) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_stickeez", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.STICKEEZ)).send();
			DeviceUtils.markMethodReported(currentMethod);
		}
		// ------------------- AD_UNIT Check ------------------ //
		if (checkAdUnitInit(AD_UNITS.STICKEEZ)) {
			StickeezUnit.getInstance().setPositionBelowView(act, idOfView);
		}
	}

	// ----------------------------------------------------- SLIDER ---------------------------------------------------------------------- //

	/**
	 * Gets the {@link MCISliderAPI}
	 * <br>You can use this to show/hide the slider,
	 * <br>but please check first that the slider is active
	 * to be able to show some off to your users.
	 *
	 * @return {@link MCISliderAPI} the slider API
	 */
	public static MCISliderAPI getSlider() {
		// Null until init has reached the creation of the proxy.
		return sliderProxy;
	}

	// ----------------------------------------------------- Generic Mobile Core Interface ------------------------------------------------------------ //

	/**
	 * Call this in order to initialize the basic features needed by Mobile Core.
	 * <li> Add one or more {@link AD_UNITS} that you wish to use.
	 * 
	 * @param context - a context of the application
	 * @param devHashKey - Your developer hash key which will be provided by your Mobile Core rep
	 * @param logType - enum to define the type of logging that Mobile Core should use 
	 * <li>PRODUCTION - should be used on production builds
	 * <li>DEBUG - will enable more informative communication. intended to track down bugs and timing issues
	 * @param integratedAdUnits - add one or more AD_UNITS that you wish to use.
	 */
	public static void init(Context context, String devHashKey, LOG_TYPE logType, AD_UNITS... integratedAdUnits) {
		// we have to make sure initUiHandler is called first
		initUiHandler(context);

		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			// adUnits stays null when the varargs array itself is null. No units gives an empty
			// array.
			String[] adUnits = null;
			if (integratedAdUnits != null) {
				adUnits = new String[integratedAdUnits.length];
				for (int i = 0; i < integratedAdUnits.length; i++) {
					adUnits[i] = integratedAdUnits[i].toString();
				}
			}

			DeviceUtils
			.createApiReport("ad_unit_general", currentMethod)
			.addField("ad_units", adUnits)
			.addReportValue("log_level", DeviceUtils.toReportValue(logType))
			.send();

			DeviceUtils.markMethodReported(currentMethod);
		}

		// initUiHandler has already run above, so appContext is set before initInternal needs it.
		initInternal(context, devHashKey, logType, integratedAdUnits);
	}

	/**
	 * @deprecated please use init(Context, String, LOG_TYPE, AD_UNITS...) instead
	 */
	@Deprecated
	public static void init(Activity act, String devHashKey, LOG_TYPE logType) {
		// we have to make sure initUiHandler is called first
		initUiHandler(act);

		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_general", currentMethod)
			.addField("deprecated", true)
			.addReportValue("log_level", DeviceUtils.toReportValue(logType))
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		// The deprecated form enables every unit by passing ALL_UNITS.
		initInternal(act, devHashKey, logType, AD_UNITS.ALL_UNITS);
	}

	/**
	 * Opens the given url.
	 * 
	 * @param act -  the current Activity
	 * @param url - whatever link you want to open by the client
	 * @param isInternal - whether the url is opened internally
	 */
	public static void openUrl(Activity act, String url, boolean isInternal) {
		initUiHandler(act);

		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_general", currentMethod)
			.addField("internal", isInternal)
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		DeviceUtils.openUrl(act, url, isInternal);
	}


	/**
	 * call this method to refresh the offers of the initialized Interstitial, Slider and Stickeez units.
	 * this call can be made during runtime
	 */
	public static void refreshOffers() {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils.createApiReport("ad_unit_general", currentMethod).send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		// reload the offers of each initialized unit
		if (isUnitInitialized(AD_UNITS.INTERSTITIAL)) {
			InterstitialUnit.getInstance().refresh();
		}

		if (isUnitInitialized(AD_UNITS.SLIDER)) {
			SliderManager.getInstance().refresh();
		}

		if (isUnitInitialized(AD_UNITS.STICKEEZ)) {
			StickeezUnit.getInstance().refresh();
		}
	}

	// ----------------------------------------------------- Services --------------------------------------------------------------//

	/**
	 * Set a callback to get notified when ad units changed their availability status
	 * @param listener
	 */
	public static void setAdUnitEventListener(AdUnitEventListener listener) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_general", currentMethod)
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}


		// This replaces any previous listener. Passing null stops all event delivery.
		adUnitEventListener = listener;
	}

	/**
	 * Native Ads Module main API.<br/>
	 *
	 * @param activity the current activity.
	 * @param adapter the adapter of the list view.
	 * @param position the position of the current view.
	 * @return a {@link NativeAdsAdapter} instance, or null if Native Ads were not initialized.
	 *
	 */
	public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity, BaseAdapter adapter, int position) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_native_ads", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.NATIVE_ADS))
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		if (checkAdUnitInit(AD_UNITS.NATIVE_ADS)) {
			AdsCallbacks adsCallbacks = AdsCallbacks.getInstance();
			// The callback is an inner instance of the shared AdsCallbacks singleton, so every
			// adapter reports to the same object.
			return new NativeAdsAdapter(activity, adapter , position, adsCallbacks.new NativeAdsCallback());
		}
		else { //if app is not integrated with MC:Native ads -> return null!
			// Callers must handle null when NATIVE_ADS was not given to init.
			return null;
		}
	}

	/**
	 * Sets whether to support the new banner ad type that is available in Native Ads.<br/>
	 *
	 * @param support<br/>
	 * <b>true</b> to enable support banners.
	 * <b>false</b> to remain old functionality.
	 */
	public static void setNativeAdsBannerSupport(boolean support) {
		// -------------------------------------------- Analytics Trigger -------------------------------- //
		final Method currentMethod = new Object() {}.getClass().getEnclosingMethod();
		if (!DeviceUtils.isMethodReported(currentMethod)) {
			DeviceUtils
			.createApiReport("ad_unit_native_ads", currentMethod)
			.addField("is_unit_enabled", checkAdUnitInit(AD_UNITS.NATIVE_ADS))
			.addField("support_banners", support)
			.send();
			DeviceUtils.markMethodReported(currentMethod);
		}

		if (checkAdUnitInit(AD_UNITS.NATIVE_ADS)) {
			AdsCallbacks.getInstance().setBannerSupport(support);
		}
	}

	// ----------------------------------------------------- Private --------------------------------------------------------------// 

	private static void initInternal(final Context context, String devHashKey, LOG_TYPE logType, AD_UNITS... integratedAdUnits) {
		// This check runs before the initialized flag is set, so a call with an empty hash throws
		// and leaves a later, valid init call free to run.
		if (TextUtils.isEmpty(devHashKey)) {
			throw new IllegalArgumentException("MobileCore init method got an empty developer hash string.");
		}

		// debug tracing
		try {
			debugTracer = StackTraceTracer.getInstance();
			debugTracer.setup(context, logType);

			if (debugTracer.isEnabled()) {
				debugTracer.recordLine(Thread.currentThread().getStackTrace()[3].getLineNumber());
				debugTracer.recordInitCall();
			}
		} catch (Exception ignore) {}

		if (initialized) {
			Logger.log("MobileCore was already initialized", 3);
		} else {
			// The flag is set before any setup work. If the try block below throws, later init
			// calls still only log "already initialized" and never retry.
			initialized = true;

			try {
				if (debugTracer != null && debugTracer.isEnabled()) {
					debugTracer.recordFirstInit();
					debugTracer.recordContext(context);
				}
			} catch (Exception ignore) {}

			// The units array must not be null here. Duplicates are kept but are harmless, since
			// lookups only use contains. An empty array leaves every unit uninitialized.
			for (AD_UNITS adUnit : integratedAdUnits) {
				Logger.log("MobileCore , init() | " + adUnit + " is supported", 3);
				initializedUnits.add(adUnit);
			}

			SharedPreferences preferences = DeviceUtils.getPreferences(context);

			// get home launcher package name
			Intent homeIntent = new Intent();
			homeIntent.setAction(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);

			// This reads appContext, which is set only by initUiHandler. That is why both public
			// init methods call it first. The field stays null when no home activity resolves.
			ResolveInfo home = MobileCore.getAppContext().getPackageManager().resolveActivity(homeIntent, 0);

			if (home != null && home.activityInfo != null) {
				homePackageName = home.activityInfo.packageName;

				if (homePackageName != null) {
					homePackageName = homePackageName.toLowerCase();
				}
			}
			try {
				// A null log type falls back to PRODUCTION.
				if (logType == null || !(logType instanceof LOG_TYPE)) {
					Logger.setLogType(LOG_TYPE.PRODUCTION);
				} else {
					Logger.setLogType(logType);
				}

				SharedPreferences.Editor editor = preferences.edit();

				if (debugTracer.isEnabled()) {
					debugTracer.recordDeveloperHash(devHashKey, MobileCore.getAppContext(), editor);
				}

				// save the developer hash
				MobileCore.developerHash = devHashKey;
				// The hash is cached in plain form but written encoded, under the same key that
				// loadDeveloperHash reads and decodes.
				editor.putString("1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp", StringCodec.encode(devHashKey));

				// commit writes synchronously, so the stored hash is on disk before any unit below
				// is started.
				editor.commit();

				// on first run of this version, hand the first-run flag to the config loader
				String firstRun = DeviceUtils.getDefaultPreferences().getString("prefs_first_run", "true");
				// The two keys are read separately. The value under the first key is passed on to
				// the loader, but only the second key decides whether loading happens. A missing
				// key counts as "true", and Boolean.valueOf is true only for "true" in any letter
				// case.
				boolean isFirstRun = Boolean.valueOf(DeviceUtils.getDefaultPreferences().getString("prefs_first_run1.0", "true"));

				if (isFirstRun == true) {
					ConfigLoader.getInstance(MobileCore.getAppContext()).load(new FirstRunCallback(firstRun));
				}

				(new Thread(new SessionCleaner.Task())).start();

				if (isUnitInitialized(AD_UNITS.INTERSTITIAL)) {
					InterstitialUnit.getInstance().init(context);
				}

				if (isUnitInitialized(AD_UNITS.SLIDER)) {
					SliderManager.getInstance().init(context);

					// The slider depends on the interstitial. It is added to the list as well, so
					// checkAdUnitInit(INTERSTITIAL) passes afterwards even when only SLIDER was
					// requested.
					if (!isUnitInitialized(AD_UNITS.INTERSTITIAL)) {
						initializedUnits.add(AD_UNITS.INTERSTITIAL);
						InterstitialUnit.getInstance().init(context);
					}

				}

				// The proxy is created whatever units were requested, so getSlider returns
				// non-null after the first successful init and null before it.
				sliderProxy = new MCSliderProxy();

				if (isUnitInitialized(AD_UNITS.STICKEEZ)) {
					// Stickeez setup runs 1000 ms later on the UI handler, not inside this call.
					getUiHandler().postDelayed(new Runnable() {                   
						@Override
						public void run() {
							StickeezUnit.getInstance().init(context);
						}
					}, 1000);

				}

				if (isUnitInitialized(AD_UNITS.DIRECT_TO_MARKET)) {
					DirectToMarketUnit.getInstance().init(context);
				}

				if (isUnitInitialized(AD_UNITS.NATIVE_ADS)) {
					// Native ads setup is likewise posted to the UI handler with a 1000 ms delay.
					getUiHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AdsCallbacks.getInstance().init(context);
						}
					}, 1000);
				}

			} catch (Exception e) {
				// Any failure in setup is only reported, together with the hash. The exception
				// does not reach the caller and the initialized flag stays set.
				ReportSender.createReport(MobileCore.getAppContext(), ReportConstants.ReportType.REPORT_TYPE_ERROR)
				.setException(e)
				.addFlatString("1%dns#ge1%dk1%do1%dt", devHashKey)
				.send();
			}
		}
	}


	protected static void notifyAdUnitEvent(AD_UNITS adUnit, AdUnitEventListener.EVENT_TYPE event_type) {
		// Events for units not given to init are dropped, even when a listener is set.
		if (adUnitEventListener != null && checkAdUnitInit(adUnit)) {
			adUnitEventListener.onAdUnitEvent(adUnit, event_type);
		}
	}

	protected static boolean isUnitInitialized(AD_UNITS adUnit) {
		// ALL_UNITS in the list makes every unit count as initialized.
		return initializedUnits.contains(adUnit) || initializedUnits.contains(AD_UNITS.ALL_UNITS);
	}

	protected static Handler getUiHandler() {
		return uiHandler;
	}

	protected static void initUiHandler(Context context) {
		// Keep a handler and the application context for later use
		if (uiHandler == null || appContext == null) {
			Logger.log("SETTING sUIHandler", 55);
			// new Handler() binds to the calling thread's Looper, and throws on a thread without
			// one. The first call that reaches this line fixes which thread every posted runnable
			// runs on.
			uiHandler = new Handler();
			// Only the application context is kept, never the Activity passed in.
			appContext = context.getApplicationContext();
		}
	}

	/**
	 * Unlike isUnitInitialized, this also logs a warning naming the calling API method when the
	 * unit is missing.
	 */
	protected static boolean checkAdUnitInit(AD_UNITS adUnit) {
		boolean res = isUnitInitialized(adUnit);

		Logger.log("MobileCore , checkAndHanleAdUnitInit() | " + "adUnit:" + adUnit + " , isUnitInit:" + res, 55);

		if (!res) {
			//logger error and stacktrace to parsed function
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();

			// Index 3 is taken as the public API method that called this. The length check keeps a
			// short trace from throwing.
			if (ste != null && ste.length > 3) {
				Logger.log("Trying to use " + ste[3].getMethodName() + "() when " + adUnit.getClass().getSimpleName() + "." + adUnit + " was not specified in MobileCore.init()", 2);
			}
		}

		return res;
	}

	protected static Context getAppContext() {
		return appContext;
	}

}
