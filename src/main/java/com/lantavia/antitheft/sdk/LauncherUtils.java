/*
 * Helpers that bring a home screen to the front and test the SDK level. launchHomeScreen first
 * tries the system default home activity, but only if that activity is also among those that
 * answer the home intent. If it is not, or if starting it throws, each listed home activity is
 * tried in turn until one starts. Every start failure is swallowed.
 */
package com.lantavia.antitheft.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.bd.android.shared.SharedUtils;

import java.util.List;

final class LauncherUtils {

	public static void launchHomeScreen(Context ctx) {
		PackageManager pm = ctx.getPackageManager();

		Intent homeIntent = new Intent("android.intent.action.MAIN")
				.addCategory("android.intent.category.HOME")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ComponentName defaultHomeLauncher = null;
		ResolveInfo defaultHome =
				pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// When nothing resolves as the default, defaultHomeLauncher stays null and the direct home
		// intent is skipped.
		if (defaultHome != null && defaultHome.activityInfo != null) {
			defaultHomeLauncher =
					new ComponentName(defaultHome.activityInfo.packageName,
							defaultHome.activityInfo.name);
		}

		List<ResolveInfo> homeLaunchers =
				pm.queryIntentActivities(new Intent("android.intent.action.MAIN")
						.addCategory("android.intent.category.HOME"), PackageManager.MATCH_DEFAULT_ONLY);

		boolean isDefaultLauncherHomeApp = false;

		// The default counts only when a listed home activity has the same package and class name.
		if (defaultHomeLauncher != null) {
			for (ResolveInfo appInfo : homeLaunchers) {
				if (defaultHomeLauncher.compareTo(
						new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name)) == 0) {
					isDefaultLauncherHomeApp = true;
					break;
				}
			}
		}

		if (isDefaultLauncherHomeApp) {
			try {
				ctx.startActivity(homeIntent);
				return;
			} catch (Exception e) {
			}
		}

		// fall back to the first home launcher that can be started
		for (ResolveInfo appInfo : homeLaunchers) {
			ComponentName launcher =
					new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
			
			// Each candidate is started by its explicit component, in a new task that is reset to
			// its root if needed.
			Intent intent =
					new Intent()
							.setComponent(launcher)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			try {
				ctx.startActivity(intent);
				// Stops at the first launcher that starts; if none starts, the method returns
				// without showing anything.
				break;
			} catch (Exception e) {
			}
		}
	}
	
	public static boolean isJellyBeanOrNewer() {
		return SharedUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
