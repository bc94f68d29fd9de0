package com.ironsource.mobilcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.evlevan.crossdj.AppDriver;
import com.evlevan.crossdj.services.MusicService;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MobileCoreTest {

	private Activity activity;
	private CallbackResponse.TYPE told;

	@Before
	public void startWithoutSdk() throws Exception {
		// MobileCore keeps its state in statics, which outlive a test.
		for (String name : new String[] { "appContext", "uiHandler", "sliderProxy" }) {
			setStatic(name, null);
		}
		setStatic("initialized", false);
		setStatic("initializedUnits", new ArrayList<AD_UNITS>());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = MobileCore.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private void init(String devHash, AD_UNITS... units) {
		MobileCore.init(activity, devHash, MobileCore.LOG_TYPE.DEBUG, units);
	}

	private void showInterstitial() {
		MobileCore.showInterstitial(activity, type -> told = type);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMainScreenInitialisesTheSdkWithoutError() {
		// The billing stand-in answers unpaid, so the main screen shows ads
		ServiceController<MusicService> service = AppDriver.startService();
		AppDriver.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(MobileCore.getSlider());
		// A failing setup step would have started an error report.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
			assertFalse(started.getComponent().getClassName().equals(MobileCoreReport.class.getName()));
		service.destroy();
	}

	@Test
	public void sliderComesWithInit() {
		assertNull(MobileCore.getSlider());
		init("dev-hash");
		assertNotNull(MobileCore.getSlider());
	}

	@Test
	public void interstitialWithoutOfferEndsInShowError() {
		init("dev-hash", AD_UNITS.INTERSTITIAL);
		assertFalse(MobileCore.isInterstitialReady());
		showInterstitial();
		assertEquals(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, told);
	}

	@Test
	public void interstitialOfflineEndsInNoConnection() {
		init("dev-hash", AD_UNITS.INTERSTITIAL);
		Context app = activity.getApplicationContext();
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
		NativeAdsAdapter adapter = MobileCore.buildNativeAdsAdapter(activity, rows, 1);
		assertEquals(2, adapter.getCount());
		assertEquals("second", adapter.getItem(1));
	}

	@Test
	public void aUnitLeftOutOfInitNeverCallsBack() {
		init("dev-hash", AD_UNITS.NATIVE_ADS);
		showInterstitial();
		assertNull(told);
	}

	@Test(expected = IllegalArgumentException.class)
	public void initRefusesAnEmptyDevHash() {
		init("", AD_UNITS.ALL_UNITS);
	}
}
