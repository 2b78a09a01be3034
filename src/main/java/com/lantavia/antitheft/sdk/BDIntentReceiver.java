/*
 * Sorts incoming broadcasts by action into three paths, each checking SettingsManager or
 * AppLockManager state before starting a service. Broadcasts with no context, intent or action are
 * dropped. Any other action is forwarded only while apps are locked, and is otherwise ignored.
 */
package com.lantavia.antitheft.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.lantavia.antitheft.sdk.applock.AppLockManager;
import com.lantavia.antitheft.sdk.applock.PollingService;

/**
 * Boot: listens for the phone's service state and starts the watchers. Back in service: a SIM
 * other than the stored one sends SIM_CHANGED to BDIntentService. Screen, user and time changes
 * go to PollingService while apps are locked.
 */
public class BDIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		SettingsManager settings = SettingsManager.getInstance(context);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (tm != null) {
				// PhoneListenerStarter is posted to the main looper rather than run inside
				// onReceive.
				new Handler(context.getMainLooper()).post(new PhoneListenerStarter(this, tm));
			}
			context.startService(new Intent(context, UninstallWatcher.class));
			// PollingService is restarted only when at least one app is locked.
			if (AppLockManager.getInstance(context).hasLockedApps()) {
				context.startService(new Intent(context, PollingService.class).setAction("restart"));
			}
		} else if ("com.lantavia.intent.action.SERVICE_STATE_CHANGED".equals(action)) {
			// Nothing is sent while either serial is unknown: a missing TelephonyManager, an
			// unreadable SIM or no stored serial all skip the comparison.
			String serial = tm != null ? tm.getSimSerialNumber() : null;
			String stored = settings.getSimSerial();
			if (serial != null && stored != null && !serial.equals(stored)) {
				Intent simIntent = new Intent(context, BDIntentService.class);
				simIntent.setAction("com.lantavia.antitheft.sdk.action.SIM_CHANGED");
				context.startService(simIntent);
			}
		} else if (AppLockManager.getInstance(context).hasLockedApps()) {
			// screen on/off, user foreground/background, time changed
			context.startService(new Intent(context, PollingService.class).setAction(action));
		}
	}
}
