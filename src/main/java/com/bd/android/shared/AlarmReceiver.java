/*
 * Receives one broadcast at a time and acts only on the product license action, starting a license
 * check with no callback.
 */
package com.bd.android.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Daily alarm set by SharedUtils.scheduleDailyAlarm: the product license action rechecks the
 * license.
 */
public final class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // getInstance may answer null; the recheck is then skipped until the next alarm fires.
    final LicenseActivator activator = LicenseActivator.getInstance();
    if (activator != null && "com.bd.android.shared.action.PRODUCT_LICENSE".equals(intent.getAction())) {
      activator.checkLicense(null);
    }
  }
}
