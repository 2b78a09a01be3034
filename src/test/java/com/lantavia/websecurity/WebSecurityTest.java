/*
 * Drives the web security SDK through a browser history that the tests control. History answers
 * queries for the browser's authority, and visit() inserts a row and notifies observers. The
 * running WebSecurityService reads the history, asks the shared StubServer about new http URLs and
 * broadcasts a ScanResult, which the receiver registered in setUp appends to results. Tests wait
 * on results with Wait.until and count stub requests per URL to tell a real scan from a whitelist
 * answer. setUp makes the provider and receiver exist before WebSecurityManager.initialize runs on
 * each test's fresh Application.
 */
package com.lantavia.websecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bd.android.shared.LicenseActivator2;
import com.syrito.stub.StubServer;
import com.syrito.stub.WebStub;
import com.syrito.testing.Wait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WebSecurityTest {
  /**
   * Visits insert into this uri and notify on it, and the restart test counts the service's
   * observers on it.
   */
  static final Uri CHROME_HISTORY = Uri.parse("content://com.android.chrome.browser/bookmarks");

  /** Chrome's history as the browser keeps it: rows in visiting order, the url in column 1. */
  public static class History extends ContentProvider {
    /**
     * Static because Robolectric builds the provider instance itself; every query and insert
     * shares it, and setUp empties it so one test's visits never reach the next.
     */
    static final List<String> urls = new ArrayList<String>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // The cursor takes the caller's projection and fills only column 1 with the url, so a
      // projection of fewer than two columns would throw ArrayIndexOutOfBoundsException; selection
      // and order are ignored, and rows come back in insertion order.
      final MatrixCursor cursor = new MatrixCursor(projection);
      for (final String url : urls) {
        final Object[] row = new Object[projection.length];
        row[1] = url;
        cursor.addRow(row);
      }
      return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      urls.add(values.getAsString("url"));
      // This notification is what wakes the service; an insert without it would leave the new url
      // unscanned.
      getContext().getContentResolver().notifyChange(uri, null);
      return uri;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private Application app;
  private final List<ScanResult> results = new ArrayList<ScanResult>();

  @BeforeClass
  public static void server() throws Exception {
    StubServer.shared();
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    History.urls.clear();
    // The provider and receiver are in place before initialize, so a service started during setUp
    // already finds both.
    Robolectric.setupContentProvider(History.class, "com.android.chrome.browser");
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add((ScanResult) intent.getSerializableExtra("URL_RESULT"));
      }
    }, new IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT"), Context.RECEIVER_NOT_EXPORTED);
    WebSecurityManager.initialize(app);
  }

  private void visit(final String url) {
    final ContentValues values = new ContentValues();
    values.put("url", url);
    app.getContentResolver().insert(CHROME_HISTORY, values);
  }

  /** The service as Android starts it from the last intent sent to it. */
  private ServiceController<WebSecurityService> startedService() {
    // The last matching start intent wins; if none was sent, start stays null and getAction throws
    // NullPointerException.
    Intent start = null;
    for (final Intent intent : shadowOf(app).getAllStartedServices()) {
      if (WebSecurityService.class.getName().equals(intent.getComponent().getClassName())) {
        start = intent;
      }
    }
    assertEquals("START_WEB_SECURITY", start.getAction());
    return Robolectric.buildService(WebSecurityService.class, start).create().startCommand(0, 1);
  }

  private static int scanRequests(final String url) throws Exception {
    final StubServer server = StubServer.shared();
    int n = 0;
    // Holding the server's monitor keeps this walk over received from interleaving with other code
    // that synchronizes on the server.
    synchronized (server) {
      for (final JSONObject request : server.received) {
        // optString gives an empty string for a request without a url, so such requests never
        // count.
        n += url.equals(request.optString("url")) ? 1 : 0;
      }
    }
    return n;
  }

  private static int rows(final WhitelistDatabase db, final String domain) {
    db.open();
    // Each call opens and closes the database itself, so it can sit between whitelist calls on the
    // same instance.
    final Cursor cursor = db.query("WHITELIST_SDK", new String[] {"_id"}, "DOMAIN = '" + domain + "'");
    final int n = cursor.getCount();
    cursor.close();
    db.close();
    return n;
  }

  @Test
  public void visitedUrlsAreScannedAndCleanDomainsWhitelisted() throws Exception {
    WebStub.reputation.put("bad.example", "malware phishing");
    // premium product licence: the licence listener turns protection on, which starts the service
    LicenseActivator2.getInstance(app).setSuspended(true);
    assertTrue(WebSecurityManager.getInstance().isProtectionEnabled());
    startedService();

    // about:blank is not an http url, so it yields no result; that is why the first result is the
    // bad url's.
    visit("about:blank");
    visit("http://www.bad.example/login");
    Wait.until(() -> results.size() == 1);
    assertEquals(200, results.get(0).statusCode);
    assertEquals("http://www.bad.example/login", results.get(0).url);
    assertEquals("com.android.chrome", results.get(0).browserPackage);
    assertEquals(Arrays.asList(4, 5), results.get(0).statuses);

    // good.example has no reputation entry, so its answer gives status 1 and its domain is
    // whitelisted.
    visit("http://good.example/a");
    Wait.until(() -> results.size() == 2);
    assertEquals(Arrays.asList(1), results.get(1).statuses);
    // the next visit to the clean domain is answered from the whitelist, without a request
    visit("http://good.example/b");
    Wait.until(() -> results.size() == 3);
    assertEquals(200, results.get(2).statusCode);
    assertEquals("http://good.example/b", results.get(2).url);
    assertEquals(Arrays.asList(1), results.get(2).statuses);
    // One request for /a and none for /b show that the second visit was answered from the
    // whitelist.
    assertEquals(1, scanRequests("http://good.example/a"));
    assertEquals(0, scanRequests("http://good.example/b"));
    assertEquals(1, scanRequests("http://www.bad.example/login"));
  }

  @Test
  public void statusCodesUrlsAndDomains() {
    // Each word of status_message maps to a status in message order: spam 6, phishing 5, fraud 7.
    // A status_code of 0 with domain_grey gives 1. A code without a known word, another code or a
    // non-JSON body gives an empty list instead of throwing.
    assertEquals(Arrays.asList(6, 5, 7),
        WebSecurityUtils.parseStatusCodes("{\"status_code\":1,\"status_message\":\"spam phishing fraud\"}"));
    assertEquals(Arrays.asList(3), WebSecurityUtils.parseStatusCodes("{\"status_code\":1,\"status_message\":\"untrusted\"}"));
    assertEquals(Arrays.asList(1), WebSecurityUtils.parseStatusCodes("{\"status_code\":0,\"domain_grey\":true}"));
    assertEquals(Arrays.asList(), WebSecurityUtils.parseStatusCodes("{\"status_code\":1}"));
    assertEquals(Arrays.asList(), WebSecurityUtils.parseStatusCodes("{\"status_code\":2}"));
    assertEquals(Arrays.asList(), WebSecurityUtils.parseStatusCodes("<html>"));

    // Raw characters are escaped, a space to + and a quote to %27, while existing escapes such as
    // %20 and %C3%A9 pass through unchanged, so nothing is encoded twice.
    assertEquals("http://a.com/a+b%27c", WebSecurityUtils.normalizeUrl("http://a.com/a b'c"));
    assertEquals("http://a.com/x%20y?q=1&r=%C3%A9", WebSecurityUtils.normalizeUrl("http://a.com/x%20y?q=1&r=%C3%A9"));

    assertEquals("a.com", WebSecurityUtils.extractDomain("https://www.a.com/x/y"));
    assertEquals("b.org:8080", WebSecurityUtils.extractDomain("http://b.org:8080"));
    assertEquals("", WebSecurityUtils.extractDomain("about:blank"));
    assertEquals("c.net", WebSecurityUtils.extractDomain("http://c.net/go?to=http://www.a.com/"));

    assertTrue(WebSecurityUtils.isHttpUrl("https://a.com"));
    // A percent-encoded scheme still counts as http, while javascript: fails even with http inside
    // it.
    assertTrue(WebSecurityUtils.isHttpUrl("http%3A%2F%2Fa.com"));
    assertFalse(WebSecurityUtils.isHttpUrl("ftp://a.com"));
    assertFalse(WebSecurityUtils.isHttpUrl("javascript:http://a.com"));
  }

  @Test
  public void whitelistEntriesExpireAfterThirtyMinutes() throws Exception {
    final WhitelistDatabase db = WhitelistDatabase.getInstance();
    final long now = System.currentTimeMillis();
    // With a 30-minute lifetime, 29 minutes (1,740,000 ms) is inside and 31 minutes (1,860,000 ms)
    // is outside; adding fresh.example twice still leaves one row.
    db.addToWhitelist(" ", "fresh.example", now - 29 * 60 * 1000);
    db.addToWhitelist(" ", "fresh.example", now);
    db.addToWhitelist(" ", "stale.example", now - 31 * 60 * 1000);
    db.addToWhitelist(" ", "old.example", now - 31 * 60 * 1000);
    assertEquals(1, rows(db, "fresh.example"));
    assertTrue(db.isWhitelisted("http://fresh.example/x", "fresh.example"));
    // A lookup on an expired entry both answers false and removes its row, while old.example,
    // never looked up, stays until purgeOldEntries.
    assertFalse(db.isWhitelisted("http://stale.example/x", "stale.example"));
    assertEquals(0, rows(db, "stale.example"));

    // a url the user chose to visit is whitelisted on its own, not its domain
    WebSecurityManager.getInstance().logUrl("http://risky.example/page");
    assertTrue(db.isWhitelisted("http://risky.example/page", "risky.example"));
    assertFalse(db.isWhitelisted("http://risky.example/other", "risky.example"));

    db.purgeOldEntries();
    assertEquals(0, rows(db, "old.example"));
    assertEquals(1, rows(db, "fresh.example"));
  }

  @Test
  public void withoutTheLicenceTheServiceStops() throws Exception {
    final LicenseActivator2 licence = LicenseActivator2.getInstance(app);
    final WebSecurityManager manager = WebSecurityManager.getInstance();
    licence.setSuspended(true);
    final ServiceController<WebSecurityService> service = startedService();

    // The licence is withdrawn after the service has started; clearing the started record below
    // makes a null next start prove that the enable request started nothing.
    licence.setSuspended(false);
    final ShadowApplication shadow = shadowOf(app);
    shadow.clearStartedServices();
    manager.setProtectionEnabled(true);
    assertNull(shadow.getNextStartedService());
    assertEquals(WebSecurityService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    assertFalse(manager.isProtectionEnabled());
    // the saved switch is left as it was
    assertTrue(ProtectionSettings.getInstance(app).isEnabled());

    // a service still watching history broadcasts the licence status and stops
    visit("http://c.example/");
    Wait.until(() -> results.size() == 1);
    assertEquals(201, results.get(0).statusCode);
    assertNull(results.get(0).url);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals(0, scanRequests("http://c.example/"));
  }

  @Test
  public void destroyedServiceRestartsWhileProtectionIsOn() throws Exception {
    LicenseActivator2.getInstance(app).setSuspended(true);
    final WebSecurityManager manager = WebSecurityManager.getInstance();
    manager.setProtectionEnabled(true);
    final ServiceController<WebSecurityService> first = startedService();
    assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(CHROME_HISTORY).size());
    // Cleared so that the intent peeked after destroy can only be the restart that destroy queued.
    shadowOf(app).clearStartedServices();
    first.destroy();
    // Destroy drops the history observer and, with protection on, queues a fresh start.
    assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(CHROME_HISTORY).size());
    assertEquals("START_WEB_SECURITY", shadowOf(app).peekNextStartedService().getAction());

    final ServiceController<WebSecurityService> second = startedService();
    // With protection off, the second destroy queues no start and still leaves no observer.
    manager.setProtectionEnabled(false);
    shadowOf(app).clearStartedServices();
    second.destroy();
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(CHROME_HISTORY).size());
  }
}
