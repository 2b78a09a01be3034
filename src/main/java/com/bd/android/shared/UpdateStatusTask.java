/*
 * Reports a status string to the mobile server together with the activator's login, token, clid,
 * device id and package name. It then records in SettingsStore whether the report still has to be
 * sent. LicenseActivator.updateStatus starts the task and sets updating, and onPostExecute clears
 * updating so another report can start.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import org.json.JSONObject;

final class UpdateStatusTask extends AsyncTask<String, Void, Boolean> {
  final LicenseActivator activator;

  UpdateStatusTask(final LicenseActivator activator) {
    super();
    this.activator = activator;
  }

  @Override
  protected final Boolean doInBackground(final String... params) {
    return sendUpdateStatus(params);
  }

  @Override
  protected final void onPostExecute(final Boolean result) {
    // A false result, including the early returns for no status, no credentials or no network,
    // marks the update as still needed.
    activator.store.setLicenseUpdateNeeded(!result);
    synchronized (activator.updateLock) {
      if (activator.updating) {
        activator.updating = false;
      }
    }
  }

  /**
   * Returns true only for an HTTP 200 reply whose status_message is OK or ok; any exception gives
   * false.
   */
  private Boolean sendUpdateStatus(final String... params) {
    Boolean result = false;

    final String status = params[0];
    if (status == null) {
      return false;
    }

    if (activator.login == null
        || activator.token == null
        || activator.login.length() == 0 || activator.token.length() == 0) {
      return false;
    }

    if (!SharedUtils.isNetworkAvailable(activator.context)) {
      return false;
    }

    try {
      final LicenseClient httpClient = new HttpClientBuilder().build();

      final JSONObject jsonRequest = new JSONObject();
      jsonRequest.putOpt("action", "MOBILE_UPDATE_LICENSE_STATUS");

      jsonRequest.putOpt("LICENSE_STATUS", status);

      final JSONObject userCredentials = new JSONObject();
      userCredentials.put("USER_NAME", activator.login);
      userCredentials.put("USER_TOKEN", activator.token);
      userCredentials.put("CLID", activator.clid);
      userCredentials.put("DEVICE_ID_MD5",
          SharedUtils.getDeviceId2(activator.context));
      userCredentials.put("api", 7);
      userCredentials.put("package", activator.context.getPackageName());

      jsonRequest.putOpt("USER_CREDENTIALS", userCredentials);

      final HttpResponse serverResponse = httpClient.post(ServerUrls.mobileServer,
          jsonRequest.toString());

      if (serverResponse.statusCode == 200) {
        result = LicenseActivator.isStatusOk(serverResponse.body);
      }
    } catch (final Exception e) {
      ReportLogger.logError("Error MOBILE_UPDATE_LICENSE_STATUS in LicenseProdActivator");
      result = false;
    }
    return result;
  }
}
