/*
 * Stand-in for the mobileCore SDK's AdsCallbacks, the native-ads hub: there is no native ads feed,
 * so init and updateState do nothing; only the banner-support flag is kept. No ad server is
 * reached.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;

final class AdsCallbacks {

	enum Visibility {
		VISIBLE
	}

	interface Compliance {
		String getLabel();
	}

	interface NativeAdListener {
		Compliance getCompliance();

		Bitmap getIconPlaceholder();

		Bitmap getBannerPlaceholder();
	}

	interface Style {
		Bitmap getBadgeBitmap();

		int getTextColor();

		int getBackgroundColor();
	}

	static final class Origin {
		String originName;
		String originType;
	}

	interface ImpressionHandler {
		Origin getOwner();
	}

	/**
	 * Handed to each NativeAdsAdapter. Without a feed it has no ad to pass on.
	 */
	final class NativeAdsCallback {
	}

	private static final AdsCallbacks instance = new AdsCallbacks();

	private boolean bannerSupport;

	static AdsCallbacks getInstance() {
		return instance;
	}

	void init(Context context) {
	}

	void setBannerSupport(boolean support) {
		bannerSupport = support;
	}

	boolean isBannerSupportEnabled() {
		return bannerSupport;
	}

	void updateState(Visibility visibility, String query) {
	}
}
