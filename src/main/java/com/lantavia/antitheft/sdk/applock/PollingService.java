/*
 * Background service that runs the foreground monitor and raises the lock screen when a locked
 * package comes forward. onStartCommand maps broadcast actions to monitor control: user switches
 * start or stop polling and persist the active flag, screen on re-checks the last component before
 * polling resumes, and screen off and time changes reset LockScreen's last check. The monitor is
 * static and shared across service instances. onDestroy stops it and restarts the service while
 * any package is locked.
 */
package com.lantavia.antitheft.sdk.applock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.lantavia.antitheft.sdk.LockScreen;

public class PollingService extends Service implements AppSwitchListener {

	/**
	 * Created lazily in onCreate or onStartCommand and cleared in onDestroy.
	 */
	public static ForegroundMonitor monitor = null;
	/**
	 * Whether this device user is in the foreground; it is persisted in userstate.xml so a
	 * recreated service keeps it. Screen events are ignored while it is false.
	 */
	private boolean userActive = true;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences("userstate.xml", MODE_PRIVATE);
		userActive = prefs.getBoolean("state", true);
		if (monitor == null) {
			monitor = new ForegroundMonitor(getApplicationContext(), this);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (monitor == null) {
			monitor = new ForegroundMonitor(getApplicationContext(), this);
		}

		SharedPreferences prefs;
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			// A null intent comes from a sticky restart by the system, so it is treated as a
			// restart.
			action = "restart";
		}

		if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
			userActive = true;
			prefs = getSharedPreferences("userstate.xml", MODE_PRIVATE);
			prefs.edit().putBoolean("state", userActive).commit();
			monitor.restart();
		} else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
			userActive = false;
			prefs = getSharedPreferences("userstate.xml", MODE_PRIVATE);
			prefs.edit().putBoolean("state", userActive).commit();
			monitor.stop();
		} else if (Intent.ACTION_SCREEN_ON.equals(action) && userActive) {

			ComponentName comp = monitor.getLastComponent();
			if (comp != null) {
				if (AppLockManager.getInstance(this).isLocked(comp.getPackageName())) {
					// Posted at the front of the main queue so the lock runs before other pending
					// work.
					new Handler(getMainLooper()).postAtFrontOfQueue(new ScreenOnLockTask(this, comp));
				}
			}

			monitor.restart();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action) && userActive) {
			LockScreen.resetLastCheck();
			monitor.stop();
		} else if ("restart".equals(action)) {
			monitor.restart();
		} else if (Intent.ACTION_TIME_CHANGED.equals(action) || "android.intent.action.ACTION_TIME_CHANGED".equals(action)) {

			monitor.restart();
			LockScreen.resetLastCheck();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		SharedPreferences prefs = getSharedPreferences("userstate.xml", MODE_PRIVATE);

		prefs.edit().putBoolean("state", userActive).commit();

		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}

		if (AppLockManager.getInstance(this).hasLockedApps()) {
			Intent intent = new Intent(getApplicationContext(), PollingService.class);
			intent.setAction("restart");
			startService(intent);
		}
		super.onDestroy();
	}

	@Override
	public final void onBaseActivityChanged(final String currentComponent) {
	}

	@Override
	public final void onTopActivityChanged(final String currentComponent) {
	}

	@Override
	public final void onComponentChanged(final ComponentName currentComponent) {
		// Runs on the Timer thread, so the lock task is posted to the main looper.
		if (AppLockManager.getInstance(this).isLocked(currentComponent.getPackageName())) {
			Handler handler = new Handler(getMainLooper());
			handler.postAtFrontOfQueue(new AppChangeLockTask(this, currentComponent));
		}
	}

}
