/*
 * Listener that getStatus attaches to its license request; any result only clears the activator's
 * checkPending flag.
 */
package com.bd.android.shared;

final class ActivatorCallback implements LicenseListener {
  final LicenseActivator activator;

  ActivatorCallback(final LicenseActivator activator) {
    this.activator = activator;
  }

  @Override
  public final void onResult2(final int result) {
    activator.checkPending = false;
  }
}
