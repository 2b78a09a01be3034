/*
 * Every public method funnels into the private post, which opens one HttpURLConnection, writes the
 * bytes with the given Content-Type and reads the reply. send and execute use the URL fixed at
 * build time, while post and uploadFile take their own. Failures never reach callers: they are
 * logged, and an HttpResponse keeping its default status is answered.
 */
package com.bd.android.shared;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's one HTTP client: posts a body and answers the status code and body of the reply.
 */
public final class LicenseClient {
  private final String url;

  LicenseClient(final String url) {
    this.url = url;
  }

  public HttpResponse post(final String url, final String body) {
    // The string is encoded as UTF-8 and labelled as JSON.
    return post(url, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  public HttpResponse send(final String body) {
    return post(url, body);
  }

  public HttpResponse execute(final HttpRequest request) {
    return post(url, "application/x-www-form-urlencoded",
        request.encoded().getBytes(StandardCharsets.UTF_8));
  }

  public HttpResponse uploadFile(final String url, final File file) {
    // The whole file is read into memory before sending; try-with-resources closes the stream even
    // when reading fails.
    try (InputStream in = new FileInputStream(file)) {
      return post(url, "application/octet-stream", readAll(in));
    } catch (final Exception e) {
      ReportLogger.logError("LicenseClient - uploadFile: " + e.toString());
      return new HttpResponse();
    }
  }

  private static HttpResponse post(final String url, final String type, final byte[] data) {
    final HttpResponse response = new HttpResponse();
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Connect and each read give up after 30 s, so one call can block for a long time and
      // belongs off the main thread.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", type);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(data);
      }
      final int code = connection.getResponseCode();
      // Codes of 400 and above carry their body in the error stream, which may be null; the body
      // is then "". The status is set only after the body is read, so a failed read leaves -109.
      final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      response.body = in == null ? "" : new String(readAll(in), "UTF-8");
      response.statusCode = code;
    } catch (final Exception e) {
      ReportLogger.logError("LicenseClient - post: " + e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return response;
  }

  private static byte[] readAll(final InputStream in) throws java.io.IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
