/*
 * The OK button closes the shared help popup and clears the field for the next show.
 */
package com.syrito.security.ui;

import android.view.View;

final class HelpDialogOkListener implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (HelpDialog.dialog != null) {
			HelpDialog.dialog.dismiss();
			HelpDialog.dialog = null;
		}
	}
}
