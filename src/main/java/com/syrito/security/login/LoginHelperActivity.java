/*
 * Base activity for the login screens. It checks credentials, shows a progress dialog and starts
 * an asynchronous login through AntiTheftManager, which reports back through the ResultCallback
 * methods. onResult handles the login reply: code 200 starts license activation with the stored
 * license key and leaves the dialog up. Any other code shows an error, or moves a
 * CreateAccountActivity on to LinkMyBDExistingActivity for 401, and dismisses the dialog.
 * onResult2 completes the flow by dismissing the dialog, recording the login time, opening
 * WelcomeActivity, resetting the alarm and turning protection features on. Dialog changes are
 * posted to the UI thread through LoginActionRunnable.
 */
package com.syrito.security.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.bd.android.shared.HashAlgorithm;
import com.bd.android.shared.Hashing;
import com.bd.android.shared.LicenseListener;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SdkException;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.lantavia.antitheft.sdk.ResultCallback;
import com.lantavia.scanner.ScannerSettings;
import com.lantavia.websecurity.WebSecurityManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.syrito.security.AlarmReceiver;
import com.syrito.security.AppPreferences;
import com.syrito.security.BDApplication;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.DialogHelper;
import com.syrito.security.R;
import com.syrito.security.ui.SimplestProgressDialog;

public class LoginHelperActivity extends BaseHelpActivity implements LicenseListener, ResultCallback {

    /**
     * Intent extra keys and the action string used when handing a username to the next screen.
     */
    protected final String usernameExtra = "username";
    protected final String credentialExtra = "credential";
    protected final String fromCreateAccountAction = "com.syrito.security.login.FROM_CREATE_ACCOUNT";

    protected final String deviceNameExtra = "mDeviceName";

    /**
     * Set when a login call starts, and used by onResult2 to measure how long the whole login
     * took.
     */
    protected long loginStartTime = 0;
    protected long loginDuration = 0;
    protected AsyncTask loginTask = null;
    /**
     * Reset at the start of each login attempt and checked again after showProgressDialog; if it
     * becomes true in between, no login call is made.
     */
    protected boolean cancelled = false;

    ProgressDialog progressDialog = null;
    /**
     * Guards progressDialog in onStop.
     */
    Object lock = new Object();

