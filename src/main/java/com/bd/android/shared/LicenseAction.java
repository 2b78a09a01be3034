/*
 * Event value buildRequest puts in each license request to the server.
 */
package com.bd.android.shared;

enum LicenseAction {
  CHECK, NEW_SERIAL;
}
