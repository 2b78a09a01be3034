/*
 * Runs once per process, before any screen or receiver. It stores the application context in
 * appContext for code that has no Context of its own, then creates the shared and SDK singletons
 * in dependency order. It re-activates the stored licence key and registers one receiver for
 * screen, unlock and clock events. Later code reaches these singletons through getInstance calls
 * without a Context, so they must exist before that code runs.
 */
package com.syrito.security;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.lantavia.antitheft.sdk.BDIntentReceiver;
import com.lantavia.antitheft.sdk.applock.AppLockManager;
import com.lantavia.antitheft.sdk.applock.PollingService;
import com.lantavia.websecurity.WebSecurityManager;

/**
 * The app's Application: creates the SDKs' singletons in the order they need each other and
 * starts what must run.
 */
public class BDApplication extends Application
{
	public static Context appContext = null;
	public static LicenseManager licenseManager = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, because static helpers such as AlarmReceiver.cancelAlarm and CluefulNotifier
		// read it.
		appContext = getApplicationContext();
		// the device id; this also creates the shared SDK's SettingsStore, which ReportLogger reads
		SharedUtils.getDeviceId2(this);
		ReportLogger.getInstance(this);
		AppPreferences.getInstance(this);
		LicenseActivator2 activator2 = LicenseActivator2.getInstance(this);
		AntiTheftManager antiTheft = AntiTheftManager.initialize(this, activator2);
		licenseManager = LicenseManager.getInstance(this);
		// Re-activates the saved key quietly: no listener, and false where the registration screen
		// passes true.
		licenseManager.activateLicense(AppPreferences.getInstance().getLicenseKey(), null, false);
		// From here on, the anti-theft manager is added as a listener of the licence activator.
		LicenseActivator.getInstance().addListener(antiTheft);
		WebSecurityManager.initialize(this);
		AppManager.getInstance(this);

		if (AppLockManager.getInstance(this).hasLockedApps())
		{
			// The polling service is restarted only when at least one app is locked.
			startService(new Intent(this, PollingService.class).setAction("restart"));
		}
		// these actions reach only receivers registered at run time
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(new BDIntentReceiver(), filter);
	}
}
