package com.syrito.stub;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers: the account, password-recovery and version-check endpoints of StubServer.
 */
public final class AccountStub {
  private AccountStub() {
  }

  static void register(final StubServer server) {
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
}
