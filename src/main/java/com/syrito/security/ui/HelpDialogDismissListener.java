/*
 * Clears HelpDialog.dialog whenever the help popup is dismissed, so the next show builds a fresh
 * one.
 */
package com.syrito.security.ui;

import android.content.DialogInterface;

final class HelpDialogDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		if (HelpDialog.dialog != null) {
			HelpDialog.dialog.dismiss();
			HelpDialog.dialog = null;
		}
	}
}
