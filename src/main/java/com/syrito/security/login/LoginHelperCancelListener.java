/*
 * Holds a LoginHelperActivity and takes no action when a dialog is cancelled, because onCancel has
 * an empty body.
 */
package com.syrito.security.login;

import android.content.DialogInterface;

final class LoginHelperCancelListener implements DialogInterface.OnCancelListener {

	final LoginHelperActivity activity;

	LoginHelperCancelListener(final LoginHelperActivity loginHelperActivity) {
		this.activity = loginHelperActivity;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
	}
}
