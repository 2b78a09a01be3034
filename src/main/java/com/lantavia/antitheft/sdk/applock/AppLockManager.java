/*
 * Process-wide store of which packages are locked and of the sorted list of launcher apps offered
 * for locking. Locked package names persist as keys in a private preferences file and are mirrored
 * in an in-memory list. The first getInstance starts an AppLoadTask that fills the app list. Reads
 * and writes of the locked set and the app list go through the shared lock object, which
 * AppLoadTask also takes. Locking a package starts PollingService with the restart action so
 * foreground polling runs.
 */
package com.lantavia.antitheft.sdk.applock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AppLockManager {

	private static AppLockManager instance = null;

	private Context context = null;

	private SharedPreferences lockPrefs = null;

	/**
	 * Null entries are skipped when notifying.
	 */
	List listeners = new ArrayList();

	/**
	 * Mirror of the keys in locked.xml, loaded once in the constructor.
	 */
	private List lockedPackages = null;

	PackageManager packageManager = null;

	/**
	 * Launcher apps kept in case-insensitive label order by insertSorted; guarded by lock.
	 */
	List apps;

	Object lock = new Object();

	private AppLockManager(final Context context) {
		this.context = context.getApplicationContext();
		this.lockPrefs = this.context.getSharedPreferences("locked.xml", Context.MODE_PRIVATE);
		this.packageManager = this.context.getPackageManager();
		this.lockedPackages = new LinkedList(lockPrefs.getAll().keySet());

		if (this.apps == null) {
			this.apps = new ArrayList();
			new AppLoadTask(this).execute();
		}

	}

	public static AppLockManager getInstance(final Context context) {
		if (instance == null) {
			instance = new AppLockManager(context);
		}
		return instance;
	}

	public final void addListener(final AppListListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(final AppListListener listener) {
		listeners.remove(listener);
	}

	public final boolean isLocked(final String packageName) {
		synchronized (lock) {
			return lockedPackages.contains(packageName);
		}
	}

	/**
	 * Linear insert before the first entry whose label sorts after the new one, so equal labels
	 * keep arrival order; e.g. inserting "Mail" into [Camera, Maps] lands at index 1. A null
	 * entry, or one whose package is already listed, is ignored.
	 */
	protected static void insertSorted(AppInfo info, List apps) {

		if (info != null && !apps.contains(info)) {
			for (int i = 0; i < apps.size(); i++) {
				AppInfo listed = (AppInfo) apps.get(i);

				if (info.compareByLabel(listed) < 0) {
					apps.add(i, info);
					return;
				}
			}

			apps.add(apps.size(), info);
		}
	}

	public final void setLocked(final String packageName, final boolean locked) {
		if (locked) {
			// The preference is written before the in-memory list, and commit blocks until it is
			// saved.
			lockPrefs.edit().putBoolean(packageName, true).commit();
			synchronized (lock) {
				if (!lockedPackages.contains(packageName)) {
					lockedPackages.add(packageName);
				}
			}
			context.startService(new Intent(context, PollingService.class).setAction("restart"));
		} else {
			lockPrefs.edit().remove(packageName).commit();
			synchronized (lock) {
				lockedPackages.remove(packageName);
			}
		}

		// Updates the first list entry for this package so the list shows the new state without a
		// reload.
		synchronized (lock) {
			for (AppInfo app : (List<AppInfo>) apps) {
				if (app.packageName.equals(packageName)) {
					app.locked = locked;
					break;
				}
			}
		}
	}

	public final boolean hasLockedApps() {
		synchronized (lock) {
			return lockedPackages.size() > 0;
		}
	}

	/**
	 * Adds the launcher activities of one package; insertSorted skips them if the package is
	 * already listed.
	 */
	public final void loadAppsForPackage(final String packageName) {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setPackage(packageName);
		final List<ResolveInfo> result = packageManager.queryIntentActivities(main, 0);
		for (ResolveInfo info : result) {
			ApplicationInfo application = info.activityInfo.applicationInfo;

			AppInfo appinfo = new AppInfo();
			appinfo.packageName = application.packageName;
			ComponentName component = ComponentName.unflattenFromString(info.activityInfo.name);
			if (component == null) {
				component = new ComponentName(application.packageName, info.activityInfo.name);
			}

			appinfo.component = component.flattenToString();
			appinfo.locked = isLocked(application.packageName);
			appinfo.label = info.activityInfo.loadLabel(packageManager).toString();

			synchronized (lock) {
				insertSorted(appinfo, this.apps);
			}
		}

		for (AppListListener listener : (List<AppListListener>) this.listeners) {
			if (listener != null) {
				listener.onListChanged();
			}
		}

	}

	/**
	 * Unlocks the package, removes every list entry for it, then notifies listeners.
	 */
	public final void unlockApp(final String packageName) {
		setLocked(packageName, false);

		synchronized (lock) {
			ListIterator iterator = apps.listIterator();

			while (iterator.hasNext()) {
				AppInfo app = (AppInfo) iterator.next();
				if (app.packageName.equals(packageName)) {
					iterator.remove();
				}
			}
		}

		for (AppListListener listener : (List<AppListListener>) this.listeners) {
			if (listener != null) {
				listener.onListChanged();
			}
		}
	}

	public final int getAppCount() {
		synchronized (lock) {
			return apps.size();
		}
	}

	public final AppInfo getApp(final int index) {
		synchronized (lock) {
			return (AppInfo) apps.get(index);
		}
	}

}
