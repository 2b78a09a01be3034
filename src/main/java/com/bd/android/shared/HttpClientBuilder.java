/*
 * Collects one URL and creates a LicenseClient bound to it; setUrl returns the builder so calls
 * can be chained.
 */
package com.bd.android.shared;

/**
 * Builds the HTTP client; the url set here is the one send(body) and execute(request) post to.
 */
public final class HttpClientBuilder {
  private String url = null;

  public HttpClientBuilder setUrl(final String url) {
    this.url = url;
    return this;
  }

  public LicenseClient build() {
    return new LicenseClient(url);
  }
}
