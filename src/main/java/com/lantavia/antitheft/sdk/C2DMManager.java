package com.lantavia.antitheft.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.ReportLogger;

/**
 * Registers and unregisters this app for C2DM push messages through the Google service intents.
 */
public final class C2DMManager {
	private Context context = null;

	public C2DMManager(Context context) {
		this.context = context;
	}

	public final boolean register() {
		boolean flag = false;
		if (context != null) {
			try {
				Intent localIntent = new Intent(
						"com.google.android.c2dm.intent.REGISTER");

				// The PendingIntent lets the C2DM service identify the calling app.
				localIntent.putExtra(
						"app",
						PendingIntent.getBroadcast(context, 0, new Intent(), 0));

				localIntent.putExtra("sender", "push-sender@sender.example");
				context.startService(localIntent);
				// True only means the service start did not throw. Registration itself completes
				// later.
				flag = true;
			} catch (Exception e) {

				ReportLogger.logError("ATSDK - C2DMManager - RegisterFor_C2DM: "
						+ e.toString());
			}

		}
		return flag;
	}

	public final boolean unregister() {
		boolean flag = false;
		if (context != null) {
			try {
				Intent localIntent = new Intent(
						"com.google.android.c2dm.intent.UNREGISTER");

				localIntent.putExtra(
						"app",
						PendingIntent.getBroadcast(context, 0, new Intent(), 0));

				context.startService(localIntent);
				flag = true;
			} catch (Exception e) {

				ReportLogger
						.logError("ATSDK - C2DMManager - UnregisterFrom_C2DM: "
								+ e.toString());
			}

		}
		return flag;
	}
}
