package com.lantavia.scanner;

<<<<<<< HEAD
import android.content.Context;
=======
>>>>>>> app-start
import android.content.SharedPreferences;

import com.syrito.security.BDApplication;

/**
<<<<<<< HEAD
 * The scanner's switches, kept in the app's preferences.
=======
 * The scanner's switches, kept in their own preferences file of the application context.
>>>>>>> app-start
 */
public final class ScannerSettings
{
	private static ScannerSettings instance = null;
<<<<<<< HEAD
	private final SharedPreferences prefs;

	private ScannerSettings(Context context)
	{
		prefs = context.getSharedPreferences("SCANNER_SETTINGS", 0);
=======
	private SharedPreferences prefs = null;

	private ScannerSettings()
	{
		this.prefs = BDApplication.appContext.getSharedPreferences("SCANNER_SETTINGS", 0);
>>>>>>> app-start
	}

	public static synchronized ScannerSettings getInstance()
	{
		if (instance == null)
		{
<<<<<<< HEAD
			instance = new ScannerSettings(BDApplication.appContext);
=======
			instance = new ScannerSettings();
>>>>>>> app-start
		}
		return instance;
	}

<<<<<<< HEAD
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
=======
	public final void setScanOnInstallEnabled(boolean value)
	{
		this.prefs.edit().putBoolean("SCAN_ON_INSTALL", value).commit();
	}

	public final void setScanStorageEnabled(boolean value)
	{
		this.prefs.edit().putBoolean("SCAN_STORAGE", value).commit();
	}

	public final void setCloudScanEnabled(boolean value)
	{
		this.prefs.edit().putBoolean("CLOUD_SCAN", value).commit();
>>>>>>> app-start
	}
}
