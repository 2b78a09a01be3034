package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrito.security.BDApplication;

/**
 * The scanner's switches, kept in the app's preferences.
 */
public final class ScannerSettings
{
	private static ScannerSettings instance = null;
	private final SharedPreferences prefs;

	private ScannerSettings(Context context)
	{
		prefs = context.getSharedPreferences("SCANNER_SETTINGS", 0);
	}

	public static synchronized ScannerSettings getInstance()
	{
		if (instance == null)
		{
			instance = new ScannerSettings(BDApplication.appContext);
		}
		return instance;
	}

	public final void setScanOnInstallEnabled(boolean enabled)
	{
		prefs.edit().putBoolean("scan_on_install", enabled).commit();
	}

	public final void setScanStorageEnabled(boolean enabled)
	{
		prefs.edit().putBoolean("scan_storage", enabled).commit();
	}

	public final void setCloudScanEnabled(boolean enabled)
	{
		prefs.edit().putBoolean("cloud_scan", enabled).commit();
	}
}
