/*
 * Callback receiving a license result code, such as 200, 201, -202 or -109.
 */
package com.bd.android.shared;

public interface LicenseListener {
  void onResult2(int result);
}
