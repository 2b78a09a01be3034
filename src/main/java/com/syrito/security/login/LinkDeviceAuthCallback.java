/*
 * Handles the result of an AccountManager token request made for LinkDeviceActivity and decides
 * the next linking step from it. A result with an intent opens the account screen. A result with a
 * token and account name starts a login, unless the activity was cancelled meanwhile.
 * Authenticator or I/O failures ask for a token again until the retry limit is reached, and a
 * cancelled request closes the progress dialog and stops any running login task.
 */
package com.syrito.security.login;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SharedUtils;

import java.io.IOException;

final class LinkDeviceAuthCallback implements AccountManagerCallback {

	final LinkDeviceActivity activity;

	LinkDeviceAuthCallback(final LinkDeviceActivity linkDeviceActivity) {
		this.activity = linkDeviceActivity;
	}

	@Override
	public final void run(AccountManagerFuture future) {
		try {
			Bundle bundle = (Bundle)future.getResult();

			if (bundle.containsKey(AccountManager.KEY_INTENT)) {
				Intent intent = (Intent)bundle.getParcelable(AccountManager.KEY_INTENT);
				// the account screen is started for a result, so it must not open in a new task
				intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
				this.activity.startActivityForResult(intent, 1);
			} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				String account = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
				if (token != null && account != null) {
					// The token is removed from AccountManager's cache so a later request gets a
					// fresh one; the string already read here is still passed to login below.
					this.activity.accountManager.invalidateAuthToken("com.google", token);
					if (!this.activity.cancelled) {
						// The timing fields are reset for each new login attempt, before the login
						// task is created.
						this.activity.loginStartTime = System.currentTimeMillis();
						this.activity.loginDuration = 0L;
						this.activity.loginTask = this.activity.loginManager.login(account, token, SharedUtils.getDeviceName(), "google", "CLIENT_IS3", this.activity);
					}
				}
			}
		} catch (OperationCanceledException exception) {
			this.activity.dismissProgressDialog();
			if (this.activity.loginTask != null) {
				this.activity.loginTask.cancel(true);
			}
		} catch (AuthenticatorException | IOException exception) {
			// Each failure below maxAuthRetries adds one to retryCount and asks again; reaching
			// the limit clears the login state and shows the generic error instead.
			if (this.activity.retryCount < LinkDeviceActivity.maxAuthRetries) {
				this.activity.retryCount++;
				this.activity.requestAuthToken();
			} else {
				LinkDeviceActivity.clearLoginState(this.activity);
				ReportLogger.logError("login procedure failed AuthenticatorException: " + exception.toString());
				this.activity.dismissProgressDialog();
				this.activity.showUnknownError();
			}
		} catch (Exception exception) {
			ReportLogger.logError("login procedure failed with: " + exception.toString());
			this.activity.dismissProgressDialog();
			this.activity.showUnknownError();
		}
	}
}
