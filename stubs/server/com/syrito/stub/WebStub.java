package com.syrito.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers: the URL reputation endpoint of StubServer. It answers from
 * the reputation list its caller fills (domain, without "www.", to the categories it is listed
 * for, e.g. "malware phishing"): a listed domain gets status_code 1 with those categories as
 * status_message, any other domain status_code 0 and "domain_grey":false. Each request is
 * recorded in the server's received list.
 */
public final class WebStub {
  /** Domain to the categories (fraud, malware, phishing, untrusted, spam) it is listed for. */
  public static final Map<String, String> reputation = new ConcurrentHashMap<String, String>();

  private WebStub() {
  }

  static void register(final StubServer server) {
    server.add("/lv2/url_scan", WebStub::scan);
  }

  private static String scan(final StubServer server, final String path, final String body) throws Exception {
    final JSONObject request = new JSONObject(body);
    server.record(request);
    final String url = URLDecoder.decode(request.getString("url"), StandardCharsets.UTF_8.name());
    final int start = url.indexOf("://");
    if (start == -1) {
      return new JSONObject().put("status_code", 2).put("status_message", "bad url").toString();
    }
    String host = url.substring(start + 3).split("[/?#:]", 2)[0].toLowerCase();
    if (host.startsWith("www.")) {
      host = host.substring(4);
    }
    final String listed = reputation.get(host);
    if (listed != null) {
      return new JSONObject().put("status_code", 1).put("status_message", listed).toString();
    }
    return new JSONObject().put("status_code", 0).put("domain_grey", false).toString();
  }
}
