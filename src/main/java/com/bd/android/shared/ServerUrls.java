/*
 * Each constant joins a host from SharedUtils.getHosts() with a fixed path once, when the class
 * first loads, so later host changes are not seen.
 */
package com.bd.android.shared;

/**
 * Server addresses, built once from SharedUtils.getHosts(); the "server" setting replaces the
 * hosts with its base URL.
 */
public final class ServerUrls {
  public static final String mobileServer = url(0, "/lv2/mobile");
  public static final String cloudUrl = url(0, "/lv2/cloud");
  public static final String loginUrl = url(0, "/lv2/login");
  public static final String URL_SCAN = url(1, "/lv2/url_scan");
  public static final String UPDATE_CHECK_URL = url(2, "/lv2/check_version");
  public static final String LOG_REPORT_ENDPOINT = url(3, "/lv2/log_report");
  /**
   * The account and password pages use a fixed default address unless host 0 carries its own
   * scheme.
   */
  public static final String ACCOUNT_URL = custom() ? url(0, "/lv2/account?")
      : "https://my.lantavia.com/lv2/account?";
  public static final String RECOVER_PASSWORD_URL = custom() ? url(0, "/lv2/recover_password")
      : "https://my.lantavia.com/lv2/recover_password";

  private static boolean custom() {
    return SharedUtils.getHosts()[0].contains("://");
  }

  private static String url(final int host, final String path) {
    final String name = SharedUtils.getHosts()[host];
    return (name.contains("://") ? name : "https://" + name) + path;
  }
}
