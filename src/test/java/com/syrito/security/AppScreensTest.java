package com.syrito.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bd.android.shared.LicenseActivator2;
import com.lantavia.websecurity.ScanResult;
import com.syrito.security.websecurity.WebSecurityActivity;
import com.syrito.security.websecurity.WebSecurityAlert;
import com.syrito.stub.AccountStub;
import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's screens as a user drives them: licence key, web security, alert, update, rate. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
  @BeforeClass
  public static void server() throws Exception {
    StubServer.shared();
  }

  @Test
  public void licenceKeyNeedsSevenCharactersAndARefusedKeyIsInvalid() throws Exception {
    final Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity3.class)
        .putExtra("START_FOR_HAVE_KEY", true);
    final RegistrationActivity3 activity = Robolectric.buildActivity(RegistrationActivity3.class, intent).setup().get();
    final EditText key = activity.findViewById(R.id.registration_key);
    final Button activate = activity.findViewById(R.id.registration_activate);
    key.setText("ABCDEF");
    assertFalse(activate.isEnabled());
    key.setText("ABCDEFG");
    assertTrue(activate.isEnabled());
    activate.performClick();
    final String invalid = activity.getString(R.string.LicenseActivity_invalid_key);
    Wait.until(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
    shadowOf(Looper.getMainLooper()).idle();
    // the progress dialog went and took the key with it; the screen stays
    assertEquals("", key.getText().toString());
    assertFalse(activate.isEnabled());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void webSecurityToggleRunsTheServiceOnlyWithTheLicence() {
    final Application app = RuntimeEnvironment.getApplication();
    final WebSecurityActivity activity = Robolectric.buildActivity(WebSecurityActivity.class).setup().get();
    final ToggleButton toggle = activity.findViewById(R.id.web_security_onOff);
    final TextView status = activity.findViewById(R.id.web_security_text_view_module);
    final String on = activity.getString(R.string.web_security_activity_module_status, activity.getString(R.string.ON_log));
    // without the licence a tap stops the service and the switch stays off
    toggle.performClick();
    assertFalse(toggle.isChecked());
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals("com.lantavia.websecurity.WebSecurityService",
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    LicenseActivator2.getInstance(app).setSuspended(true);
    shadowOf(app).clearStartedServices();
    toggle.performClick();
    assertTrue(toggle.isChecked());
    assertEquals(on, status.getText().toString());
    final Intent started = shadowOf(app).getNextStartedService();
    assertEquals("com.lantavia.websecurity.WebSecurityService", started.getComponent().getClassName());
    toggle.performClick();
    assertFalse(toggle.isChecked());
    assertEquals("com.lantavia.websecurity.WebSecurityService",
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void maliciousResultOpensTheAlertAndProceedWhitelists() {
    final Application app = RuntimeEnvironment.getApplication();
    final String url = "http://bad.example/";
    // a clean result opens nothing
    app.sendBroadcast(scanResult(url, 1));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    app.sendBroadcast(scanResult(url, 4));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("about:blank", shadowOf(app).getNextStartedActivity().getDataString());
    final Intent alertIntent = shadowOf(app).getNextStartedActivity();
    assertEquals(WebSecurityAlert.class.getName(), alertIntent.getComponent().getClassName());
    final WebSecurityAlert alert = Robolectric.buildActivity(WebSecurityAlert.class, alertIntent).setup().get();
    final TextView description = alert.findViewById(R.id.textViewWebSecurityAlertDescription);
    assertTrue(description.getText().toString().contains(alert.getString(R.string.web_security_malicious)));
    alert.findViewById(R.id.textViewWebSecurityAlertProceedToSite).performClick();
    assertEquals(url, shadowOf(alert).getNextStartedActivity().getDataString());
    assertTrue(alert.isFinishing());
    final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("websecurity_sdk.db").getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    try (Cursor cursor = db.rawQuery("SELECT URL FROM WHITELIST_SDK WHERE URL = ?", new String[] {url})) {
      assertTrue(cursor.moveToFirst());
    }
  }

  private static Intent scanResult(final String url, final int status) {
    final ScanResult result = new ScanResult();
    result.statusCode = 200;
    result.statuses = new ArrayList<Integer>(Arrays.asList(status));
    result.url = url;
    return new Intent("com.lantavia.websecurity.URL_SCAN_RESULT").setPackage("com.syrito.security")
        .putExtra("URL_RESULT", result);
  }

  @Test
  public void newerVersionNotifiesOnceInFiveDays() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final StubServer server = StubServer.shared();
    AccountStub.latestVersion = 2;
    // the daily alarm runs the check
    new AlarmReceiver().onReceive(app, new Intent());
    Wait.until(() -> shadowOf(manager).getNotification(8) != null);
    assertEquals(1, server.received("MOBILE_CHECK_VERSION").get(0).getInt("VERSION_CODE"));
    // a check the next day finds the same version: no second notification
    manager.cancelAll();
    final AppPreferences prefs = AppPreferences.getInstance(app);
    prefs.setLastCheckUpdateTime(0L);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    new UpdateChecker().startCheck(app);
    assertEquals(2, server.received("MOBILE_CHECK_VERSION").size());
    assertNull(shadowOf(manager).getNotification(8));
  }

  @Test
  public void rateDialogOpensTheMarketPage() {
    final RateDlg dialog = Robolectric.buildActivity(RateDlg.class).setup().get();
    dialog.findViewById(R.id.rate_dlg_confirm).performClick();
    final Intent market = shadowOf(dialog).getNextStartedActivity();
    assertNotNull(market);
    assertEquals("market://details?id=com.syrito.security", market.getDataString());
    assertTrue(dialog.isFinishing());
  }
}
