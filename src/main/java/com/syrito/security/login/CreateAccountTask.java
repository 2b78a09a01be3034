/*
 * Creates an account in the background with one GET request and reads the reply from the
 * redirect's Location header, never from the body. The request query carries the language, the
 * URL-encoded username and an MD5 hash of the password. The text after '#' in the redirect is
 * parsed into key/value pairs and mapped to a CreateAccountResult. The task writes the username
 * and password hash into fields of the activity before the request, and again from the reply on
 * success. onPostExecute hands the result to the activity's handleResult on the UI thread, which
 * can then read those fields.
 */
package com.syrito.security.login;

import android.os.AsyncTask;
import android.os.Build;

import com.bd.android.shared.HashAlgorithm;
import com.bd.android.shared.Hashing;
import com.bd.android.shared.SharedUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class CreateAccountTask extends AsyncTask {

    final CreateAccountActivity activity;

    /**
     * Set only by the constructor and read on the background thread when the request URL is built.
     */
    String language = null;
    String username = null;
    String password = null;

    public CreateAccountTask(CreateAccountActivity activity, String lang, String user, String pass) {
        this.activity = activity;
        this.language = lang;
        this.username = user;
        this.password = pass;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params[0] must be the server address, and the query text is appended to it directly, so
        // the address must already end where a parameter can start, for example with '?'.
        return createAccount((String[]) params);
    }

    @Override
    public final void onPostExecute(Object result) {
        CreateAccountResult res = (CreateAccountResult) result;
        if (isCancelled()) {
            // Once the task is cancelled, the activity gets ERROR_CANCELED whatever createAccount
            // returned.
            activity.handleResult(CreateAccountResult.ERROR_CANCELED);
        } else {
            activity.handleResult(res);
        }
    }

    private CreateAccountResult createAccount(String... params) {
        // With no server address the result is null, and onPostExecute passes that null to
        // handleResult as it is.
        if (params.length == 0)
            return null;

        String serverAddress = params[0];
        CreateAccountResult result = null;

        String enc_username = URLEncoder.encode(username);
        String md5pass = Hashing.hash(HashAlgorithm.MD5, password, false);

        // The credentials as entered are stored before any network call, so the activity holds
        // them even when the reply carries none; a successful reply overwrites them.
        activity.username = username;
        activity.passwordMd5 = md5pass;

        String createAcctURL = new StringBuilder(serverAddress)
                .append("type=userpass&action=create&redirect_uri=")
                .append(CreateAccountActivity.redirectUrl)
                .append("&lang=")
                .append(language)
                .append("&login=")
                .append(enc_username)
                .append("&passmd5=")
                .append(md5pass)
                .append("&partner_id=pcss")
                .toString();

        try {
            URL url = new URL(createAcctURL);
            HttpURLConnection conn;
            // Only an https URL is cast to HttpsURLConnection, and its hostname verifier is
            // replaced only when the SDK level is above FROYO.
            if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (SharedUtils.getSdkVersion() > Build.VERSION_CODES.FROYO) {
                    https.setHostnameVerifier(
                            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setUseCaches(false);
            // Redirects must not be followed, because the result lives in the Location header of
            // this reply; following it would lose the fragment.
            conn.setInstanceFollowRedirects(false);

            // A cancel that arrives before connecting skips the network call entirely.
            if (isCancelled()) {
                result = CreateAccountResult.ERROR_CANCELED;
            } else {
                conn.connect();
                // The headers are copied out before disconnect, and only the map is used
                // afterwards.
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                conn.disconnect();

                // Both spellings are tried so the lookup works whichever case the header key has
                // in the map. With neither present, the method returns ERROR_UNKNOWN at once.
                List<String> locationHeaders = headerFields.get("Location");
                if (locationHeaders == null || locationHeaders.size() == 0) {
                    locationHeaders = headerFields.get("location");
                    if (locationHeaders == null || locationHeaders.size() == 0) {
                        return CreateAccountResult.ERROR_UNKNOWN;
                    }
                }

                String urlResult = locationHeaders.get(0);

                if (urlResult == null || urlResult.length() == 0) {
                    result = CreateAccountResult.ERROR_UNKNOWN;
                } else if (!urlResult.startsWith("http://bmsredirect")) {
                    result = CreateAccountResult.ERROR_UNKNOWN;
                } else {
                    if (urlResult.indexOf("#") == -1) {
                        result = CreateAccountResult.ERROR_UNKNOWN;
                    } else {
                        urlResult = urlResult.substring(urlResult.indexOf("#") + 1);
                        Map<String, String> qs = parseQueryString(urlResult);

                        // A login key wins over an error key when both are present, and passmd5
                        // may be absent, which stores null.
                        if (qs.containsKey("login")) {
                            activity.username = qs.get("login");
                            activity.passwordMd5 = qs.get("passmd5");
                            result = CreateAccountResult.ACCOUNT_CREATED;
                        } else if (qs.containsKey("error")) {
                            //"pending", "already_exists", "user_refused", "wrong_email", "long_name", "wrong_login"
                            String error = qs.get("error");
                            // error cannot be null here, because parseQueryString stores only
                            // pairs that have a value.
                            if (error.equals("pending")) {
                                result = CreateAccountResult.ERROR_ACCOUNT_PENDING;
                            } else if (error.equals("already_exists")) {
                                result = CreateAccountResult.ERROR_ALREADY_EXISTS;
                            } else if (error.equals("user_refused")) {
                                result = CreateAccountResult.ERROR_USER_REFUSED;
                            } else if (error.equals("wrong_email")) {
                                result = CreateAccountResult.ERROR_INVALID_EMAIL;
                            } else if (error.equals("long_name")) {
                                result = CreateAccountResult.ERROR_LONG_NAME;
                            } else if (error.equals("wrong_login")) {
                                result = CreateAccountResult.ERROR_WRONG_LOGIN;
                            } else {
                                result = CreateAccountResult.ERROR_UNKNOWN;
                            }
                        } else {
                            result = CreateAccountResult.ERROR_UNKNOWN;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, from building the URL through connecting and reading headers, is
            // reported as ERROR_BAD_CONNECTION.
            result = CreateAccountResult.ERROR_BAD_CONNECTION;
        }

        return result;
    }

    /**
     * Splits on '&' and then on '=', and skips entries without a value, such as "flag" or "key=".
     * Only the text between the first and second '=' is kept, so "a=b=c" stores a to b. Values are
     * URL-decoded but keys are not, and a later duplicate key overwrites an earlier one.
     */
    private static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> result = new HashMap<String, String>();
        String[] fields = queryString.split("&");
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i];
            String[] pair = f.split("=");
            if (pair.length < 2)
                continue;

            String key = pair[0];
            String value = URLDecoder.decode(pair[1]);
            result.put(key, value);
        }
        return result;
    }
}
