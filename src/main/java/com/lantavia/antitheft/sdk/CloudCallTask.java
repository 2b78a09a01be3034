/*
 * Runs the cloud logout call off the main thread, then applies its result on the main thread. A
 * 200 status unregisters from cloud messaging, gives up device admin, clears the stored account
 * and cancels the username sync. The status then goes to the callback whatever it is.
 */
package com.lantavia.antitheft.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Sends the logout request asynchronously and reports the result to the callback.
 *
 */
final class CloudCallTask extends AsyncTask<Object, Void, Integer> {

    private ResultCallback callback = null;
    final LoginSync cloudClient;

    public CloudCallTask(LoginSync myLoginSync, ResultCallback myCallback) {
        cloudClient = myLoginSync;
        callback = myCallback;
    }

    @Override
    protected Integer doInBackground(Object[] params) {
        return cloudClient.sendLogout();
    }

    @Override
    protected void onPostExecute(Integer retValue) {
        if (retValue == 200) {
            // on a successful logout, unregister from cloud messaging and reset the account settings
            SettingsManager settings = SettingsManager.getInstance(null);
            if (settings != null) {
                Context context = settings.getContext();
                C2DMManager c2dm = new C2DMManager(context);
                c2dm.unregister();
                settings.disableDeviceAdmin();
                settings.clearAccount();
                settings.setUsernameOk(false);
                UsernameSyncReceiver.cancelSync(settings.getContext());
            }
        }

        // The callback gets the server status as is, or 706 when no status came back.
        if (callback != null)
            callback.onResult(retValue != null ? retValue : 706);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the callback gets -112 here instead.
        if (callback != null)
            callback.onResult(-112);
    }

}
