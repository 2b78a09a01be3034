/*
 * Carries one login UI step, chosen by action with an optional payload, and performs it on
 * LoginHelperActivity when run. It can show an error message, show a cancelable progress dialog,
 * or dismiss that dialog, and each step ends with onLoginStateChanged.
 */
package com.syrito.security.login;

import android.app.ProgressDialog;

import com.syrito.security.DialogHelper;
import com.syrito.security.R;

final class LoginActionRunnable implements Runnable {

	final LoginHelperActivity activity;
	Object payload;
	LoginAction action;

	LoginActionRunnable(final LoginHelperActivity loginHelperActivity) {
		this.activity = loginHelperActivity;
		this.payload = null;
		this.action = null;
	}

	@Override
	public final void run() {
		// action must be set before run, since switching on null throws; ACTION_ENABLE_LOGIN
		// reaches default and does nothing.
		switch (this.action) {
		case ACTION_ERROR:
			// For ACTION_ERROR the payload must be the message String.
			DialogHelper.showMessage(this.activity, (String)this.payload, false, false);
			this.activity.onLoginStateChanged(true);
			break;
		case ACTION_SHOW_DIALOG:
			this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.LoginActivity_authenticating_please_wait), false);
			this.activity.progressDialog.setCancelable(true);
			this.activity.progressDialog.setCanceledOnTouchOutside(false);
			this.activity.progressDialog.setOnCancelListener(new ProgressDialogCancelListener(this));
			this.activity.onLoginStateChanged(false);
			break;
		case ACTION_DISMISS_DIALOG:
			// The lock makes the null check, dismiss and clearing one step, so a dialog is
			// dismissed at most once.
			synchronized (this.activity.lock) {
				if (this.activity.progressDialog != null) {
					this.activity.progressDialog.dismiss();
					this.activity.progressDialog = null;
				}
			}
			this.activity.onLoginStateChanged(true);
			break;
		default:
			break;
		}
	}
}
