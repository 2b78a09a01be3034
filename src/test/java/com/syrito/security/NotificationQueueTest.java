/*
 * Feeds NotificationQueue scan and privacy results and reads the results back from the shadow
 * notification and alarm managers. A lone privacy result is held and an alarm about 30 s out is
 * set. A scan result for the same package releases one notification, and a threat posts at once
 * under the antimalware tag. Notifications are keyed by tag and StringHasher.hashString of the
 * package. The test sends the captured alarm's PendingIntent itself and idles the main looper so
 * that its receiver runs.
 */
package com.syrito.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lantavia.clueful.sdk.CluefulResult;
import com.lantavia.scanner.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Scan and privacy results per package become one notification; the alarm flushes lone ones. */
@RunWith(RobolectricTestRunner.class)
public class NotificationQueueTest {
  @Test
  public void resultsForOnePackageGiveOneNotification() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notes =
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final long start = System.currentTimeMillis();
    // a lone result waits for the alarm
    NotificationQueue.addCluefulResult(new CluefulResult("com.example.lone"));
    final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    // The alarm is due 30,000 ms after the first result, with 1,000 ms allowed for the time the
    // calls take.
    assertTrue(Math.abs(alarm.triggerAtTime - start - 30000) < 1000);
    assertEquals(0, notes.size());
    // a clean scan and a privacy result for one package: one notification, the privacy one
    NotificationQueue.addScanResult(new ScanResult("com.example.one", 0));
    NotificationQueue.addCluefulResult(new CluefulResult("com.example.one"));
    assertEquals(1, notes.size());
    // The clean scan adds no notification of its own; the one posted is the privacy one, under tag
    // clueful and the package's hash.
    assertNotNull(notes.getNotification("clueful", StringHasher.hashString("com.example.one")));
    // a threat is told at once, and its privacy result adds nothing
    NotificationQueue.addScanResult(new ScanResult("com.example.bad", 2));
    assertNotNull(notes.getNotification("antimalware", StringHasher.hashString("com.example.bad")));
    NotificationQueue.addCluefulResult(new CluefulResult("com.example.bad"));
    // The two notifications are com.example.one's and the threat for com.example.bad.
    assertEquals(2, notes.size());
    // an alarm before 30 s keeps the lone result and sets the next alarm
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, notes.size());
    final ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
    // Sleeps until 31 s after start so that the lone result is older than 30 s; Math.max keeps the
    // sleep from going negative if that time has already passed.
    Thread.sleep(Math.max(0, start + 31000 - System.currentTimeMillis()));
    next.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, notes.size());
    assertNotNull(notes.getNotification("clueful", StringHasher.hashString("com.example.lone")));
  }
}