    /**
     * Stays null when getInstance throws SdkException, because that exception is swallowed in
     * onCreate.
     */
    protected AntiTheftManager loginManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loginManager = AntiTheftManager.getInstance();
        } catch (SdkException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initHelp(false, 0, 0);
    }

    /**
     * Kept so that a 401 reply for a CreateAccountActivity can pass this username on to
     * LinkMyBDExistingActivity.
     */
    private String lastUsername;

    /**
     * Checks run in order: network, empty username, then e-mail format. Each failure shows a
     * message and starts nothing. The hash is taken as given and not checked.
     */
    protected final void login(String username, String passwordMd5) {
        cancelled = false;
        lastUsername = username;
        if (!SharedUtils.isNetworkAvailable(this)) {
            DialogHelper.showMessage(this, getString(R.string.LoginActivity_NoInternet), true, false);
        } else if (username.length() == 0) {
            DialogHelper.showMessage(this, getString(R.string.LoginActivity_empty_username), false, false);
        } else if (!SharedUtils.isValidEmail(username)) {
            DialogHelper.showMessage(this, getString(R.string.login_invalid_email_address), false, false);
        } else {
            showProgressDialog();

            if (!cancelled) {
                loginStartTime = System.currentTimeMillis();
                loginDuration = 0;
                loginTask = loginManager.login(username, passwordMd5, SharedUtils.getDeviceName(), null, "CLIENT_IS3", this);
            }
        }
    }

    /**
     * Returns 0 once input passes every check and a login is started, otherwise -1. Passwords
     * shorter than six characters are rejected, so "abc12" fails and "abc123" is MD5-hashed and
     * sent. The result is still 0 when a cancel stops the login call.
     */
    protected final int loginFromFields(EditText usernameField, EditText passwordField) {
        int res = -1;
        cancelled = false;
        if (!SharedUtils.isNetworkAvailable(this)) {
            DialogHelper.showMessage(this, getString(R.string.LoginActivity_NoInternet), true, false);
        } else if (usernameField == null || passwordField == null) {
            DialogHelper.showMessage(this, getString(R.string.LoginActivity_FieldsInaccessible), false, false);
        } else {
            String username = usernameField.getText().toString();
            if (username.length() == 0) {
                DialogHelper.showMessage(this, getString(R.string.LoginActivity_empty_username), false, false);
            } else if (!SharedUtils.isValidEmail(username)) {
                DialogHelper.showMessage(this, getString(R.string.login_invalid_email_address), false, false);
            } else {
                String passwordMd5;
                String password = passwordField.getText().toString();
                if (password.length() == 0) {
                    DialogHelper.showMessage(this, getString(R.string.LoginActivity_empty_password), false, false);
                } else if (password.length() < 6) {
                    DialogHelper.showMessage(this, getString(R.string.LoginActivity_pwd_min_length), true, false);
                } else {
                    passwordMd5 = Hashing.hash(HashAlgorithm.MD5, password, false);
                    res = 0;

                    showProgressDialog();

                    if (!cancelled) {
                        loginStartTime = System.currentTimeMillis();
                        loginDuration = 0;
                        loginTask = loginManager.login(username, passwordMd5, SharedUtils.getDeviceName(), null, "CLIENT_IS3", this);
                    }
                }
            }
        }
        return res;
    }

    @Override
    public final void onResult(int code) {

        boolean err = false;
        // The login task has finished, so the reference is dropped before the code is handled.
        loginTask = null;

        switch (code) {
            case 200:
                // On success the progress dialog stays up while the license is activated;
                // onResult2 dismisses it.
                BDApplication.licenseManager.activateLicense(appPrefs.getLicenseKey(), this, true);
                break;
            case 401:
                // A CreateAccountActivity does not show a toast for 401. It opens
                // LinkMyBDExistingActivity with the remembered username and the
                // from-create-account action, then finishes itself.
                if (this instanceof CreateAccountActivity) {
                    Intent i = new Intent(this, LinkMyBDExistingActivity.class);
                    i.putExtra(usernameExtra, lastUsername);
                    i.setAction(fromCreateAccountAction);
                    startActivity(i);
                    finish();
                    err = true;
                } else {
                    err = true;
                    Toast.makeText(this, R.string.LoginActivity_invalid_login, Toast.LENGTH_LONG).show();
                }
                break;
            case -109:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_unknown_host_error, Toast.LENGTH_LONG).show();
                break;
            case 400:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_bad_request, Toast.LENGTH_LONG).show();
                break;
            case 501:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_internal_server_error, Toast.LENGTH_LONG).show();
                break;
            case 503:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_service_unavailable, Toast.LENGTH_LONG).show();
                break;
            case -107:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_malformed_response, Toast.LENGTH_LONG).show();
                break;
            default:
                err = true;
                Toast.makeText(this, R.string.LoginActivity_unknown_error, Toast.LENGTH_LONG).show();
                break;
        }

        // Only error paths close the dialog here.
        if (err)
            dismissProgressDialog();

    }

    /**
     * Each of these helpers wraps one action in a LoginActionRunnable and posts it with
     * runOnUiThread, so it can be called from any thread.
     */
    protected final void showUnknownError() {
        LoginActionRunnable r = new LoginActionRunnable(this);
        r.payload = getString(R.string.LoginActivity_unknown_error);
        r.action = LoginAction.ACTION_ERROR;
        runOnUiThread(r);
    }

    protected final void showProgressDialog() {
        LoginActionRunnable r = new LoginActionRunnable(this);
        r.action = LoginAction.ACTION_SHOW_DIALOG;
        runOnUiThread(r);
    }

    protected final void dismissProgressDialog() {
        LoginActionRunnable r = new LoginActionRunnable(this);
        r.action = LoginAction.ACTION_DISMISS_DIALOG;
        runOnUiThread(r);
    }

    @Override
    public final void onResult2(int code) {
        // Dismisses the dialog left open by the 200 path in onResult.
        appPrefs.markApiVersionCurrent();
        dismissProgressDialog();
        // Duration is now minus the start stored by login or loginFromFields; a start of 1000 ms
        // and a now of 3500 ms give 2500, sent as a LoginCloud timing.
        loginDuration = System.currentTimeMillis() - loginStartTime;
        this.tracker.a(MapBuilder
                .createTiming("LoginCloud", loginDuration, "Time",
                        "label").build());


        if (true == appPrefs.isFirstLogin()) {
            appPrefs.setFirstLoginDone();
        }

        // WelcomeActivity is started before protection is enabled, so a failure below does not
        // stop the user from moving on.
        startActivity(new Intent(this, WelcomeActivity.class));
        // Any existing alarm is cancelled before a new one is set.
        AlarmReceiver.cancelAlarm();
        AlarmReceiver.setAlarm(this);

        try {
            WebSecurityManager.getInstance().setProtectionEnabled(true);
            ScannerSettings.getInstance().setScanOnInstallEnabled(true);
            ScannerSettings.getInstance().setScanStorageEnabled(true);
            ScannerSettings.getInstance().setCloudScanEnabled(true);
            AppPreferences.getInstance().setCluefulNotifications(true);
        } catch (SdkException sdkex) {
            // Failures are only logged. Settings applied before the failing call stay applied, and
            // the rest are skipped.
            ReportLogger.logError("enabling protection after login failed: " + sdkex.toString());
        } catch (Exception e) {
            ReportLogger.logError("enabling protection after login failed: " + e.toString());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // login progress dialog
            case 746753:
                // Cancelling this dialog goes to LoginHelperCancelListener. dismissLoginDialog
                // uses the same id.
                dialog = SimplestProgressDialog.create(this, new LoginHelperCancelListener(this));
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    protected final void dismissLoginDialog() {
        try {
            // dismissDialog throws IllegalArgumentException for an id that was never shown; that
            // case is ignored.
            dismissDialog(746753);
        } catch (IllegalArgumentException ia) {
        }
    }

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    protected void onLoginStateChanged(boolean loggedIn) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // progressDialog is dismissed and cleared under lock, so the check and the reset happen
        // together.
        synchronized (lock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
