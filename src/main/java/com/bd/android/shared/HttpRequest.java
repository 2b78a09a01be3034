/*
 * Accumulates name=value pairs into one application/x-www-form-urlencoded string, which
 * LicenseClient.execute reads through encoded().
 */
package com.bd.android.shared;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form parameters that LicenseClient.execute posts to its client's url.
 */
public final class HttpRequest {
  final LicenseClient client;
  private final StringBuilder params = new StringBuilder();

  public HttpRequest(final LicenseClient client) {
    this.client = client;
  }

  public void addParam(final String name, final String value) {
    try {
      // Every pair after the first is preceded by '&', e.g. addParam("a","1") then addParam("b","x
      // y") gives a=1&b=x+y.
      if (params.length() > 0) {
        params.append('&');
      }
      // A null value is encoded as empty, giving "name=".
      params.append(URLEncoder.encode(name, "UTF-8")).append('=')
          .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    } catch (final UnsupportedEncodingException e) {
      ReportLogger.logError("HttpRequest - addParam: " + e.toString());
    }
  }

  String encoded() {
    return params.toString();
  }
}
