/*
 * Stand-in for the mobileCore SDK's ConfigManager: the native ads' images are looked for in
 * ResourceManager's cache folder.
 */
package com.ironsource.mobilcore;

final class ConfigManager {

	private static final ConfigManager instance = new ConfigManager();

	static ConfigManager getInstance() {
		return instance;
	}

	String getBaseUrl() {
		return ResourceManager.getCacheDir();
	}
}
