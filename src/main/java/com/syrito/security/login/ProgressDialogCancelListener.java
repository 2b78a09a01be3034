/*
 * Reacts to the user cancelling the login progress dialog by marking the activity cancelled and
 * stopping any running login task.
 */
package com.syrito.security.login;

import android.content.DialogInterface;

final class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {

	final LoginActionRunnable owner;

	ProgressDialogCancelListener(final LoginActionRunnable loginActionRunnable) {
		this.owner = loginActionRunnable;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.owner.activity.cancelled = true;
		if (this.owner.activity.loginTask != null) {
			this.owner.activity.loginTask.cancel(true);
			// Cleared so a later cancel does not act on the same task again.
			this.owner.activity.loginTask = null;
		}
	}
}
