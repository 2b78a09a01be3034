/*
 * Runs one license request off the main thread. It waits until no other request holds the
 * activator's busy flag, builds the body with buildRequest, sends it to the license URL and
 * returns parseResponse's code. It returns -201 when no body can be built and the HTTP status when
 * that is not 200. onPostExecute then delivers the code and releases busy, so requests run one
 * after another.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import org.json.JSONObject;

final class LicenseCheckTask extends AsyncTask<LicenseAction, Void, Integer> {
  final LicenseActivator activator;
  private String[] serials = null;
  private LicenseListener listener = null;

  @Override
  protected final Integer doInBackground(final LicenseAction[] params) {
    return fetchLicense(params);
  }

  /**
   * The request's own listener hears every code, including -201 and HTTP errors.
   */
  @Override
  protected final void onPostExecute(final Integer result) {
    if (listener != null) {
      this.listener.onResult2(result);
    }

    if (result == 201 || result == 200) {
      if (activator.listeners != null) {
        for (int i = 0; i < activator.listeners.size(); i++) {
          final LicenseListener l = (LicenseListener) activator.listeners.get(i);
          if (l != null) {
            l.onResult2(result);
          }
        }
      }
    }

    // busy is also released after the early -201 and HTTP-error returns, since those still end in
    // onPostExecute.
    synchronized (activator.busyLock) {
      if (activator.busy) {
        activator.busy = false;
        // notify wakes a single waiter, which then sets busy again itself.
        activator.busyLock.notify();
      }
    }
  }

  public LicenseCheckTask(final LicenseActivator activator, final String[] serials,
      final LicenseListener l) {
    super();
    this.activator = activator;
    this.serials = serials;
    this.listener = l;
  }

  private Integer fetchLicense(final LicenseAction... params) {
    int result = 0;

    // wait until no other license request is running
    synchronized (activator.busyLock) {
      while (activator.busy) {
        try {
          // An interrupt is ignored, and the loop waits again while busy is set.
          activator.busyLock.wait();
        } catch (final InterruptedException e) {
        }
      }

      activator.busy = true;
    }

    JSONObject jsonRequest = null;
    HttpResponse serverResponse = null;

    final LicenseClient httpClient = new HttpClientBuilder().setUrl(
        SharedUtils.getLicenseUrl()).build();

    jsonRequest = activator.buildRequest(params[0], serials);

    if (jsonRequest == null) {
      return Integer.valueOf(-201);
    }

    serverResponse = httpClient.send(jsonRequest.toString());

    if (serverResponse.statusCode == 200) {
      result = activator.parseResponse(serverResponse.body, serials);
    } else {
      return Integer.valueOf(serverResponse.statusCode);
    }

    return Integer.valueOf(result);
  }
}
