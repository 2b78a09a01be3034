package com.syrito.security;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bd.android.shared.SdkException;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.lantavia.antitheft.sdk.ResultCallback;
import com.syrito.security.antitheft.ClickGuard;

/**
 * The licence key screen: activates a 7-character key, logs the account out and changes the PIN,
 * the last two behind the anti-theft PIN. Opened from WelcomeActivity (START_FOR_UPSELL or
 * START_FOR_HAVE_KEY) it finishes on success; otherwise it goes on to the main screen.
 */
public class RegistrationActivity3 extends BaseHelpActivity implements ResultCallback
{
	EditText licenseKeyInput = null;
	AntiTheftManager antiTheft = null;
	AppPreferences preferences = null;
	boolean finishOnSuccess = false;
	AsyncTask loginResult = null;
	private ProgressDialog progressDialog = null;
	private ClickGuard clickGuard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);
		setupTitleBar(false, 0, R.string.registration_title);
		preferences = appPrefs;
		try
		{
			antiTheft = AntiTheftManager.getInstance();
		}
		catch (SdkException e)
		{
			antiTheft = null;
		}
		finishOnSuccess = getIntent().getBooleanExtra("START_FOR_UPSELL", false)
			|| getIntent().getBooleanExtra("START_FOR_HAVE_KEY", false);
		clickGuard = new ClickGuard(this);
		Button activate = (Button) findViewById(R.id.registration_activate);
		activate.setOnClickListener(this);
		activate.setEnabled(false);
		licenseKeyInput = (EditText) findViewById(R.id.registration_key);
		licenseKeyInput.addTextChangedListener(new LicenseKeyWatcher(this, activate));
		findViewById(R.id.registration_logout).setOnClickListener(this);
		findViewById(R.id.registration_change_pin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.registration_activate:
			progressDialog = ProgressDialog.show(this, null, getString(R.string.registration_activating), true, true,
				new RegistrationCancelListener(this));
			progressDialog.setOnDismissListener(new RegistrationDismissListener(this));
			BDApplication.licenseManager.activateLicense(licenseKeyInput.getText().toString(),
				new RegistrationResultListener(this), true);
			break;
		case R.id.registration_logout:
			clickGuard.authorize(false, new RegistrationLoginCallback(this));
			break;
		case R.id.registration_change_pin:
			clickGuard.authorize(false, new RegistrationPasswordCallback(this));
			break;
		default:
			super.onClick(v);
		}
	}

	/** The licence answer arrived: the progress dialog goes. */
	final void onLicenseCheckDone()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	/** The user cancelled the wait; the answer, when it comes, still shows its message. */
	final void handleCancel()
	{
		licenseKeyInput.requestFocus();
	}

	final void handleDismiss()
	{
		progressDialog = null;
	}

	final void showError(String message)
	{
		DialogHelper.showMessage(this, message, true, false);
	}

	final void onLicenseActivated()
	{
		DialogHelper.showMessage(this, getString(R.string.registration_activated), false, false);
	}

	final void continueRegistration()
	{
		Intent intent = new Intent(this, BDMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/** The logout's outcome (AntiTheftManager.checkLogin); after a logout the main screen starts over. */
	@Override
	public final void onResult(int statusCode)
	{
		loginResult = null;
		removeDialog(6);
		if (statusCode == 200)
		{
			DialogHelper.showMessage(this, getString(R.string.registration_logged_out), false, false);
			continueRegistration();
		}
		else
		{
			showError(getString(R.string.LoginActivity_error_unknown));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6 && resultCode == RESULT_OK)
		{
			DialogHelper.showMessage(this, getString(R.string.registration_pin_changed), false, false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 6)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.registration_logging_out));
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
