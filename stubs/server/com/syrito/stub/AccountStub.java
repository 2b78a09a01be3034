package com.syrito.stub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers: the account, password-recovery and version-check endpoints of StubServer.
 */
public final class AccountStub {
  private AccountStub() {
  }

  static void register(final StubServer server) {
    server.add("/lv2/account", AccountStub::account);
    server.add("/lv2/recover_password", AccountStub::recoverPassword);
    // version check: answers the latest version and promo flag a test sets
    server.add("/lv2/check_version", AccountStub::checkVersion);
  }

  /** The latest version the version check answers (0: none) and its promo flag (null: left out). */
  public static volatile int latestVersion = 0;
  public static volatile Boolean promo = null;

  private static String checkVersion(final StubServer server, final String path, final String body) throws Exception {
    server.record(new JSONObject(body));
    final JSONObject response = new JSONObject().put("v", latestVersion);
    if (promo != null) {
      response.put("p", promo.booleanValue());
    }
    return new JSONObject().put("response", response).toString();
  }

  /**
   * Account creation: keeps the new account (login to password MD5) and redirects to the
   * redirect_uri with the login and passmd5, or the error, after the '#'.
   */
  private static String account(final StubServer server, final String path, final String body) throws Exception {
    final Map<String, String> form = form(body);
    final String login = form.getOrDefault("login", "");
    final String fragment;
    if (!"create".equals(form.get("action"))) {
      fragment = "error=unknown_action";
    } else if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      fragment = "error=wrong_email";
    } else if (login.length() > 100) {
      fragment = "error=long_name";
    } else if (server.accounts.putIfAbsent(login, form.getOrDefault("passmd5", "")) != null) {
      fragment = "error=already_exists";
    } else {
      fragment = "login=" + URLEncoder.encode(login, "UTF-8") + "&passmd5=" + form.get("passmd5");
    }
    return StubServer.REDIRECT + form.get("redirect_uri") + "#" + fragment;
  }

  /** Sends the recovery mail (recorded as action "recover_password") for a known login. */
  private static String recoverPassword(final StubServer server, final String path, final String body)
      throws Exception {
    final String login = form(body).getOrDefault("login", "");
    if (!server.accounts.containsKey(login)) {
      return new JSONObject().put("status", "invalid_login").toString();
    }
    server.record(new JSONObject().put("action", "recover_password").put("login", login));
    return new JSONObject().put("status", "OK").toString();
  }

  private static Map<String, String> form(final String body) throws Exception {
    final Map<String, String> form = new HashMap<String, String>();
    for (final String pair : body.split("&")) {
      final int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
      }
    }
    return form;
  }
}
