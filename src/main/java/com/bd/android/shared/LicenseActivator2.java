/*
 * Keeps a single instance over SettingsStore and derives every answer from the store's premium
 * flag. setSuspended stores that flag and then pushes the resulting status to each registered
 * LicenseListener2 in turn.
 */
package com.bd.android.shared;

import android.content.Context;

import java.util.Vector;

/**
 * Feature and module state that follows the product license: setSuspended(true) when the
 * product license is premium allows them (status 200), false does not (status 201).
 */
public final class LicenseActivator2 {
  private static LicenseActivator2 instance = null;
  private final SettingsStore store;
  private final Vector<LicenseListener2> listeners = new Vector<LicenseListener2>();

  private LicenseActivator2(final Context context) {
    store = SettingsStore.getInstance(context);
  }

  /**
   * Only the first call with a non-null context creates the instance. Until then it answers null,
   * and contexts passed later are ignored.
   */
  public static synchronized LicenseActivator2 getInstance(final Context context) {
    if (instance == null && context != null) {
      instance = new LicenseActivator2(context);
    }
    return instance;
  }

  public static synchronized boolean isInitialized() {
    return instance != null;
  }

  /** True when the stored SDK license names modules. */
  public static boolean hasFlags() {
    // Answers false when no store is available yet, and needs no context to do so.
    final SettingsStore settings = SettingsStore.peekInstance();
    return settings != null && settings.getSdkLicense().info.length() > 0;
  }

  public void setSuspended(final boolean suspended) {
    store.setPremium(suspended);
    final int status = getStatus(0);
    // Iterates over a copy, so a listener that adds listeners during onResult does not break the
    // loop.
    for (final LicenseListener2 listener : new Vector<LicenseListener2>(listeners)) {
      listener.onResult(status);
    }
  }

  /**
   * The module number is not consulted. Like isFeatureEnabled and getStatus, the answer comes from
   * the premium flag alone.
   */
  public boolean isModuleAllowed(final int module) {
    return store.isPremium();
  }

  public boolean isFeatureEnabled(final int sdk, final int flags) {
    return store.isPremium();
  }

  public int getStatus(final int sdk) {
    return store.isPremium() ? 200 : 201;
  }

  public void addListener(final LicenseListener2 listener) {
    listeners.add(listener);
  }
}
