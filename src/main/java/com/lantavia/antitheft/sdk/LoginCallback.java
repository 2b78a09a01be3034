/*
 * Receives the result of the OAuth2 token request made by LoginSync.fakeLogin. A result carrying
 * an intent means the user must act, so a WRONG_LOGIN broadcast names the stored account. A result
 * carrying a token starts a normal login, with the token as the credential and google as the
 * account type. Any exception retries fakeLogin and counts retries in the LoginSync's retryCount:
 * counts 0 to 4 each retry once, so after five retries the count returns to 0 and no further
 * attempt is made.
 */
package com.lantavia.antitheft.sdk;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

final class LoginCallback implements AccountManagerCallback {
	
	final LoginSync loginSync;
	
	LoginCallback(LoginSync loginSync) {
		this.loginSync = loginSync;
	}
	
	@Override
	public final void run(AccountManagerFuture future) {
		try {
			Bundle result = (Bundle)future.getResult();

			if(result.containsKey(AccountManager.KEY_INTENT)) {
				// need to login again, notify the user
				Log.d("LoginSync", "got login intent, notifying user to reenter password");
				Intent wrongPassIntent = new Intent("com.bd.android.shared.WRONG_LOGIN");
				wrongPassIntent.putExtra("username", this.loginSync.accountName);
				wrongPassIntent.putExtra("pending", false);
				Context context = SettingsManager.getInstance(null).getContext();
				context.sendBroadcast(wrongPassIntent);
			} else if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				Log.d("LoginSync", "got KEY_AUTHTOKEN");

				String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
				String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);

				if(authToken != null && accountName != null) {
					// Dropping the token from the account manager's cache makes the next
					// getAuthToken fetch a new one; the string is still sent below.
					this.loginSync.accountManager.invalidateAuthToken("com.google", authToken);

					Log.d("LoginSync", "going ahead with login with bd");

					this.loginSync.login(accountName, authToken, this.loginSync.phoneName,
							"google", this.loginSync.clientName, null);
				}
			}
		} catch(Exception e) {
			// try again a few times before giving up
			if(this.loginSync.retryCount < 5) {
				this.loginSync.retryCount++;
				Log.d("LoginSync", "failed, retrying");
				this.loginSync.fakeLogin();
			} else {
				Log.d("LoginSync", "failed too many times, giving up");
				this.loginSync.retryCount = 0;
			}
		}
	}
}
