/*
 * Links the device through a Google account on the phone, or leads on to the account screens.
 * onResume reads the Google accounts and labels the Google button by their count. A click picks
 * the single account or lists several. selectAccount stores the choice and asks AccountManager for
 * an OAuth2 token, and authCallback receives the answer. clearLoginState resets the selected
 * account and retry count. The paused flag keeps the progress dialog from opening while the
 * activity is in the background.
 */
package com.syrito.security.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bd.android.shared.LicenseListener;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.ResultCallback;
import com.syrito.security.R;
import com.syrito.security.ui.HelpDialog;

public class LinkDeviceActivity extends LoginHelperActivity implements LicenseListener, ResultCallback {

	private Button googleButton = null;
	private Button accountButton = null;
	
	/**
	 * Set in onCreate and created again in requestAuthToken if it is still null.
	 */
	AccountManager accountManager;
	private Account[] accounts;
	private Account selectedAccount;
	
	public static int maxAuthRetries = 2;
	/**
	 * True between onPause and onResume; selectAccount skips the progress dialog while it is set.
	 */
	private boolean paused = false;
	/**
	 * Reset to zero by clearLoginState together with the selected account.
	 */
	int retryCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.link_device);
		try{		
			googleButton = (Button) findViewById(R.id.login_google);
			googleButton.setOnClickListener(this);
			
			accountButton = (Button) findViewById(R.id.login_lantavia);
			accountButton.setOnClickListener(this);
			
			accountManager = AccountManager.get(this);
			if (SharedUtils.isTablet(this)) {
				TextView linkDeviceText = (TextView) findViewById(R.id.login_title);
				linkDeviceText.setText(getString(R.string.link_device_table));
			}
	
			//check for remained objects
			final Object selectedAccountObj = getLastNonConfigurationInstance();
			if (selectedAccountObj != null) {
				try {
					selectedAccount = (Account)selectedAccountObj;
				} catch (ClassCastException castEx) {
				}
			}
		}catch(Exception e){
			// Any failure while building the screen is logged and ends it with RESULT_CANCELED.
			ReportLogger.logError("can not create LinkDeviceActivity: " + e.toString());
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (accountManager != null) {
			// Reread on every resume, so accounts added while the activity was in the background
			// show up.
			accounts = accountManager.getAccountsByType("com.google");
		}
		
		if (accounts != null) {
			// One account puts its name into the button text, and two or more show a generic
			// prompt. A null array leaves the text unchanged.
			switch(accounts.length){
			case 0:
				googleButton.setText(R.string.link_no_google_id);
				break;
			case 1:
				googleButton.setText(getString(R.string.link_google_id, accounts[0].name));
				break;
			default:
				googleButton.setText(R.string.link_one_of_your_google_ids);
			}
		}
		
		paused = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.login_google:
			try{
				if(!SharedUtils.isNetworkAvailable(this)){
					Toast t = Toast.makeText(this, this.getString(R.string.LoginActivity_NoInternet), Toast.LENGTH_LONG);
					t.show();
					return;
				}
				// With zero accounts the click does nothing past the network check.
				final int size = accounts != null ? accounts.length : 0;
				// Provide GUI for account selection by user
				if (size == 1) {
					selectAccount(0);
				} else if (size > 1) {
					String[] accountsList = new String[accounts.length];
					for(int i = 0; i < size; ++i) {
						accountsList[i] = accounts[i].name;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.login_oauth_dialog);
					builder.setOnCancelListener(new LinkDeviceCancelListener(this));
					// Tapping an entry goes to accountClickListener, which was built with this
					// activity and picks the chosen index.
					builder.setItems(accountsList, accountClickListener);
					builder.show();
				}
			}catch(Exception e){
				ReportLogger.logError("login google procedure failed with: " + e.toString());
				dismissProgressDialog();
				showUnknownError();
			}
			break;
		case R.id.login_lantavia:
			Intent linkMyBDIntent = new Intent(this, LinkMyBDActivity.class);
			startActivity(linkMyBDIntent);
			break;
		}
	}
	
	/**
	 * index must lie within accounts. While paused the progress dialog is skipped, but the token
	 * request still goes out.
	 */
	final void selectAccount(int index) {
		if (!paused)
			showProgressDialog();
		selectedAccount = accounts[index];
		requestAuthToken();
	}
	
	/**
	 * Forgets the chosen account and the retries after the token request failed for good.
	 */
	static void clearLoginState(LinkDeviceActivity activity) {
		activity.selectedAccount = null;
		activity.retryCount = 0;
	}
	
	private DialogInterface.OnClickListener accountClickListener = new LinkDeviceClickListener(this);
	
	private AccountManagerCallback authCallback = new LinkDeviceAuthCallback(this);
	
	/**
	 * If the stored credential came from a Google login, it is invalidated first so AccountManager
	 * issues a fresh token instead of returning the cached one. With no selected account nothing
	 * is requested. The handler argument is null, so AccountManager runs authCallback on the main
	 * thread.
	 */
	final void requestAuthToken() {
		if (accountManager == null) {
			accountManager = AccountManager.get(this);
		}
		if (selectedAccount != null) {
			String accountType = loginManager.getAccountType();
			String oldToken = loginManager.getUserCredential();
			if(accountType != null && "google".equals(accountType)) {
				if(oldToken != null) {
					accountManager.invalidateAuthToken("com.google", oldToken);
				}
			}
			
			accountManager.getAuthToken(selectedAccount,
					"oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email",
					null, this, authCallback, null);
		}
	}
	
	/**
	 * Request code 1: cancelling hides the progress and cancels any login task; any other result
	 * asks for the token again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				if (resultCode == RESULT_CANCELED) {
					//cancelled, stop the login
					dismissProgressDialog();
					if (loginTask != null) {
						loginTask.cancel(true);
						loginTask = null;
					}
				} else {
					//request the token again
					requestAuthToken();
				}
				break;
			}
		}
	}
	
	/**
	 * Id 4357 shows the login help through HelpDialog and still returns the superclass dialog.
	 */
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
}
