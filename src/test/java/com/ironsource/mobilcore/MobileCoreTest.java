/*
 * Drives the MobileCore ad code under Robolectric and checks its callback types, the intents it
 * starts and the state of its views. Before each test, reflection clears MobileCore's statics so
 * that no state carries over from an earlier init. Reflection also reaches private fields and
 * methods of InstallationTracker, ReportSender and NativeAdViewBinder, so reports and image
 * loading can be tested without their usual setup. Robolectric's main looper is paused, so tests
 * idle it after calls that post work, or no callback is seen.
 */
package com.ironsource.mobilcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlevan.crossdj.AppDriver;
import com.evlevan.crossdj.services.MusicService;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MobileCoreTest {

	private Activity activity;
	/**
	 * The type the last interstitial callback gave; JUnit builds a new instance for each test, so
	 * it starts null and stays null when no callback came.
	 */
	private CallbackResponse.TYPE told;

	@Before
	public void startWithoutSdk() throws Exception {
		// MobileCore keeps its state in statics, which outlive a test.
		for (String name : new String[] { "appContext", "uiHandler", "sliderProxy" }) {
			setStatic(name, null);
		}
		// Clearing the flag and the unit list keeps one test from seeing the init of another.
		setStatic("initialized", false);
		setStatic("initializedUnits", new ArrayList<AD_UNITS>());
		// setup() takes the activity through create, start and resume, so it can host views and
		// start activities and services.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * set(null, ...) works only because every name passed here is a static field of MobileCore.
	 */
	private static void setStatic(String name, Object value) throws Exception {
		field(MobileCore.class, name).set(null, value);
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		// getDeclaredField finds only fields declared on owner itself, not inherited ones;
		// setAccessible opens the private ones to get and set.
		field.setAccessible(true);
		return field;
	}

	private void init(String devHash, AD_UNITS... units) {
		MobileCore.init(activity, devHash, MobileCore.LOG_TYPE.DEBUG, units);
	}

	private void showInterstitial() {
		// The lambda records the type it is given; idling the main looper then runs the posted
		// tasks, so a callback sent through the main thread has arrived before the assertion.
		MobileCore.showInterstitial(activity, type -> told = type);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMainScreenInitialisesTheSdkWithoutError() {
		// The billing stand-in answers unpaid, so the main screen shows ads
		ServiceController<MusicService> service = AppDriver.startService();
		AppDriver.launch();
		// idleFor moves the clock on one second, which also runs tasks delayed by up to that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(MobileCore.getSlider());
		// A failing setup step would have started an error report.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
			assertFalse(started.getComponent().getClassName().equals(MobileCoreReport.class.getName()));
		service.destroy();
	}

	@Test
	public void sliderComesWithInit() {
		// getSlider is null before init and set after it.
		assertNull(MobileCore.getSlider());
		init("dev-hash");
		assertNotNull(MobileCore.getSlider());
	}

	@Test
	public void interstitialWithoutOfferEndsInShowError() {
		init("dev-hash", AD_UNITS.INTERSTITIAL);
		// No offer was loaded, so nothing is ready and showing ends in INTERSTITIAL_SHOW_ERROR.
		assertFalse(MobileCore.isInterstitialReady());
		showInterstitial();
		assertEquals(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, told);
	}

	@Test
	public void interstitialOfflineEndsInNoConnection() {
		init("dev-hash", AD_UNITS.INTERSTITIAL);
		Context app = activity.getApplicationContext();
		// With no active network the result must be INTERSTITIAL_NO_CONNECTION, so the offline
		// check comes before the missing-offer case that gives SHOW_ERROR.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		showInterstitial();
		assertEquals(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION, told);
	}

	@Test
	public void openUrlHandsTheUrlToTheBrowser() {
		MobileCore.openUrl(activity, "https://example.com/page", false);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/page"), started.getData());
	}

	@Test
	public void nativeAdsAdapterHandsBackTheAppRows() {
		init("dev-hash", AD_UNITS.NATIVE_ADS);
		ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("first", "second"));
		// With no ads loaded, the adapter must still show exactly the two app rows at their own
		// positions.
		NativeAdsAdapter adapter = MobileCore.buildNativeAdsAdapter(activity, rows, 1);
		assertEquals(2, adapter.getCount());
		assertEquals("second", adapter.getItem(1));
	}

	@Test
	public void aUnitLeftOutOfInitNeverCallsBack() {
		init("dev-hash", AD_UNITS.NATIVE_ADS);
		// Only NATIVE_ADS was initialised, so the interstitial call must end without any callback
		// and told stays null.
		showInterstitial();
		assertNull(told);
	}

	@Test(expected = IllegalArgumentException.class)
	public void initRefusesAnEmptyDevHash() {
		init("", AD_UNITS.ALL_UNITS);
	}

	// Reports

	@Test
	public void installCheckWithoutOfferExtraStillReportsItsResult() throws Exception {
		InstallationTracker tracker = new InstallationTracker();
		// The tracker is built with new here, so its context field is filled in by hand before it
		// starts services.
		field(InstallationTracker.class, "context").set(tracker, activity.getApplicationContext());
		// The last check of a package that never came
		tracker.handleInstallResult(new Intent().putExtra("com.ironsource.mobilecore.prefs_tracker_id",
				InstallationTracker.checkDelays.length - 1));
		List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
		// The last service started holds the report of this check, and its result extra must be
		// REGRET.
		assertEquals(ReportConstants.ReportAction.REPORT_ACTION_REGRET.getValue(), started.get(started.size() - 1)
				.getStringExtra("com.ironsource.mobilecore.MobileCoreReport_extra_result"));
	}

	@Test
	public void aReportWithoutTypeIsStillBuilt() throws Exception {
		ReportSender sender = new ReportSender();
		field(ReportSender.class, "context").set(sender, activity.getApplicationContext());
		// buildReportJson is private and is called by reflection; the intent carries a flow extra
		// but no type, and the JSON must still have its "Flow" key.
		Method build = ReportSender.class.getDeclaredMethod("buildReportJson", Intent.class);
		build.setAccessible(true);
		Intent intent = new Intent().putExtra("com.ironsource.mobilecore.MobileCoreReport_extra_flow", "flow");
		assertEquals("flow", ((JSONObject) build.invoke(sender, intent)).getString("Flow"));
	}

	// Views

	@Test
	public void anImageLoadsIntoAViewNotYetMeasured() throws Exception {
		init("dev-hash");
		NativeAdViewBinder binder = new NativeAdViewBinder();
		binder.bindViews(new FrameLayout(activity));
		ImageView image = new ImageView(activity);
		Method load = NativeAdViewBinder.class.getDeclaredMethod("loadImageIntoView", String.class, ImageView.class, Bitmap.class);
		load.setAccessible(true);
		// The host cannot decode files: the download waits, and its listener is handed the image
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		load.invoke(binder, "ad.png", image, null);
		// The no-op executor never runs the task, so it stays first in pendingTasks; the listener
		// it holds is taken from it and called with a 4 x 2 bitmap.
		Object task = ((List<?>) field(NativeAdViewBinder.class, "pendingTasks").get(binder)).get(0);
		((ViewUtils.BitmapLoadListener) field(task.getClass(), "val$listener").get(task))
				.onLoaded(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
		// Handing the bitmap to the listener must set a drawable even though the ImageView was
		// never measured.
		assertNotNull(image.getDrawable());
	}

	@Test
	public void aTapFlipsNoPageButASwipeDoes() {
		SnapScrollView pager = new SnapScrollView(activity, null, 100);
		LinearLayout pages = new LinearLayout(activity);
		for (int i = 0; i < 3; i++)
			pages.addView(new View(activity));
		pager.addView(pages);
		pager.setCurrentPage(1);
		touch(pager, MotionEvent.ACTION_UP, 50); // the first touch ever
		// An up with no earlier move leaves page 1.
		assertEquals(1, pager.getCurrentPage());
		touch(pager, MotionEvent.ACTION_MOVE, 50);
		touch(pager, MotionEvent.ACTION_UP, 90); // a swipe to the right
		// A move at 50 then an up at 90, a drag of 40 to the right, goes back one page, from 1 to
		// 0.
		assertEquals(0, pager.getCurrentPage());
		touch(pager, MotionEvent.ACTION_UP, 10); // a tap away from where the swipe started
		assertEquals(0, pager.getCurrentPage());
	}

	private static void touch(SnapScrollView pager, int action, float x) {
		// obtain takes downTime, eventTime, action, x, y and metaState; onTouch is called
		// directly, with no dispatch through a window.
		pager.onTouch(pager, MotionEvent.obtain(0, 0, action, x, 0, 0));
	}

	// Downloads

	@Test
	public void aMissingFileIsDownloadedWhole() throws Exception {
		init("dev-hash");
		String url = "http://ads.invalid/ad.png";
		// The stored If-Modified-Since of 1000 for this URL must be gone after preloadMedia, so a
		// file missing on disk is fetched whole, without a conditional request.
		DeviceUtils.getPreferences().edit().putLong(url + "_If-Modified-Since", 1000).commit();
		CompletableFuture<Boolean> done = new CompletableFuture<Boolean>();
		ResourceManager.preloadMedia(url, new ResourceManager.ResourceBatch(done::complete));
		assertFalse(DeviceUtils.getPreferences().contains(url + "_If-Modified-Since"));
		// Names under .invalid never resolve, so the download fails; get waits up to 10 seconds
		// for the batch to end and throws TimeoutException otherwise.
		done.get(10, TimeUnit.SECONDS); // the refused download has ended
	}

	@Test
	public void resourcesWithoutDataEndInFailure() {
		init("dev-hash");
		CompletableFuture<Boolean> done = new CompletableFuture<Boolean>();
		// getNow(null) returns null unless the callback already ran, so processResources must
		// answer false at once for empty JSON and empty strings.
		ResourceManager.processResources(new JSONObject(), "", "", done::complete);
		assertEquals(false, done.getNow(null));
	}
}
