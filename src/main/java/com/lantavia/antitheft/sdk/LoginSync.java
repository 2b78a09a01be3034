/*
 * Talks to the login service. login wraps sendLoginRequest in a LoginTask. sendLoginRequest builds
 * a MOBILE_LOGIN JSON request, posts it and turns the reply into a status code, saving the account
 * on success. sendLogout posts the stored credentials with MOBILE_LOGOUT. fakeLogin logs a stored
 * google account in again without the user: it asks AccountManager for an OAuth2 token,
 * LoginCallback continues with that token and retries through fakeLogin on failure, so the
 * account, name and retryCount fields are shared by the two classes.
 */
package com.lantavia.antitheft.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginSync {
	AccountManager accountManager = null;
	
	private Account account = null;
	String phoneName = null;
	String clientName = null;
	protected String accountName = null;
	protected int retryCount = 0;
	
	/**
	 * Created once per LoginSync, so retries through fakeLogin reuse the same callback and its
	 * count.
	 */
	private AccountManagerCallback loginCallback = new LoginCallback(this);
	
	public LoginSync () {
		super();
	}
	
	public final AsyncTask login(String name, String credential, String phoneName, String accountType, String clientName, ResultCallback handler) {
		LoginTask loginTask = new LoginTask(this, name, credential, phoneName, accountType, clientName, handler);
		loginTask.execute(new Void[0]);
		return loginTask;
	}
	
	/**
	 * Status codes: 707 missing name or credential, 708 no settings store, -109 no network, 706
	 * request could not be built, and the HTTP status when it is not 200. For a 200 reply: 200 on
	 * success, 401 for wrong_login or bad_login, -108 for any other cloud reason, and -107 when
	 * the reply cannot be read or has no usable response.
	 */
	static int sendLoginRequest(String name, String credential, String phoneName, String accountType, String clientName) {
		int loginStatus;
		if(name != null && credential != null) {
			SettingsManager settings = SettingsManager.getInstance(null);
			if(settings == null) {
				loginStatus = 708;
			} else {
				Context context = settings.getContext();
	
				boolean networkAvailable = SharedUtils.isNetworkAvailable(context);
				if(!networkAvailable) {
					loginStatus = -109;
				} else {
	
					String deviceId = SharedUtils.getDeviceId2(context);
					
					// An empty or null phone name falls back to the device name, which is then
					// also saved with the account.
					if(phoneName == null || phoneName.length() == 0) {
						phoneName = SharedUtils.getDeviceName();
					}
	
					String phoneType = "phone";
					if(SharedUtils.isTablet(context))
						phoneType = "tablet";

					String token = settings.getC2dmToken();

					JSONObject loginData = new JSONObject();
					loginStatus = 706;
					try {
						loginData.put("USER_NAME", name);
						loginData.put("USER_PASSWORD_MD5", credential);
						loginData.put("DEVICE_ID_MD5", deviceId);
						loginData.put("CLIENT_NAME", clientName);
						loginData.put("ACCOUNT_TYPE", accountType);
						loginData.put("PHONE_NAME", phoneName);
						loginData.put("PHONE_TYPE", phoneType);
						loginData.put("package", context.getPackageName());
						loginData.put("API_VERSION", 7);
						loginData.put("OS", "ANDROID");
						// The C2DM token is sent only once one exists; an empty one is left out.
						if(token.length() > 0) loginData.put("C2DM_TOKEN", token);
					} catch(JSONException je) {
						return loginStatus;
					}
					JSONObject loginOuter = new JSONObject();
					try {
						loginOuter.put("LOGIN", loginData);
						loginOuter.put("action", "MOBILE_LOGIN");
					} catch (JSONException e) {
						return loginStatus;
					}
			
					HttpResponse httpResponse = new HttpClientBuilder().build()
							.post(ServerUrls.loginUrl, loginOuter.toString());
	
					if(httpResponse.statusCode == 200) {
						// Preset so that every unmatched path below, including a JSON exception
						// while parsing, reports -107.
						loginStatus = -107;
						try {
							JSONObject responseJson = new JSONObject(httpResponse.body);
							// A reply without status_message counts as FAILED.
							String statusMessage = responseJson.optString("status_message", "FAILED");
	
							if(statusMessage.equals("FAILED")) {
								JSONObject responseMessage = responseJson.optJSONObject("response");
								if(responseMessage != null) {
									if(responseMessage.has("response")) {
										String cloudStatus = responseMessage.optString("response", null);
										if(cloudStatus == null) {
											loginStatus = -107;
										} else if("wrong_login".equals(cloudStatus) || "bad_login".equals(cloudStatus)) {
											loginStatus = 401;
										} else {
											loginStatus = -108;
										}
									}
								}
							} else {
								if(responseJson.has("response")) {
									JSONObject response = responseJson.optJSONObject("response");
									if(response != null && response.has("response")) {
										if(!response.has("response")) {
											loginStatus = -107;
										} else {
											String userToken = response.getString("response");
											String username = response.optString("user", null);
											// When the server names a different user, e.g. name
											// "a" and user "b", "b" is synced and saved and the
											// name is marked confirmed. A non-google account is
											// confirmed with the entered name. A google account
											// whose name matches or is absent stays unconfirmed,
											// which makes LoginTask schedule the daily username
											// sync.
											if((username != null) && !name.equals(username)) {
												CloudMessageManager.syncUsername(username, name);
												settings.setUsernameOk(true);
											} else if((accountType == null) || !accountType.equals("google")) {
												username = name;
												settings.setUsernameOk(true);
											} else {
												username = name;
											}
											settings.saveAccount(username, credential, userToken, accountType, phoneName, clientName);
											loginStatus = 200;
										}
									}
								}
							}
						} catch(JSONException je) { }
					} else {
						loginStatus = httpResponse.statusCode;
					}
				}
			}
		} else {
			loginStatus = 707;
		}
		return loginStatus;
	}
	
	static int sendLogout() {
		SettingsManager settings = SettingsManager.getInstance(null);
		int status;
		if(settings == null) {
			status = 708;
		} else {
			status = 706;
			try {
				JSONObject logoutRequest = new JSONObject();
				JSONObject credentials = settings.getUserCredentials();
				// No stored credentials counts as already logged out and returns 200 without
				// sending a request.
				if(credentials == null) {
					return 200;
				}
				logoutRequest.put("USER_CREDENTIALS", credentials);
				logoutRequest.put("action", "MOBILE_LOGOUT");
				status = CloudMessageManager.sendJson(logoutRequest);
			} catch(JSONException je) {}
		}
		return status;		
	}

	public final void fakeLogin() {
		Log.d("LoginSync", "performing fake login");
		SettingsManager prefs = SettingsManager.getInstance(null);
		this.accountName = prefs.getUserName();
		this.phoneName = SharedUtils.getDeviceName();
		this.clientName = prefs.getClientId();
		this.accountManager = AccountManager.get(prefs.getContext());
		Account found = null;

		Log.d("LoginSync", "getting accounts");

		Account []accounts = this.accountManager.getAccountsByType("com.google");
		
		// The account lookup runs only while none is cached on this object, so later calls reuse
		// the first match. With no match, nothing is requested and retryCount is left unchanged.
		if(this.account == null) {
			for(Account account : accounts) {
				if(account.name.equals(this.accountName)) {
					found = account;
					Log.d("LoginSync", "got account, getting token");
					break;
				}
			}
			this.account = found;
		}

		if(this.account != null) {
			// For accounts logged in through LoginCallback, the stored credential is the previous
			// auth token, so invalidating it forces a fresh token.
			String oldToken = prefs.getUserCredential();
			if(oldToken != null) {
				this.accountManager.invalidateAuthToken("com.google", oldToken);
			}

			String scope = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
			// With notifyAuthFailure false, a needed user action comes back as an intent in the
			// result, which LoginCallback turns into a broadcast.
			this.accountManager.getAuthToken(this.account, scope, false, this.loginCallback, null);
		} else {
			Log.d("LoginSync", "!! couldn't get the account. did the user delete it?");
		}
	}
}
