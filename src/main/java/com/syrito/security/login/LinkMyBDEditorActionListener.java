/*
 * Starts a login when the keyboard's Go action fires. onLoginStateChanged(false) is called first
 * and is called with true again only if loginFromFields returns a negative value.
 */
package com.syrito.security.login;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LinkMyBDEditorActionListener implements TextView.OnEditorActionListener {

	final LinkMyBDExistingActivity activity;

	LinkMyBDEditorActionListener(final LinkMyBDExistingActivity existingActivity) {
		this.activity = existingActivity;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_GO) {
			this.activity.warningView.setVisibility(View.INVISIBLE);
			this.activity.onLoginStateChanged(false);
			if (this.activity.loginFromFields(this.activity.usernameField, this.activity.passwordField) < 0) {
				this.activity.onLoginStateChanged(true);
			}
		}

		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
