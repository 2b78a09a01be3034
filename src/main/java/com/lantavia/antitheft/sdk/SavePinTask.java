package com.lantavia.antitheft.sdk;

import android.os.AsyncTask;

import com.bd.android.shared.ReportLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the unlock PIN to the cloud asynchronously; when the request fails, a retry is scheduled.
 * 
 */
final class SavePinTask extends AsyncTask<String, Void, Integer> {
	final AntiTheftManager owner;
	// last request sent, kept for a retry
	String pinRequest = null;
	
	SavePinTask(AntiTheftManager owner) {
		this.owner = owner;
	}

	@Override
	protected Integer doInBackground(String... pins) {
		return savePassword(pins);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// A retry is queued only if the request JSON was built; missing credentials or a JSON
		// failure queue nothing.
		if (result != 200 && pinRequest != null) {
			// enqueue retry
			CloudMessageManager.scheduleRetry(owner.context, "com.lantavia.antitheft.intent.action.PIN_UPDATE", pinRequest);
		}
		super.onPostExecute(result);
	}

	/**
	 * Sends to cloud the unlock pin code
	 */
	private Integer savePassword(String... passArgs) {
		try {
			// Only the first argument is used as the PIN.
			String pin = passArgs[0];
			JSONObject JSONCall = new JSONObject();
			JSONObject credentials = owner.settingsStore.getUserCredentials();
			if (credentials == null) {
				return 706;
			}
			JSONCall.put("USER_CREDENTIALS", credentials);
			JSONCall.put("action", "MOBILE_XTRA");
			JSONCall.put("k", pin);

			// keep the request for a retry
			pinRequest = JSONCall.toString();
			return CloudMessageManager.postToServer(pinRequest);
		} catch (JSONException e) {
			ReportLogger.logError("ATSDK - AntitheftManager - saveSMSPassword: " + e.toString());
		}
		return 706;
	}
}
