/*
 * Checks the PIN overlay that LockScreen adds to the window manager. An uninstall attempt seen in
 * a log line, a lock request with an action, or a locked app found by PollingService brings the
 * overlay up, and the right PIN hides it. Each test restarts the SDK, resets LockScreen's last
 * check and sets PIN 1234. type() presses keypad buttons on the newest overlay and answers the PIN
 * field. The static LockScreen.showing flag and the window manager's view list tell whether the
 * overlay is up.
 */
package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lantavia.antitheft.sdk.applock.AppLockManager;
import com.lantavia.antitheft.sdk.applock.PollingService;
import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The PIN overlay: uninstall protection and app lock, and its PIN rules. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftLockScreenTest {
  /**
   * Index i holds the button for digit i, so digit - '0' picks the right key.
   */
  private static final int[] KEYS = {ViewIds.keypad0, ViewIds.keypad1, ViewIds.keypad2, ViewIds.keypad3, ViewIds.keypad4,
      ViewIds.keypad5, ViewIds.keypad6, ViewIds.keypad7, ViewIds.keypad8, ViewIds.keypad9};
  private Application app;
  private SettingsManager settings;

  @BeforeClass
  public static void startServer() throws Exception {
    StubServer.shared();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    FreshSdk.start();
    LockScreen.resetLastCheck();
    settings = SettingsManager.getInstance(null);
    settings.setPassword("1234");
  }

  private List<View> overlays() {
    final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return windows.getViews();
  }

  /** Types digits on the overlay's keypad and answers the PIN field's text. */
  private String type(final String digits) {
    // Always types on the most recently added overlay.
    final View overlay = overlays().get(overlays().size() - 1);
    for (final char digit : digits.toCharArray()) {
      overlay.findViewById(KEYS[digit - '0']).performClick();
    }
    return ((EditText) overlay.findViewById(ViewIds.pinField)).getText().toString();
  }

  @Test
  public void uninstallAttemptInLogcatShowsPinOverlayThatHidesOnCorrectPin() throws Exception {
    final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setActiveAdmin(settings.getAdminComponent());
    final UninstallWatcher watcher = Robolectric.buildService(UninstallWatcher.class).create().get();
    // A log line starting a DELETE of this package in the uninstaller makes the overlay appear.
    watcher.handleLogLine("I/ActivityManager( 61): START {act=android.intent.action.DELETE dat=package:"
        + app.getPackageName() + " cmp=com.android.packageinstaller/.UninstallerActivity} from pid 3");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(LockScreen.showing);
    assertEquals(1, overlays().size());

    // A wrong PIN of the stored length clears the field and keeps the overlay.
    assertEquals("", type("1235"));
    assertTrue(LockScreen.showing);
    // The right PIN hides the overlay and deactivates the device admin.
    type("1234");
    assertFalse(LockScreen.showing);
    assertTrue(overlays().isEmpty());
    assertFalse(dpm.isAdminActive(settings.getAdminComponent()));
  }

  @Test
  public void refusedLockLeavesTheShownActionToThePin() throws Exception {
    // Two requests in a row leave one overlay, and the PIN runs the action it was shown for,
    // starting ACTION_DELETE.
    LockScreen.lockWithAction(app, 101);
    LockScreen.lockWithAction(app, 105);
    shadowOf(Looper.getMainLooper()).idle();
    type("1234");
    assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
    assertFalse(LockScreen.showing);
  }

  @Test
  public void lockedAppBringsTheOverlay() throws Exception {
    final ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
    final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = mail;
    task.baseActivity = mail;
    // The running task list puts the mail app in front, where polling will find it.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

    shadowOf(app).clearStartedServices();
    // Locking an app starts PollingService, which is then run by hand.
    AppLockManager.getInstance(app).setLocked("com.example.mail", true);
    final Intent start = shadowOf(app).getNextStartedService();
    assertEquals(PollingService.class.getName(), start.getComponent().getClassName());
    Robolectric.buildService(PollingService.class, start).create().startCommand(0, 1);
    // The polling runs in the background, so the test waits for the overlay.
    Wait.until(() -> LockScreen.showing);
    assertEquals(mail, LockScreen.instance.lockedComponent);
    type("1234");
    assertFalse(LockScreen.showing);
    // Stops the monitor; locking and then unlocking leaves the package unlocked.
    PollingService.monitor.stop();
    AppLockManager.getInstance(app).setLocked("com.example.mail", true);
    AppLockManager.getInstance(app).setLocked("com.example.mail", false);
    assertFalse(AppLockManager.getInstance(app).isLocked("com.example.mail"));
  }

  @Test
  public void wrongPinClearsAtItsLengthOrEightDigits() throws Exception {
    LockScreen.lockWithAction(app, 103);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("123", type("123"));
    final View overlay = overlays().get(0);
    // Delete removes the last digit, and a wrong entry clears once it reaches the PIN's length, as
    // 12 plus 99 makes four digits.
    overlay.findViewById(ViewIds.keypadDelete).performClick();
    assertEquals("12", ((EditText) overlay.findViewById(ViewIds.pinField)).getText().toString());
    assertEquals("", type("99"));

    // With a ten-digit PIN the field clears at eight digits, the cap, and the overlay stays.
    settings.setPassword("1234567890");
    assertEquals("1234567", type("1234567"));
    assertEquals("", type("8"));
    assertTrue(LockScreen.showing);
  }
}
