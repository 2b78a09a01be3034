/*
 * Signs in to an existing account through loginFromFields, disabling the submit and
 * forgot-password buttons while an attempt runs. When opened with the create-account action and a
 * username extra, it prefills the fields and shows a warning. The forgot-password button passes
 * the typed username to ForgotPasswordActivity and waits for its result on request code 1.
 */
package com.syrito.security.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.LicenseListener;
import com.bd.android.shared.ReportLogger;
import com.lantavia.antitheft.sdk.ResultCallback;
import com.syrito.security.R;
import com.syrito.security.ui.HelpDialog;

public class LinkMyBDExistingActivity extends LoginHelperActivity implements LicenseListener, ResultCallback {

	private Button submitButton = null;
	private Button forgotPasswordButton = null;
	
	EditText usernameField = null;
	EditText passwordField = null;
	
	/**
	 * Shown only after the create-account prefill; hidden again on submit or after a recovery
	 * email was sent.
	 */
	TextView warningView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.link_my_bd_existing);
		
		try{
			submitButton = (Button) findViewById(R.id.login_submit);
			submitButton.setOnClickListener(this);
			
			usernameField = (EditText) findViewById(R.id.login_edit_user_name);
			passwordField = (EditText) findViewById(R.id.login_edit_password);
			
			forgotPasswordButton = (Button) findViewById(R.id.login_forgot_password);
			forgotPasswordButton.setOnClickListener(this);
			
			warningView = (TextView) findViewById(R.id.login_warning);

			// from createAccount?
			Intent intent = getIntent();
			String action = getIntent().getAction();
			// Prefill needs both the action and the username extra; the password field then holds
			// fixed text, not the account's password.
			if (action != null
					&& action.equals("com.syrito.security.login.FROM_CREATE_ACCOUNT")) {
				if (intent.hasExtra("username")) {
					// prepopulate with value passed in intent
					usernameField.setText(intent.getStringExtra("username"));
					passwordField.setText("password");
					warningView.setVisibility(View.VISIBLE);
				}
			}
			passwordField.setOnEditorActionListener(new LinkMyBDEditorActionListener(this));
		}catch(Exception e){
			// Errors while wiring the fields are logged and close the activity.
			ReportLogger.logError("can not create LinkMyBDActivity: " + e.toString());
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.login_submit:
			// Buttons are disabled before the attempt. A negative return from loginFromFields
			// re-enables them at once; otherwise they stay disabled.
			warningView.setVisibility(View.INVISIBLE);
			onLoginStateChanged(false);
			if (loginFromFields(usernameField, passwordField) < 0) {
				onLoginStateChanged(true);
			}
			break;
		case R.id.login_forgot_password:
            intent = new Intent(this, ForgotPasswordActivity.class);
            String username = usernameField.getText().toString();
            // An empty field adds no extra, so the recovery screen opens with a blank username.
            if (username != null && username.length() > 0) {
            	intent.putExtra("username", username);
            }
            startActivityForResult(intent, 1);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 4357:
			HelpDialog.show(this, getString(R.string.app_name),
					getString(R.string.help_login_activity));
			dialog = super.onCreateDialog(id);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected final void onLoginStateChanged(boolean enabled) {
		submitButton.setEnabled(enabled);
		forgotPasswordButton.setEnabled(enabled);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 is the recovery screen. RESULT_OK, sent only when the email was sent,
		// clears the password and hides the warning.
		case 1:
			if(resultCode == RESULT_OK) {
				warningView.setVisibility(View.INVISIBLE);
				passwordField.setText("");
			}
			break;

			default: break;
		}
	}
}
