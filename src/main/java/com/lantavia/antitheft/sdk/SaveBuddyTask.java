/*
 * Posts a buddy number to the cloud off the main thread. The request is a MOBILE_XTRA action that
 * carries the user credentials and the number under key b, and the result is the server status or
 * 706.
 */
package com.lantavia.antitheft.sdk;

import android.os.AsyncTask;

import com.bd.android.shared.ReportLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a buddy number to the cloud asynchronously.
 * 
 */
final class SaveBuddyTask extends AsyncTask<String, Void, Integer> {
	final AntiTheftManager owner;

	SaveBuddyTask(AntiTheftManager owner) {
		this.owner = owner;
	}

	@Override
	protected Integer doInBackground(String... buddies) {
		return saveBuddyNumber(buddies);
	}

	/**
	 * Sends the buddy number to cloud.
	 * 
	 * @param buddyArgs
	 *            the buddy number
	 */
	private Integer saveBuddyNumber(String... buddyArgs) {
		try {
			// Only the first argument is used.
			String buddyNumber = buddyArgs[0];
			JSONObject JSONCall = new JSONObject();
			JSONObject credentials = owner.settingsStore.getUserCredentials();
			if (credentials == null) {
				// Without stored credentials no request is sent, and 706 is returned, the same
				// code as a JSON build failure.
				return 706;
			}
			JSONCall.put("USER_CREDENTIALS", credentials);
			JSONCall.put("action", "MOBILE_XTRA");
			JSONCall.put("b", buddyNumber);
			return CloudMessageManager.sendJson(JSONCall);
		} catch (JSONException e) {
			ReportLogger.logError("ATSDK - Antitheft Manager - saveBuddyNumber: " + e.toString());
		}
		return 706;
	}
}
