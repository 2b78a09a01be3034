package com.syrito.stub;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers: the anti-theft cloud and login endpoints of StubServer.
 * /lv2/login answers MOBILE_LOGIN: a user name and password MD5 that match an account the server
 * holds (or a Google account with any token) get a fresh token. /lv2/cloud takes what a device
 * sends with its token (logout, PIN and buddy, push and geolocation results, push id, user name
 * sync): status_code 0 for a token the server issued, 1 for any other.
 */
public final class CloudStub {
  private CloudStub() {
  }

  public static void register(final StubServer server) {
    server.add("/lv2/login", CloudStub::login);
    server.add("/lv2/cloud", CloudStub::cloud);
  }

  private static String login(final StubServer server, final String path, final String body) throws Exception {
    final JSONObject request = new JSONObject(body);
    server.record(request);
    final JSONObject login = request.optJSONObject("LOGIN");
    if (!"MOBILE_LOGIN".equals(request.optString("action")) || login == null) {
      return failed("bad_login");
    }
    final String name = login.optString("USER_NAME");
    final String password = login.optString("USER_PASSWORD_MD5");
    final boolean google = "google".equals(login.optString("ACCOUNT_TYPE"));
    final String stored = server.accounts.get(name);
    if (name.isEmpty() || password.isEmpty() || (!google && (stored == null || !stored.equalsIgnoreCase(password)))) {
      return failed("wrong_login");
    }
    final String token = UUID.randomUUID().toString().replace("-", "");
    server.tokens.put(token, name);
    return new JSONObject().put("status_message", "OK")
        .put("response", new JSONObject().put("response", token).put("user", name)).toString();
  }

  private static String failed(final String reason) throws Exception {
    return new JSONObject().put("status_message", "FAILED")
        .put("response", new JSONObject().put("response", reason)).toString();
  }

  private static String cloud(final StubServer server, final String path, final String body) throws Exception {
    final JSONObject request = new JSONObject(body);
    server.record(request);
    final JSONObject credentials = request.optJSONObject("USER_CREDENTIALS");
    final String token = credentials == null ? "" : credentials.optString("USER_TOKEN");
    if (!server.tokens.containsKey(token)) {
      return new JSONObject().put("status_code", 1).put("status_message", "invalid token").toString();
    }
    final String action = request.optString("action");
    if ("MOBILE_LOGOUT".equals(action)) {
      server.tokens.remove(token);
    } else if ("MOBILE_SYNC_USERNAME".equals(action)) {
      server.tokens.put(token, credentials.optString("USER_NAME"));
    }
    return new JSONObject().put("status_code", 0).put("status_message", "OK").toString();
  }
}
