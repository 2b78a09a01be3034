/*
 * Drives AntiTheftManager, LoginSync and the cloud receivers against the stub server. It covers
 * login and logout, Google token refresh, PIN and buddy upload, feature switches and licence
 * results, phone states, login status codes and alarm-driven retries. Each test starts a fresh SDK
 * through FreshSdk.start and registers the owner on the server with the MD5 of the password.
 * Asynchronous callbacks add their status codes to results, and tests poll that list with
 * Wait.until. Tests that replace a stub route register the normal cloud routes again in finally,
 * so later tests see them.
 */
package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bd.android.shared.Hashing;
import com.bd.android.shared.LicenseActivator2;
import com.syrito.stub.CloudStub;
import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Account login and logout, PIN, buddy, switches and licence results, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftAccountTest {
  private static StubServer server;
  private Application app;
  private SettingsManager settings;
  private AntiTheftManager manager;
  /**
   * Filled by asynchronous login callbacks in arrival order; read only after Wait.until has seen
   * the expected size.
   */
  private final List<Integer> results = new ArrayList<Integer>();

  @BeforeClass
  public static void startServer() throws Exception {
    server = StubServer.shared();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    manager = FreshSdk.start();
    settings = SettingsManager.getInstance(null);
    // The server maps an email to the MD5 of its password, and logins send that hash, never the
    // plain text.
    server.accounts.put("owner@example.com", Hashing.md5("secret"));
  }

  /**
   * Answers the newest request and throws if none was received.
   */
  private static JSONObject last(final List<JSONObject> requests) {
    return requests.get(requests.size() - 1);
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void loginThenLogout() throws Exception {
    // The callback gets 200 on success, and the server records the issued token against the
    // account.
    manager.login("owner@example.com", Hashing.md5("secret"), "My phone", "own", "CLIENT", results::add);
    Wait.until(() -> !results.isEmpty());
    assertEquals(Integer.valueOf(200), results.get(0));
    final String token = manager.getStoredToken();
    assertEquals("owner@example.com", server.tokens.get(token));
    assertEquals("My phone", last(server.received("MOBILE_LOGIN")).getJSONObject("LOGIN").getString("PHONE_NAME"));

    // After checkLogin the server no longer knows the token, and the manager keeps neither the
    // token nor the account name.
    AntiTheftManager.checkLogin(results::add);
    Wait.until(() -> results.size() == 2);
    assertEquals(Integer.valueOf(200), results.get(1));
    assertFalse(server.tokens.containsKey(token));
    assertNull(manager.getStoredToken());
    assertNull(manager.getAccountName());
  }

  @Test
  public void googleLoginRetriesDailyWithAFreshToken() throws Exception {
    // A google login sends an OAuth token as the credential and schedules a repeating alarm every
    // 86400000 ms, which is one day.
    manager.login("someone@gmail.com", "old-token", null, "google", "CLIENT", results::add);
    Wait.until(() -> !results.isEmpty());
    assertEquals(Integer.valueOf(200), results.get(0));
    final ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    assertEquals(86400000L, alarm.getIntervalMs());

    // The receiver asks AccountManager for a token under exactly this scope, so the fresh token
    // must be registered with it.
    final String scope = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    final Account account = new Account("someone@gmail.com", "com.google");
    final AccountManager accounts = AccountManager.get(app);
    shadowOf(accounts).addAccount(account);
    accounts.setAuthToken(account, scope, "fresh-token");
    // Setting the last sync to 0 makes the receiver treat the sync as due.
    settings.setUsernameLastSync(0);
    // Replays the alarm's saved intent, as the system would when the alarm fires.
    new UsernameSyncReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    Wait.until(() -> "fresh-token".equals(settings.getUserCredential()));
    // The fresh token travels in the USER_PASSWORD_MD5 field of a new login request.
    assertEquals("fresh-token", last(server.received("MOBILE_LOGIN")).getJSONObject("LOGIN").getString("USER_PASSWORD_MD5"));
  }

  @Test
  public void pinAndBuddyReachTheCloud() throws Exception {
    assertEquals(200, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
    manager.setPassword("2468");
    manager.setBuddyNumber("0712 345 678");
    // The PIN and the buddy number each send one MOBILE_XTRA request, so the PIN is second to last
    // and the buddy last.
    Wait.until(() -> server.received("MOBILE_XTRA").size() >= 2);
    final List<JSONObject> sent = server.received("MOBILE_XTRA");
    assertEquals("2468", sent.get(sent.size() - 2).getString("k"));
    // Spaces are stripped from the buddy number both in the request and in what the manager keeps.
    assertEquals("0712345678", last(sent).getString("b"));
    // Each request authenticates with the stored token.
    assertEquals(manager.getStoredToken(), last(sent).getJSONObject("USER_CREDENTIALS").getString("USER_TOKEN"));
    assertTrue(manager.hasPassword());
    assertTrue(manager.checkPassword("2468"));
    assertFalse(manager.checkPassword("2469"));
    assertEquals("0712345678", manager.getBuddyNumber());
  }

  @Test
  public void switchesDeviceAdminAndLicenceResults() throws Exception {
    final List<Integer> events = new ArrayList<Integer>();
    manager.addListener(events::add);
    // Locking needs SMS enabled, so toggling the switch toggles isLockAllowed.
    manager.setSmsEnabled(true);
    assertTrue(manager.isLockAllowed());
    manager.setSmsEnabled(false);
    assertFalse(manager.isLockAllowed());
    manager.setSmsEnabled(true);

    // Licence result 201 turns the checked feature off and forbids locking, and 200 allows it
    // again.
    manager.onResult2(201);
    assertFalse(LicenseActivator2.getInstance(app).isFeatureEnabled(102, 6080));
    assertFalse(manager.isLockAllowed());
    manager.onResult2(200);
    assertTrue(manager.isLockAllowed());
    manager.onResult2(-1);
    // Listeners got one event per result in call order: 716 for 201, 715 for 200 and 717 for -1.
    assertEquals(List.of(716, 715, 717), events);

    // Opens the system add-device-admin screen; the admin being enabled later reaches listeners as
    // event 713.
    manager.requestDeviceAdmin(app);
    final Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
    new DeviceAdminStatusReceiver().onEnabled(app, new Intent());
    assertEquals(Integer.valueOf(713), events.get(3));
  }

  @Test
  public void phoneStates() {
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // No phone radio gives 3; with GSM, an absent SIM gives 4, a PUK-locked one 5, a ready one 1
    // and an unknown state 6.
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertEquals(3, manager.getPhoneState());
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    assertEquals(4, manager.getPhoneState());
    shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_PUK_REQUIRED);
    assertEquals(5, manager.getPhoneState());
    shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    assertEquals(1, manager.getPhoneState());
    shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
    assertEquals(6, manager.getPhoneState());
  }

  @Test
  public void loginStatusCodes() throws Exception {
    // A null email fails with 707, and a wrong hash gets 401 from the server.
    assertEquals(707, LoginSync.sendLoginRequest(null, "x", "Phone", "own", "CLIENT"));
    assertEquals(401, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("wrong"), "Phone", "own", "CLIENT"));
    try {
      // An OK answer without the expected body gives -107, and a FAILED status gives -108.
      server.add("/lv2/login", (srv, path, body) -> "{\"status_message\":\"OK\"}");
      assertEquals(-107, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
      server.add("/lv2/login", (srv, path, body) -> "{\"status_message\":\"FAILED\",\"response\":{\"response\":\"busy\"}}");
      assertEquals(-108, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
    } finally {
      // Restores the normal routes even when an assertion above fails.
      CloudStub.register(server);
    }
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Marks every network as disconnected, so the login answers -109 and no token is stored.
    for (final NetworkInfo info : cm.getAllNetworkInfo()) {
      shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
          info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
    }
    assertEquals(-109, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
    assertNull(settings.getUserToken());
  }

  @Test
  public void failedPinUpdateIsRetriedByAlarm() throws Exception {
    assertEquals(200, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
    final String token = settings.getUserToken();
    // Dropping the token on the server makes the next PIN upload fail.
    server.tokens.remove(token);
    final int before = server.received("MOBILE_XTRA").size();
    manager.setPassword("8642");
    // Waits for both the failed send and the retry alarm it schedules.
    Wait.until(() -> server.received("MOBILE_XTRA").size() > before && !alarms().getScheduledAlarms().isEmpty());
    final ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
    // The retry repeats every 15 minutes, and its intent carries the PIN_UPDATE action.
    assertEquals(15 * 60 * 1000L, retry.getIntervalMs());
    final Intent intent = shadowOf(retry.operation).getSavedIntent();
    assertEquals("com.lantavia.antitheft.intent.action.PIN_UPDATE", intent.getAction());

    // Once the token is valid again, replaying the alarm sends the pending PIN and cancels the
    // alarm.
    server.tokens.put(token, "owner@example.com");
    new CloudMessageManager().onReceive(app, intent);
    assertEquals("8642", last(server.received("MOBILE_XTRA")).getString("k"));
    assertTrue(alarms().getScheduledAlarms().isEmpty());

    // A throwing route makes the registration-id upload fail and schedule a retry; replaying that
    // retry after the routes are restored stores the id.
    server.add("/lv2/cloud", (srv, path, body) -> {
      throw new IllegalStateException("down");
    });
    try {
      CloudMessageManager.sendC2dmUpdate("reg-7");
    } finally {
      CloudStub.register(server);
    }
    new CloudMessageManager().onReceive(app, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
    assertEquals("reg-7", settings.getC2dmToken());
  }
}
