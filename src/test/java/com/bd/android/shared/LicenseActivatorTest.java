/*
 * Robolectric tests of LicenseActivator against a shared stub server. Each test creates the
 * activator through init, whose listener appends status codes to results. The tests then check
 * those codes, the stored licence state, the requests the server received and the alarm left
 * behind. Most tests first wait for the answer to init's own request, so that it does not mix with
 * later ones.
 */
package com.bd.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {
  private static StubServer server;
  private Application app;
  /**
   * A Vector, because Wait.until reads it while listener calls may add to it from another thread.
   */
  private final List<Integer> results = new Vector<Integer>();

  @BeforeClass
  public static void startServer() throws Exception {
    // One server serves the whole class. Its received lists grow across tests, so the checks
    // compare sizes or take the last entry.
    server = StubServer.shared();
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Creates the device id before any activator needs it, as BDApplication does at start-up.
    SharedUtils.getDeviceId2(app);
  }

  private LicenseActivator init(final String key) throws Exception {
    // Same credentials and arrays in every test; only the key changes, and results::add receives
    // every status code.
    return LicenseActivator.init(app, key, "user@example.com", "token", new int[] {1},
        new int[] {7}, "CLIENT", results::add, true);
  }

  @Test
  public void refusedKeyIsStoredWithNoTimeLeftReportedAndRecheckedDaily() throws Exception {
    final LicenseActivator activator = init("ABCDEFG");
    // The two codes differ: the listener hears 201 for the refused key, while getStatus reports
    // 202.
    Wait.until(() -> !results.isEmpty());
    assertEquals(Integer.valueOf(201), results.get(0));
    assertEquals(202, activator.getStatus());
    assertEquals(0, activator.getDaysLeft());
    assertEquals("invalid", activator.getLicense());

    // The refusal is also reported to the server as expired, together with the login given to
    // init.
    Wait.until(() -> !server.received("MOBILE_UPDATE_LICENSE_STATUS").isEmpty());
    final JSONObject update = server.received("MOBILE_UPDATE_LICENSE_STATUS").get(0);
    assertEquals("LICENSE_EXPIRED", update.getString("LICENSE_STATUS"));
    assertEquals("user@example.com", update.getJSONObject("USER_CREDENTIALS").getString("USER_NAME"));

    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // The next scheduled alarm must target the shared AlarmReceiver with the PRODUCT_LICENSE
    // action, the same broadcast checkWindowAndOffline sends by hand.
    final Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
    assertEquals("com.bd.android.shared.action.PRODUCT_LICENSE", alarm.getAction());
  }

  /** The serial sent is the upper-cased key's MD5; a 32-character value goes as it is. */
  @Test
  public void requestCarriesHashedSerialsAndCredentials() throws Exception {
    final LicenseActivator activator = init("abc-1");
    // Two entries give a single serial: the null entry adds nothing, and the 32-character value
    // goes unhashed.
    final JSONObject request = activator.buildRequest(LicenseAction.CHECK,
        new String[] {null, "0123456789ABCDEF0123456789ABCDEF"});
    assertEquals("CHECK", request.getString("event"));
    assertEquals("user@example.com", request.getString("login"));
    assertEquals(0, request.getInt("fetch_new"));
    assertEquals(1, request.getJSONArray("serials").length());
    // The request that init sent carries the hash of the upper-cased key, so 'abc-1' becomes
    // 'ABC-1' before hashing.
    Wait.until(() -> !results.isEmpty());
    final JSONObject sent = server.received.get(server.received.size() - 1);
    assertEquals(Hashing.hash(HashAlgorithm.MD5, "ABC-1", true), sent.getJSONArray("serials").getString(0));
  }

  private static JSONObject serial(final String md5, final String status, final int partner,
      final JSONArray modules) throws Exception {
    // Times are in seconds, and first_time lies 10 × 86400 seconds, that is ten days, in the past.
    return new JSONObject().put("md5", md5).put("status", status).put("partner", partner)
        .put("first_time", System.currentTimeMillis() / 1000 - 10 * 86400).put("license", status)
        .put("modules", modules);
  }

  private static JSONArray module(final int id, final String status, final int days) throws Exception {
    return new JSONArray().put(new JSONObject().put("id", id).put("status", status)
        .put("interval", days).put("first_time", 0));
  }

  private static String answer(final JSONObject... serials) throws Exception {
    return new JSONObject().put("status", "OK").put("server_time", System.currentTimeMillis() / 1000)
        .put("serials", new JSONArray(java.util.Arrays.asList(serials))).toString();
  }

  @Test
  public void parseResponseRules() throws Exception {
    final LicenseActivator activator = init("KEY1234");
    Wait.until(() -> !results.isEmpty());
    final JSONObject request = activator.buildRequest(LicenseAction.CHECK, new String[] {"A"});
    // The allowed partner and the used module are read from a real request, so the answers below
    // use ids the activator accepts.
    final int partner = request.getInt("partner_id");
    final int used = request.getJSONArray("used_modules").getInt(0);
    final String[] sent = {"S1"};

    // the used module with the most time left wins, unused modules are skipped
    assertEquals(200, activator.parseResponse(answer(
        serial("S1", "valid", partner, module(used, "valid", 30)),
        serial("S2", "valid", partner, module(used, "valid", 60)),
        serial("S3", "valid", partner, module(used + 1000, "valid", 900))), sent));
    // S2 wins because S3's 900 days sit on a module id that is not in used_modules. S2's 60 days,
    // minus the ten days since first_time, leave 50.
    assertEquals("S2", activator.store.getProductLicense().serialHash);
    assertEquals(50, activator.getDaysLeft());
    assertEquals(200, activator.getStatus());

    // an expired serial alone is kept with no time left
    activator.store.saveProductLicense(new LicenseInfo());
    // The stored licence is cleared first. parseResponse still returns 200 for a well-formed
    // answer with an expired serial; the expiry shows only in getStatus.
    assertEquals(200, activator.parseResponse(answer(
        serial("S4", "expired", partner, module(used, "valid", 30))), null));
    assertEquals(202, activator.getStatus());

    // a sent serial of a partner not allowed ends at once with 201
    assertEquals(201, activator.parseResponse(answer(
        serial("S1", "valid", partner + 1, module(used, "valid", 30))), sent));
    // a sent serial with no used module is 201 as well
    assertEquals(201, activator.parseResponse(answer(
        serial("S1", "valid", partner, module(used + 1000, "valid", 30))), sent));

    // missing fields and bad answers give -202
    assertEquals(-202, activator.parseResponse("{\"status\":\"FAILED\"}", sent));
    // An empty serials array counts as a bad answer, not as a refusal.
    assertEquals(-202, activator.parseResponse("{\"status\":\"OK\",\"serials\":[]}", sent));
    final JSONObject noModules = serial("S1", "valid", partner, module(used, "valid", 30));
    noModules.remove("modules");
    assertEquals(-202, activator.parseResponse(answer(noModules), sent));
    assertEquals(-202, activator.parseResponse("not json", sent));
  }

  @Test
  public void checkWindowAndOffline() throws Exception {
    final LicenseActivator activator = init("KEY7777");
    Wait.until(() -> !results.isEmpty());
    final LicenseInfo licence = new LicenseInfo();
    licence.serialHash = "S9";
    licence.remaining = 86400000L;
    // remaining is in milliseconds (86400000 is one day), and a check one hour ago falls inside
    // the window, so no request is made.
    licence.checkTime = System.currentTimeMillis() - 3600000L;
    activator.store.saveProductLicense(licence);

    // checked an hour ago: answered from storage without a request
    final int before = server.received.size();
    results.clear();
    activator.checkLicense(results::add);
    // No wait is needed here: the answer from storage reaches the listener before checkLicense
    // returns.
    assertEquals(Integer.valueOf(200), results.get(0));
    assertEquals(before, server.received.size());

    // checked two days ago: asked again, and the server refuses the key
    licence.checkTime = System.currentTimeMillis() - 2 * 86400000L;
    activator.store.saveProductLicense(licence);
    results.clear();
    // Fires the licence alarm by hand, as AlarmManager would once a day.
    new AlarmReceiver().onReceive(app, new Intent("com.bd.android.shared.action.PRODUCT_LICENSE"));
    activator.checkLicense(results::add);
    Wait.until(() -> !results.isEmpty());
    assertEquals(Integer.valueOf(201), results.get(0));
    // The server refuses this key, and at least one new request has reached it.
    assertTrue(server.received.size() > before);

    // offline: nothing is sent and the listener hears -109
    for (final NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getAllNetworkInfo()) {
      // Every known network is marked disconnected, so isNetworkAvailable reports false.
      shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }
    assertFalse(SharedUtils.isNetworkAvailable(app));
    results.clear();
    init("KEY8888");
    // -109 is delivered during init itself, so no Wait is needed.
    assertEquals(Integer.valueOf(-109), results.get(0));
    // With no network, buildRequest yields null instead of a request.
    assertNull(activator.buildRequest(LicenseAction.CHECK, null));
  }
}
