/*
 * Checks the shared SDK helpers under Robolectric against a stub server that the class starts
 * once. The error log is written as a JSON entry, and LogReportTask then uploads, drops or keeps
 * the file according to its size. MD5 helpers and the device id are compared with known digests.
 * EULA, referrer, email, locale and device-name helpers are checked against their rules.
 */
package com.bd.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SharedSdkTest {
  /**
   * Class-wide, so what it received (server.logs) builds up across this class's tests and is read
   * directly by assertions.
   */
  private static StubServer server;
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    // Runs once before any test of the class; every test talks to the same instance.
    server = StubServer.shared();
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SharedUtils.getDeviceId2(app);
  }

  /**
   * Overwrites the file with exactly bytes 'x' characters, and since 'x' is one byte in UTF-8 the
   * file length equals bytes; for example, fill(log, 10 * 1024) leaves a 10240-byte file.
   */
  private static void fill(final File file, final int bytes) throws Exception {
    final char[] data = new char[bytes];
    Arrays.fill(data, 'x');
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(data);
    }
  }

  @Test
  public void errorLogIsWrittenUploadedAndCleared() throws Exception {
    final ReportLogger logger = ReportLogger.getInstance(app);
    // Resets the log file so the entry read below is the only one in it.
    logger.resetLogFile("bdlog.txt", true);
    ReportLogger.logError("disk full");
    final File log = new File(logger.getLogFilePath());
    final String entry = new String(Files.readAllBytes(log.toPath()), "UTF-8").trim();
    // The written entry ends with one separator character after the JSON object, so the last
    // character is cut before parsing; the details sit under the report key.
    final JSONObject report = new JSONObject(entry.substring(0, entry.length() - 1)).getJSONObject("report");
    assertEquals("disk full", report.getString("message"));
    assertEquals("ERROR", report.getString("type"));

    // 10 KiB is uploaded and cleared on the OK answer
    fill(log, 10 * 1024);
    // The task works in the background, so the test polls until the server holds the body and the
    // local file has been deleted.
    new LogReportTask(logger).execute();
    Wait.until(() -> !server.logs.isEmpty() && !log.exists());
    // The uploaded body is the file's whole content, 10240 characters.
    assertEquals(10 * 1024, server.logs.get(0).length());

    // over 80 KiB is dropped unsent; below 8 KiB is left to grow
    fill(log, 81 * 1024);
    new LogReportTask(logger).execute();
    // Only the file's removal is awaited here; the final upload count of one shows that the 81 KiB
    // file was never sent.
    Wait.until(() -> !log.exists());
    fill(log, 100);
    new LogReportTask(logger).execute();
    // Keeping a small log changes nothing observable, so a fixed pause gives the task time to run
    // before checking.
    Thread.sleep(300);
    Wait.until(() -> true);
    // The 100-byte log survives, and the server still holds only the first 10 KiB upload.
    assertTrue(log.exists());
    assertEquals(1, server.logs.size());
  }

  @Test
  public void hashingAndDeviceId() throws Exception {
    // Known MD5 of "abc" as lower-case hex.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashing.md5("abc"));
    // Passing true gives the same digest in upper-case hex.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", Hashing.hash(HashAlgorithm.MD5, "abc", true));
    // A non-ASCII input is compared with the JDK digest printed as 32 zero-padded hex digits, so
    // md5 must keep leading zeros.
    assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("Pässwört-9".getBytes()))),
        Hashing.md5("Pässwört-9"));
    final File file = File.createTempFile("hash", ".txt");
    Files.write(file.toPath(), "abc".getBytes("UTF-8"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashing.fileMd5(file.getPath()));
    // A missing file yields the string "digesterror" instead of an exception.
    assertEquals("digesterror", Hashing.fileMd5(file.getPath() + ".missing"));

    final String id = SharedUtils.getDeviceId2(app);
    // The id is 32 lower-case hex digits and is the same on a second call.
    assertTrue(id, id.matches("[0-9a-f]{32}"));
    assertEquals(id, SharedUtils.getDeviceId2(app));

    // a device without telephony id and with the platform's fixed MAC is told apart by ANDROID_ID
    final WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00aa");
    // Clearing the saved id makes getDeviceId2 derive it again from the changed device settings.
    SettingsStore.getInstance(app).saveDeviceId(null);
    // With no usable MAC, the id becomes the MD5 of ANDROID_ID, here md5("5e1f00aa").
    assertEquals(Hashing.md5("5e1f00aa"), SharedUtils.getDeviceId2(app));
  }

  @Test
  public void eulaReferrerEmailLocaleAndDeviceName() {
    // With the EULA check off, the EULA counts as accepted until enableEulaCheck turns the check
    // on.
    assertTrue(SharedUtils.isEulaAccepted());
    SharedUtils.enableEulaCheck();
    assertFalse(SharedUtils.isEulaAccepted());
    SharedUtils.acceptEula();
    assertTrue(SharedUtils.isEulaAccepted());

    // The empty referrer is not kept, and the first non-empty one sticks, so "second" does not
    // overwrite "first".
    SharedUtils.setReferrer("");
    SharedUtils.setReferrer("first");
    SharedUtils.setReferrer("second");
    assertEquals("first", SettingsStore.peekInstance().getReferrer());

    // A dotted domain and a plus in the local part pass; a host without a dot or a space in the
    // name fails.
    assertTrue(SharedUtils.isValidEmail("john.doe+x@mail.example.com"));
    assertFalse(SharedUtils.isValidEmail("john@localhost"));
    assertFalse(SharedUtils.isValidEmail("john doe@mail.com"));

    // The locale string is language_COUNTRY, or only the language when no country is set.
    Locale.setDefault(new Locale("ro", "RO"));
    assertEquals("ro_RO", SharedUtils.getLocaleString());
    Locale.setDefault(new Locale("ro"));
    assertEquals("ro", SharedUtils.getLocaleString());

    // Without a set name the device model is used, and a set name is stored trimmed.
    assertEquals(Build.MODEL, SharedUtils.getDeviceName());
    SharedUtils.setDeviceName("  My phone ");
    assertEquals("My phone", SharedUtils.getDeviceName());
  }
}
