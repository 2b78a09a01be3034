/*
 * startCheck fills the package-private fields first, then hands this object to UpdateCheckTask, so
 * the task sees the context, the preferences and the installed version code.
 */
package com.syrito.security;

import android.content.Context;

import com.bd.android.shared.ReportLogger;

/**
 * Asks the update server whether a newer version exists; UpdateCheckTask does the request.
 */
public final class UpdateChecker
{
	Context context = null;
	AppPreferences preferences = null;
	int versionCode = 0;

	public final void startCheck(Context context)
	{
		this.context = context;
		this.preferences = AppPreferences.getInstance(context);
		try
		{
			this.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			// On failure versionCode keeps its previous value (0 on a new object) and the check
			// still runs.
			ReportLogger.logError("CheckUpdate: " + e.toString());
		}
		new UpdateCheckTask(this).execute(new Object[0]);
	}
}
