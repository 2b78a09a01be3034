/*
 * onResult runs on the thread that called setSuspended.
 */
package com.bd.android.shared;

/**
 * Hears the feature status that LicenseActivator2 gives: 200 allowed, 201 not allowed.
 */
public interface LicenseListener2 {
  void onResult(int result);
}
