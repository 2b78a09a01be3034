/*
 * Collects an email, password and confirmation, checks them on the device in a fixed order, then
 * runs a CreateAccountTask against the account URL while a dialog is shown. Every outcome, local
 * or from the task, goes through handleResult. handleResult maps each CreateAccountResult to a
 * message. For a new or already existing account, it logs in instead, using the stored username
 * and password hash. Only the username is saved across a configuration change, so the password
 * fields come back empty. Cancelling the dialog cancels the running task.
 */
package com.syrito.security.login;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;
import com.syrito.security.DialogHelper;
import com.syrito.security.R;

import java.net.URLEncoder;
import java.util.Locale;

public class CreateAccountActivity extends LoginHelperActivity implements
		DialogInterface.OnCancelListener {
	
	/**
	 * Computed once when the class loads and held in URL-encoded form.
	 */
	public static final String redirectUrl = URLEncoder.encode("http://bmsredirect");
	String username = null;
	String passwordMd5 = null;
	/**
	 * The one outstanding request; register cancels it before starting another, so repeated taps
	 * do not leave several requests reporting.
	 */
	CreateAccountTask registerTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_account);
		
		// Restores the username saved by onSaveInstanceState; nothing restores the passwords.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("bundle_username")) {
			String restoredUsername = savedInstanceState
					.getString("bundle_username");
			EditText usernameField = (EditText) findViewById(R.id.create_username);
			if (usernameField != null) {
				usernameField.setText(restoredUsername);
			}
		}
		((Button) findViewById(R.id.create_register)).setOnClickListener(this);
		
		EditText confirmField = (EditText) findViewById(R.id.create_confirm);
		confirmField.setOnEditorActionListener(new CreateAccountEditorActionListener(this));
		
		EditText passwordField = (EditText) findViewById(R.id.create_password);
		if (passwordField != null) {
			// Resets the typeface and masks the typed text; the confirmation field below is set up
			// the same way.
			passwordField.setTypeface(Typeface.DEFAULT);
			passwordField.setTransformationMethod(new PasswordTransformationMethod());
		}
		EditText confirmPasswordField = (EditText) findViewById(R.id.create_confirm);
		if (confirmPasswordField != null) {
			confirmPasswordField.setTypeface(Typeface.DEFAULT);
			confirmPasswordField
					.setTransformationMethod(new PasswordTransformationMethod());
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EditText usernameField = (EditText) findViewById(R.id.create_username);
		if (usernameField != null) {
			outState.putString("bundle_username", usernameField.getText()
					.toString());
		}
	}

	/**
	 * Checks run in this order and stop at the first failure: network, empty username, email
	 * format, password length, then match. For example, a valid email with password "abc12" (5
	 * characters) yields ERROR_PASSWORD_MIN_REQUIRED even if the confirmation also differs.
	 */
	final void register() {
		if(!SharedUtils.isNetworkAvailable(this)){
			handleResult(CreateAccountResult.ERROR_BAD_CONNECTION);
			return;
		}
		String username = ((EditText) findViewById(R.id.create_username))
				.getText().toString();
		String password = ((EditText) findViewById(R.id.create_password))
				.getText().toString();
		String confirm = ((EditText) findViewById(R.id.create_confirm))
				.getText().toString();

		if (username == null || username.length() == 0) {
			handleResult(CreateAccountResult.ERROR_USERNAME_EMPTY);
			return;
		}

		if (!SharedUtils.isValidEmail(username)) {
			handleResult(CreateAccountResult.ERROR_INVALID_EMAIL);
			return;
		}

		if (password == null || password.length() < 6) {
			handleResult(CreateAccountResult.ERROR_PASSWORD_MIN_REQUIRED);
			return;
		}

		if (!password.equals(confirm)) {
			handleResult(CreateAccountResult.ERROR_PASSWORDS_DONT_MATCH);
			return;
		}

		// Locale.toString gives forms such as "en_US". A locale with only a country gives "_US",
		// and an empty one gives "". Both of those fall back to "EN".
		String language = Locale.getDefault().toString();
		if (language == null || language.length() == 0
				|| language.startsWith("_")) {
			language = "EN";
		}

		// cancel(false) does not interrupt a running task, but AsyncTask then calls onCancelled
		// instead of onPostExecute for the old one.
		if (registerTask != null) {
			registerTask.cancel(false);
		}
		
		// Dialog 746753 is shown right after the task starts.
		registerTask = (CreateAccountTask) new CreateAccountTask(this, language, username, password)
				.execute(new String[] { ServerUrls.ACCOUNT_URL });

		showDialog(746753);
	}

	/**
	 * Always dismisses the login dialog first, so it is also called safely after local validation
	 * failures that never opened it. A null result gets a toast rather than a message dialog.
	 */
	final void handleResult(CreateAccountResult res) {
		// Dismiss any previous dialogs
		dismissLoginDialog();

		if (res == null) {
			String msg = getString(R.string.unknown_error);
			Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			t.show();
			return;
		}

		switch (res) {
		// Both a fresh account and an existing one lead to login with the username and passwordMd5
		// fields. If either is empty, handleResult recurses once with ERROR_UNKNOWN, which
		// dismisses again and shows the unknown-error message.
		case ACCOUNT_CREATED:
		case ERROR_ALREADY_EXISTS:
			// Log in account
			if (username != null && username.length() != 0
					&& passwordMd5 != null && passwordMd5.length() != 0) {
				login(username, passwordMd5);
			} else {
				handleResult(CreateAccountResult.ERROR_UNKNOWN);
			}
			break;
		case ERROR_USERNAME_EMPTY:
			DialogHelper.showMessage(this,
					getString(R.string.create_empty_username), true, false);
			break;
		// A wrong-login result is shown with the same invalid-address text as a malformed email.
		case ERROR_WRONG_LOGIN:
		case ERROR_INVALID_EMAIL:
			DialogHelper.showMessage(this,
					getString(R.string.create_invalid_email_address), true,
					false);
			break;
		case ERROR_PASSWORD_MIN_REQUIRED:
			DialogHelper.showMessage(this,
					getString(R.string.create_pwd_min_length), true, false);
			break;
		case ERROR_PASSWORDS_DONT_MATCH:
			DialogHelper.showMessage(this,
					getString(R.string.create_pwd_doesnt_match), true, false);
			break;
		case ERROR_ACCOUNT_PENDING:
			DialogHelper.showMessage(this,
					getString(R.string.create_account_pending), true, false);
			break;
		case ERROR_LONG_NAME:
			DialogHelper.showMessage(this,
					getString(R.string.create_long_name), true, false);
			break;
		case ERROR_BAD_CONNECTION:
			DialogHelper.showMessage(this,
					getString(R.string.forgot_password_bad_connection), true, false);
			break;
		case ERROR_UNKNOWN:
			DialogHelper.showMessage(this, getString(R.string.unknown_error),
					true, false);
			break;
		}
	}

	/**
	 * Cancelling the dialog cancels the current request without interrupting its thread.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		registerTask.cancel(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_register:
			register();
			break;
		}
	}
}
