/*
 * Mutable holder that LicenseClient fills in; on failure the body stays null.
 */
package com.bd.android.shared;

/**
 * Status code and body of one HTTP exchange; a connection that fails gives statusCode -109.
 */
public final class HttpResponse {
  public int statusCode = -109;
  public String body = null;
}
