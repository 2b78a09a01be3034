/*
 * Polls the foreground task through a Timer and keeps the last seen package and activities for
 * ForegroundCheckTask to compare. run creates a fresh Timer that checks immediately and then every
 * 200 ms; stop cancels it, and restart stops it and then runs again.
 */
package com.lantavia.antitheft.sdk.applock;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class ForegroundMonitor implements Runnable {

	/**
	 * Also used as the lock when adding, removing or notifying listeners.
	 */
	List listeners;

	/**
	 * Starts empty, so the first poll counts as a package change.
	 */
	String lastPackage = "";
	ComponentName lastTopActivity = null;
	ComponentName lastBaseActivity = null;

	ActivityManager activityManager;

	private Timer timer;

	private Context context;

	public ForegroundMonitor(final Context context, final AppSwitchListener listener) {
		this.context = context;

		if (this.listeners == null) {
			this.listeners = new ArrayList();
		}

		addListener(listener);

		this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

	}

	public final void addListener(final AppSwitchListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public final void removeListener(final AppSwitchListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public final void restart() {
		stop();
		new Thread(this).run();
	}

	public final void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Returns the base activity of the last polled task, or null before any poll.
	 */
	public final ComponentName getLastComponent() {
		return this.lastBaseActivity;
	}

	@Override
	public final void run() {
		timer = new Timer();
		timer.schedule(new ForegroundCheckTask(this), 0, 200);
	}

}
