/*
 * Loads every launcher activity into the manager's sorted app list. doInBackground queries the
 * package manager off the main thread and publishes one AppInfo per activity. onProgressUpdate
 * runs on the main thread, inserts each entry under the manager's lock and notifies list
 * listeners. The whole run is bracketed by onLoadStarted and onLoadFinished.
 */
package com.lantavia.antitheft.sdk.applock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.List;

final class AppLoadTask extends AsyncTask {

	final AppLockManager manager;

	AppLoadTask(final AppLockManager manager) {
		this.manager = manager;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {

		this.manager.packageManager.getInstalledApplications(0);
		this.manager.packageManager.getInstalledPackages(0);

		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> result = this.manager.packageManager.queryIntentActivities(main, 0);
		for (ResolveInfo info : result) {
			ApplicationInfo application = info.activityInfo.applicationInfo;

			AppInfo appinfo = new AppInfo();
			appinfo.packageName = application.packageName;
			// unflattenFromString returns null when the name has no slash, as with a plain class
			// name, so the component is then built from the package and that name.
			ComponentName component = ComponentName.unflattenFromString(info.activityInfo.name);
			if (component == null) {
				component = new ComponentName(application.packageName, info.activityInfo.name);
			}

			appinfo.component = component.flattenToString();
			// Locked state is read from the manager's stored set at load time; later changes go
			// through setLocked.
			appinfo.locked = this.manager.isLocked(application.packageName);
			appinfo.label = info.activityInfo.loadLabel(this.manager.packageManager).toString();
			publishProgress(appinfo);

		}
		return null;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		for (AppListListener listener : (List<AppListListener>) this.manager.listeners) {
			if (listener != null) {
				listener.onLoadFinished();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		for (AppListListener listener : (List<AppListListener>) this.manager.listeners) {
			if (listener != null) {
				listener.onLoadStarted();
			}
		}
	}

	@Override
	protected final void onProgressUpdate(final Object[] values) {
		super.onProgressUpdate(values);

		synchronized (this.manager.lock) {
			AppLockManager.insertSorted((AppInfo) values[0], this.manager.apps);
		}

		for (AppListListener listener : (List<AppListListener>) this.manager.listeners) {
			if (listener != null) {
				listener.onListChanged();
			}
		}
	}

}
