/*
 * Registers or unregisters the app with Google's C2DM push service by starting the platform's
 * REGISTER or UNREGISTER service intent. The app is identified by a broadcast PendingIntent. Each
 * method returns true only when the intent was handed to startService. A null context gives false,
 * and so does any exception, which is logged through ReportLogger.
 */
package com.lantavia.antitheft.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.ReportLogger;

public final class C2DMManager {
	private Context context = null;

	public C2DMManager(Context context) {
		this.context = context;
	}

	public final boolean register() {
		boolean started = false;
		if (context != null) {
			try {
				Intent registerIntent = new Intent(
						"com.google.android.c2dm.intent.REGISTER");

				registerIntent.putExtra(
						"app",
						PendingIntent.getBroadcast(context, 0, new Intent(), 0));

				// Only registration names a sender account; unregistration carries just the app
				// identity.
				registerIntent.putExtra("sender", "push-sender@sender.example");
				context.startService(registerIntent);
				started = true;
			} catch (Exception e) {

				ReportLogger.logError("ATSDK - C2DMManager - RegisterFor_C2DM: "
						+ e.toString());
			}

		}
		return started;
	}

	public final boolean unregister() {
		boolean started = false;
		if (context != null) {
			try {
				Intent unregisterIntent = new Intent(
						"com.google.android.c2dm.intent.UNREGISTER");

				unregisterIntent.putExtra(
						"app",
						PendingIntent.getBroadcast(context, 0, new Intent(), 0));

				context.startService(unregisterIntent);
				started = true;
			} catch (Exception e) {

				ReportLogger
						.logError("ATSDK - C2DMManager - UnregisterFrom_C2DM: "
								+ e.toString());
			}

		}
		return started;
	}
}
