package com.syrito.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers (licence, mobile, cloud, account, URL reputation, update and
 * log servers), which can't be had here. One small HTTP server on loopback only, at a port its
 * caller gives (0 picks a free one). The app reaches it through the "server" system property.
 * This file holds the licence part, which refuses every serial, the licence-status update and the
 * log upload; CloudStub, WebStub and AccountStub add the other endpoints.
 */
public final class StubServer {
  /** Answers one request: the body sent and the path; returns the reply body. */
  public interface Endpoint {
    String answer(StubServer server, String path, String body) throws Exception;
  }

  /** An answer that starts with this is sent as a 302 redirect to the rest of it. */
  public static final String REDIRECT = "redirect:";

  private static StubServer shared = null;

  private final HttpServer http;
  private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
  /** Account name to password MD5, as created through the account endpoint or by a test. */
  public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
  /** Tokens handed out at login, to the account name they belong to. */
  public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
  /** Every JSON request that the licence, cloud and mobile endpoints took, oldest first. */
  public final List<JSONObject> received = new ArrayList<JSONObject>();
  /** Every log file uploaded. */
  public final List<String> logs = new ArrayList<String>();

  public StubServer(final int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    endpoints.put("/lv2/use_keys", StubServer::licence);
    endpoints.put("/lv2/mobile", StubServer::mobile);
    endpoints.put("/lv2/log_report", StubServer::logReport);
    CloudStub.register(this);
    WebStub.register(this);
    AccountStub.register(this);
    http.createContext("/", this::handle);
    http.start();
  }

  /**
   * One server for this JVM on a free port, with the "server" setting pointed at it. Call it before
   * the app's classes first read the setting.
   */
  public static synchronized StubServer shared() throws IOException {
    if (shared == null) {
      shared = new StubServer(0);
      System.setProperty("server", shared.baseUrl());
    }
    return shared;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void add(final String path, final Endpoint endpoint) {
    endpoints.put(path, endpoint);
  }

  public void stop() {
    http.stop(0);
  }

  /** The requests received with the given action field, oldest first. */
  public synchronized List<JSONObject> received(final String action) {
    final List<JSONObject> found = new ArrayList<JSONObject>();
    for (final JSONObject request : received) {
      if (action.equals(request.optString("action"))) {
        found.add(request);
      }
    }
    return found;
  }

  public synchronized void record(final JSONObject request) {
    received.add(request);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final String query = exchange.getRequestURI().getRawQuery();
    final byte[] reply;
    int code = 200;
    final Endpoint endpoint = endpoints.get(path);
    if (endpoint == null) {
      code = 404;
      reply = "{}".getBytes(StandardCharsets.UTF_8);
    } else {
      String answer;
      try {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (body.isEmpty() && query != null) {
          body = query;
        }
        answer = endpoint.answer(this, path, body);
        if (answer.startsWith(REDIRECT)) {
          exchange.getResponseHeaders().add("Location", answer.substring(REDIRECT.length()));
          code = 302;
          answer = "";
        }
      } catch (final Exception e) {
        code = 500;
        answer = "{\"status_message\":\"" + e + "\"}";
      }
      reply = answer.getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(code, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  static byte[] readAll(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Every serial sent comes back as an invalid serial of the partner that was sent. */
  private static String licence(final StubServer server, final String path, final String body) throws Exception {
    final JSONObject request = new JSONObject(body);
    server.record(request);
    final JSONArray serials = new JSONArray();
    final JSONArray sent = request.optJSONArray("serials");
    for (int i = 0; sent != null && i < sent.length(); i++) {
      serials.put(new JSONObject().put("md5", sent.getString(i)).put("status", "invalid")
          .put("modules", new JSONArray()).put("first_time", 0)
          .put("partner", request.optInt("partner_id", 0)).put("license", "invalid"));
    }
    return new JSONObject().put("status", "OK").put("server_time", System.currentTimeMillis() / 1000)
        .put("serials", serials).toString();
  }

  /** The licence-status update: OK when user name and token are present. */
  private static String mobile(final StubServer server, final String path, final String body) throws Exception {
    final JSONObject request = new JSONObject(body);
    server.record(request);
    final JSONObject credentials = request.optJSONObject("USER_CREDENTIALS");
    final boolean ok = credentials != null && credentials.optString("USER_NAME").length() > 0
        && credentials.optString("USER_TOKEN").length() > 0;
    return new JSONObject().put("status_message", ok ? "OK" : "FAILED").toString();
  }

  private static String logReport(final StubServer server, final String path, final String body) throws Exception {
    synchronized (server) {
      server.logs.add(body);
    }
    return "{\"status_message\":\"OK\"}";
  }
}
