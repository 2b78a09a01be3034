/*
 * Requests a password-recovery email. The user types a username or gets one from the caller.
 * submit checks it and starts a ForgotPasswordTask against the recovery URL, and handleResult
 * turns each ForgotPasswordResult into a toast. Only EMAIL_SENT finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED, and every other outcome keeps the screen open for another try.
 * The typed username is saved across configuration changes.
 */
package com.syrito.security.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;
import com.syrito.security.R;
import com.syrito.security.ui.HelpDialog;

import java.util.Locale;

public class ForgotPasswordActivity extends LoginHelperActivity {
	/**
	 * Intent extra key under which a caller passes a username to prefill.
	 */
	private final String usernameKey = "username";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password_layout);

		EditText usernameField = (EditText) findViewById(R.id.forgot_password_username);
		// Without the username field the screen cannot work, so it closes at once.
		if (usernameField == null) {
			finish();
			return;
		}
		usernameField
				.setOnEditorActionListener(new ForgotPasswordEditorActionListener(
						this));

		Intent intent = getIntent();
		if (intent.hasExtra(usernameKey)) {
			usernameField.setText(intent.getStringExtra(usernameKey));
		}

		// Runs after the intent extra is applied, so a username saved during a configuration
		// change wins over the one the caller passed.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("bundle_username")) {
			String restoredUsername = savedInstanceState
					.getString("bundle_username");
			if (usernameField != null) {
				usernameField.setText(restoredUsername);
			}
		}

		// set listeners for click events
		findViewById(R.id.forgot_password_cancel).setOnClickListener(this);
		findViewById(R.id.forgot_password_submit).setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EditText usernameField = (EditText) findViewById(R.id.forgot_password_username);
		if (usernameField != null) {
			outState.putString("bundle_username", usernameField.getText()
					.toString());
		}
	}

	/**
	 * Checks run in order: network, missing field, empty username, email format; the first failure
	 * reports and returns. Any exception thrown in here is turned into ERROR_UNKNOWN instead of
	 * escaping the click handler.
	 */
	final void submit() {
		try {
			if(!SharedUtils.isNetworkAvailable(this)){
				handleResult(ForgotPasswordResult.ERROR_BAD_CONNECTION);
				return;
			}
			EditText usernameField = (EditText) findViewById(R.id.forgot_password_username);
			if (usernameField == null) {
				handleResult(ForgotPasswordResult.ERROR_UNKNOWN);
				return;
			}

			String username = usernameField.getText().toString();

			if (username == null || username.length() == 0) {
				handleResult(ForgotPasswordResult.USERNAME_EMPTY);
				return;
			}

			if (!SharedUtils.isValidEmail(username)) {
				handleResult(ForgotPasswordResult.ERROR_INVALID_EMAIL);
				return;
			}

			// Same locale fallback as account creation: "de_DE" is sent as is, while "_DE" or an
			// empty string becomes "EN".
			String language = Locale.getDefault().toString();
			if (language == null || language.length() == 0
					|| language.startsWith("_")) {
				language = "EN";
			}

			new ForgotPasswordTask(this, language, username)
					.execute(new String[] { ServerUrls.RECOVER_PASSWORD_URL });

			showDialog(746753);
		} catch (Exception e) {
			handleResult(ForgotPasswordResult.ERROR_UNKNOWN);
		}
	}

	/**
	 * Only EMAIL_SENT sets a result and finishes, so on every error the username stays in the
	 * field for correction. ERROR_UNKNOWN and any result not listed share the default message.
	 */
	final void handleResult(ForgotPasswordResult res) {
		dismissLoginDialog();

		if (res == null) {
			String msg = getString(R.string.forgot_password_unknown_error);
			Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			return;
		}

		String msg;
		Toast t;
		switch (res) {
		case EMAIL_SENT:
			msg = getString(R.string.forgot_password_email_sent);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			setResult(RESULT_OK);
			finish();
			break;
		case USERNAME_EMPTY:
			msg = getString(R.string.forgot_password_empty_username);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			break;
		case ERROR_INVALID_EMAIL:
			msg = getString(R.string.forgot_password_invalid_email_address);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			break;
		case ERROR_WRONG_LOGIN:
			msg = getString(R.string.forgot_password_wrong_login);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			break;
		case ERROR_BAD_CONNECTION:
			msg = getString(R.string.forgot_password_bad_connection);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			break;
		case ERROR_UNKNOWN:
		default:
			msg = getString(R.string.forgot_password_unknown_error);
			t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			break;
		}
	}

	/**
	 * For id 4357, HelpDialog.show displays the help directly. The dialog returned is still
	 * whatever the superclass builds for that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 4357:
			HelpDialog.show(this,
					getString(R.string.help_forgot_password_title),
					getString(R.string.help_forgot_password_content));
			dialog = super.onCreateDialog(id);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgot_password_submit:
			submit();
			break;
		// Hides the keyboard before finishing. Cancelling reports RESULT_CANCELED, so the caller
		// can tell it from a sent email.
		case R.id.forgot_password_cancel:
			View focusView = getCurrentFocus();
			if (focusView != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			super.onClick(v);
		}
	}
}
