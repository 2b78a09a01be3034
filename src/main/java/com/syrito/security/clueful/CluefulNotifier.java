/*
 * Takes a finished privacy result and checks the user's setting. When notifications are on, it
 * builds an intent to the system's application details screen for the result's package and posts
 * it through AntimalwareNotifier, with the app's display name in the text.
 */
package com.syrito.security.clueful;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lantavia.clueful.sdk.CluefulResult;
import com.syrito.security.AppPreferences;
import com.syrito.security.BDApplication;
import com.syrito.security.R;
import com.syrito.security.antimalware.AntimalwareNotifier;

/**
 * Tells the user an application's privacy check is done, when clueful notifications are on; the
 * notification opens the application's details with its permissions.
 */
public final class CluefulNotifier
{
	public static void notifyResult(CluefulResult result)
	{
		// Uses BDApplication.appContext, so BDApplication.onCreate must have run first.
		Context context = BDApplication.appContext;
		if (AppPreferences.getInstance(context).isCluefulNotifications())
		{
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + result.packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 is shared, but intents whose package: data differ count as different,
			// so each package gets its own PendingIntent.
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			AntimalwareNotifier.post(context, "clueful", result.packageName,
				context.getString(R.string.clueful_result, AntimalwareNotifier.appName(context, result.packageName)), pending);
		}
	}
}
