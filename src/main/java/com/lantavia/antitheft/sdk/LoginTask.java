/*
 * Runs LoginSync.sendLoginRequest off the main thread, then finishes the login back on the main
 * thread. After a 200 it pushes the stored C2DM token through CloudSyncTask, or starts
 * registration when none exists. It then schedules the username sync for unconfirmed google
 * accounts and finally passes the status to the listener. A null result becomes 706, and
 * cancellation reports -112.
 */
package com.lantavia.antitheft.sdk;

import android.os.AsyncTask;

final class LoginTask extends AsyncTask {
	final LoginSync loginSync;
	
	private String userName;
	private String credential;
	private String phoneName;
	private String accountType;
	private String clientName;
	private ResultCallback listener;
	
	public LoginTask(LoginSync loginSync, String userName, String credential,
			String phoneName, String accountType, String clientName, ResultCallback listener) {
		super();
		this.loginSync = loginSync;
		this.userName = userName;
		this.credential = credential;
		this.phoneName = phoneName;
		this.accountType = accountType;
		this.clientName = clientName;
		this.listener = listener;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return LoginSync.sendLoginRequest(this.userName, this.credential,
				this.phoneName, this.accountType, this.clientName);
	}
	
	@Override
	protected final void onCancelled() {
		if (this.listener != null) {
			this.listener.onResult(-112);
		}
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		int status = 706;
		if (result != null) {
			status = (Integer)result;
		}

		SettingsManager prefs = SettingsManager.getInstance(null);

		if (status == 200) {
			String token = prefs.getC2dmToken();
			if (token.length() > 0) {
				new CloudSyncTask(this).execute(new String[]{token});
			} else {
				C2DMManager c2dmManager = new C2DMManager(prefs.getContext());
				c2dmManager.register();
			}
		}

		if ((!prefs.isUsernameOk()) && "google".equals(this.accountType)) {
			// Recording the time here makes UsernameSyncReceiver skip its fake login for the next
			// day; this runs whatever the status.
			prefs.setUsernameLastSync(System.currentTimeMillis());
			UsernameSyncReceiver.scheduleSync(prefs.getContext());
		}

		if (this.listener != null) {
			this.listener.onResult(status);
		}
	}
}
