/*
 * Holds one singleton whose switch defaults to off and is committed synchronously on every change.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved web protection switch, kept in the SDK's own preferences.
 */
final class ProtectionSettings {

	private static ProtectionSettings instance = null;

	private final SharedPreferences prefs;

	private ProtectionSettings(Context context) {
		prefs = context.getSharedPreferences("WEB_SECURITY_SETTINGS", Context.MODE_PRIVATE);
	}

	static synchronized ProtectionSettings getInstance(Context context) {
		if (instance == null) {
			// Only the first call's context is used, as its application context; contexts passed
			// later are ignored.
			instance = new ProtectionSettings(context.getApplicationContext());
		}
		return instance;
	}

	boolean isEnabled() {
		return prefs.getBoolean("PROTECTION_ENABLED", false);
	}

	void setEnabled(boolean enabled) {
		prefs.edit().putBoolean("PROTECTION_ENABLED", enabled).commit();
	}
}
