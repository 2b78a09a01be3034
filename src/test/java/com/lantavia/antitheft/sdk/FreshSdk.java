/*
 * Resets the anti-theft SDK's static state and starts it again on the current Robolectric
 * Application. A leftover polling monitor is stopped, and each listed class's static instance
 * field is nulled by reflection. The lock screen flag is cleared, and only then is the manager
 * initialized and the licence set.
 */
package com.lantavia.antitheft.sdk;

import android.app.Application;

import com.bd.android.shared.LicenseActivator2;
import com.lantavia.antitheft.sdk.applock.AppLockManager;
import com.lantavia.antitheft.sdk.applock.PollingService;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new Application for each test, but the SDK's singletons would keep the
 * first one's context; this drops them so each test starts the SDK on its own Application, as
 * a process start does. The manager is then initialized with the premium licence set.
 */
final class FreshSdk {
  private FreshSdk() {
  }

  static AntiTheftManager start() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    if (PollingService.monitor != null) {
      PollingService.monitor.stop();
      PollingService.monitor = null;
    }
    for (final Class<?> type : new Class<?>[] {AntiTheftManager.class, SettingsManager.class, LockManager.class,
        LocationTracker.class, LockScreen.class, AppLockManager.class}) {
      // Each listed class must declare a static field named instance; if one lacks it,
      // getDeclaredField throws NoSuchFieldException and the start fails.
      final Field field = type.getDeclaredField("instance");
      field.setAccessible(true);
      field.set(null, null);
    }
    LockScreen.showing = false;
    final LicenseActivator2 licence = LicenseActivator2.getInstance(app);
    final AntiTheftManager manager = AntiTheftManager.initialize(app, licence);
    licence.setSuspended(true);
    return manager;
  }
}
