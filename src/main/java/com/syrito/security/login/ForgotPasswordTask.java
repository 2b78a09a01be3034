/*
 * Requests a password-reset e-mail in the background and turns the server's JSON reply into a
 * ForgotPasswordResult. doInBackground posts the language and login to the server address given as
 * the first parameter, and returns the parsed JSON, or null. onPostExecute maps the reply's status
 * field to a result on the UI thread and hands it to the activity. Of the enum's values, only
 * EMAIL_SENT, ERROR_WRONG_LOGIN and ERROR_UNKNOWN are produced here.
 */
package com.syrito.security.login;

import android.os.AsyncTask;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpRequest;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.LicenseClient;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForgotPasswordTask extends AsyncTask {

    final ForgotPasswordActivity activity;

    String language;
    String username;

    @Override
    protected final Object doInBackground(Object[] params) {
        return requestPasswordReset((String[]) params);
    }

    @Override
    public final void onPostExecute(Object result) {
        JSONObject json = (JSONObject) result;
        ForgotPasswordResult opResult;
        // A null reply covers a missing address, a non-200 HTTP status and a body that is not
        // valid JSON; all of them end as ERROR_UNKNOWN.
        if (json == null) {
            opResult = ForgotPasswordResult.ERROR_UNKNOWN;
        } else {
            // Passing null as the fallback lets a missing status field be told apart from a
            // present one. "OK" maps to EMAIL_SENT, "invalid_login" to ERROR_WRONG_LOGIN, and any
            // other value to ERROR_UNKNOWN.
            String status = json.optString("status", null);
            if (status == null) {
                opResult = ForgotPasswordResult.ERROR_UNKNOWN;
            } else {
                if (status.equals("OK")) {
                    opResult = ForgotPasswordResult.EMAIL_SENT;
                } else if (status.equals("invalid_login")) {
                    opResult = ForgotPasswordResult.ERROR_WRONG_LOGIN;
                } else {
                    opResult = ForgotPasswordResult.ERROR_UNKNOWN;
                }
            }
        }

        activity.handleResult(opResult);
    }

    public ForgotPasswordTask(ForgotPasswordActivity activity, String lang, String username) {
        this.activity = activity;
        this.language = lang;
        this.username = username;
    }

    /**
     * params[0] becomes the client's URL, and language and username, set by the constructor, are
     * sent as the lang and login parameters.
     */
    private JSONObject requestPasswordReset(String... params) {
        if (params.length == 0)
            return null;

        String serverAddress = params[0];
        JSONObject result = null;

        LicenseClient client = new HttpClientBuilder().setUrl(serverAddress).build();
        HttpRequest request = new HttpRequest(client);
        request.addParam("lang", language);
        request.addParam("login", username);

        HttpResponse response = client.execute(request);
        // Only an HTTP 200 reply is parsed. A parse failure is printed and still leaves the result
        // null.
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            try {
                result = new JSONObject(response.body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
