/*
 * On cancel, dismisses the shared help dialog and clears the field so HelpDialog.show can build a
 * new one.
 */
package com.syrito.security.ui;

import android.content.DialogInterface;

final class HelpDialogCancelListener implements DialogInterface.OnCancelListener {

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		if (HelpDialog.dialog != null) {
			HelpDialog.dialog.dismiss();
			HelpDialog.dialog = null;
		}
	}
}
