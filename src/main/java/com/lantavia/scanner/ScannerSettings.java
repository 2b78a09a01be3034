/*
 * Lazily creates one instance on first use and opens its file through BDApplication.appContext,
 * which must be set before the first getInstance call.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrito.security.BDApplication;

/**
 * The scanner's switches, kept in their own preferences file of the application context.
 */
public final class ScannerSettings
{
	private static ScannerSettings instance = null;
	private SharedPreferences prefs = null;

	private ScannerSettings()
	{
		this.prefs = BDApplication.appContext.getSharedPreferences("SCANNER_SETTINGS", Context.MODE_PRIVATE);
	}

	public static synchronized ScannerSettings getInstance()
	{
		if (instance == null)
		{
			instance = new ScannerSettings();
		}
		return instance;
	}

	public final void setScanOnInstallEnabled(boolean value)
	{
		// Each setter commits synchronously, so the value is written before the setter returns.
		this.prefs.edit().putBoolean("SCAN_ON_INSTALL", value).commit();
	}

	public final void setScanStorageEnabled(boolean value)
	{
		this.prefs.edit().putBoolean("SCAN_STORAGE", value).commit();
	}

	public final void setCloudScanEnabled(boolean value)
	{
		this.prefs.edit().putBoolean("CLOUD_SCAN", value).commit();
	}
}
