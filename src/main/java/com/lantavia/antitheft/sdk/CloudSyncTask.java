/*
 * Pushes a C2DM token to the cloud off the main thread; LoginTask starts it after a successful
 * login, with the stored token as its only parameter.
 */
package com.lantavia.antitheft.sdk;

import android.os.AsyncTask;

final class CloudSyncTask extends AsyncTask {
	final LoginTask loginTask;
	
	CloudSyncTask(LoginTask loginTask) {
		super();
		this.loginTask = loginTask;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		CloudMessageManager.sendC2dmUpdate(((String[])params)[0]);
		return null;
	}
}
