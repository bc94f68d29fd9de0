/*
 * Stand-in for the mobileCore SDK's ConfigLoader: there is no config server, so load does nothing.
 * The user id is a random one kept in the SDK's preferences.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class ConfigLoader {

	private static ConfigLoader instance;

	private final Context context;

	private ConfigLoader(Context context) {
		this.context = context;
	}

	static synchronized ConfigLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigLoader(context.getApplicationContext());
		}
		return instance;
	}

	void load(FirstRunCallback callback) {
	}

	synchronized String getUid() {
		SharedPreferences preferences = DeviceUtils.getPreferences(context);
		String uid = preferences.getString("mc_uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			preferences.edit().putString("mc_uid", uid).commit();
		}
		return uid;
	}
}
