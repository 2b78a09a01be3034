/*
 * Timer tick that reads the top running task and compares its package, top activity and base
 * activity with the monitor's previous values. Listeners are notified for each value that differs,
 * then the new values are stored.
 */
package com.lantavia.antitheft.sdk.applock;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.List;
import java.util.TimerTask;

final class ForegroundCheckTask extends TimerTask {

	final ForegroundMonitor monitor;

	ForegroundCheckTask(final ForegroundMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void run() {
		List<ActivityManager.RunningTaskInfo> tasks = this.monitor.activityManager
				.getRunningTasks(1);

		// A null or empty result leaves the last values unchanged, so the next tick compares
		// against them.
		if (tasks != null && tasks.size() != 0) {
			ActivityManager.RunningTaskInfo topTask = tasks.get(0);

			String topPackage = topTask.topActivity.getPackageName();
			ComponentName topActivity = topTask.topActivity;
			ComponentName baseActivity = topTask.baseActivity;

			// Only a package change fires onComponentChanged; moving between activities of one app
			// does not. On the first tick lastPackage is empty, so any package fires it.
			if (!this.monitor.lastPackage.equals(topPackage)) {
				synchronized (this.monitor.listeners) {
					for (AppSwitchListener listener : (List<AppSwitchListener>) this.monitor.listeners) {
						if (listener != null) {
							listener.onComponentChanged(topActivity);
						}
					}
				}
			}

			// lastTopActivity starts null, so the first tick reports both activities.
			if (!topActivity.equals(this.monitor.lastTopActivity)) {
				synchronized (this.monitor.listeners) {
					String activity = topActivity.flattenToString();
					for (AppSwitchListener listener : (List<AppSwitchListener>) this.monitor.listeners) {
						if (listener != null) {
							listener.onTopActivityChanged(activity);
						}
					}
				}
			}

			if (!baseActivity.equals(this.monitor.lastBaseActivity)) {
				synchronized (this.monitor.listeners) {
					String activity = baseActivity.flattenToString();
					for (AppSwitchListener listener : (List<AppSwitchListener>) this.monitor.listeners) {
						if (listener != null) {
							listener.onBaseActivityChanged(activity);
						}
					}
				}
			}

			this.monitor.lastPackage = topPackage;
			this.monitor.lastTopActivity = topActivity;
			this.monitor.lastBaseActivity = baseActivity;
		}
	}

}
