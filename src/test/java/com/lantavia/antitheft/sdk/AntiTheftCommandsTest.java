/*
 * Feeds SMS and push commands through the real receivers and BDIntentService, then checks their
 * effects on DevicePolicyManager, SmsManager, telephony, location and the stub cloud. Before each
 * test the SDK restarts, the owner logs in, PIN 1234 and the buddy number are set and the SDK is
 * made an active device admin. sms() builds a PDU, broadcasts it and answers the service intent
 * the receiver started. handle() runs that intent synchronously through a new BDIntentService.
 * Replies are read from the last sent text, and push intents go through C2DMReceiver the same way.
 */
package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bd.android.shared.Hashing;
import com.syrito.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS and push commands, lock and message screen, SIM change. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftCommandsTest {
  /**
   * Commands from this number count as the buddy's, and replies go back to it.
   */
  private static final String BUDDY = "+40712345678";
  private static StubServer server;
  private Application app;
  private SettingsManager settings;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StubServer.shared();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    FreshSdk.start();
    settings = SettingsManager.getInstance(null);
    server.accounts.put("owner@example.com", Hashing.md5("secret"));
    assertEquals(200, LoginSync.sendLoginRequest("owner@example.com", Hashing.md5("secret"), "Phone", "own", "CLIENT"));
    settings.setPassword("1234");
    settings.setBuddyNumber(BUDDY);
    shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
        .setActiveAdmin(settings.getAdminComponent());
  }

  /** A GSM SMS-DELIVER PDU from the given number with a 7-bit text. */
  static byte[] pdu(final String from, final String text) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final String digits = from.replace("+", "");
    // No SMSC address, so its length octet is zero.
    out.write(0x00);
    out.write(0x04);
    // The sender length counts digits, not octets, for example 11 for the buddy's 11 digits.
    out.write(digits.length());
    // The type-of-address octet differs for numbers written with a leading plus.
    out.write(from.startsWith("+") ? 0x91 : 0x81);
    // Digits are packed two per octet, low nibble first, and an odd count pads the last high
    // nibble with 0xF; for example "40712345678" ends with the octet 0xF8.
    for (int i = 0; i < digits.length(); i += 2) {
      final int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      out.write(high << 4 | (digits.charAt(i) - '0'));
    }
    // Protocol identifier and data coding scheme are both zero, the default 7-bit alphabet.
    out.write(0x00);
    out.write(0x00);
    // A fixed seven-octet time stamp, the same in every PDU.
    out.write(new byte[] {0x52, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7);
    // User data length counts septets, that is characters, not octets.
    out.write(text.length());
    // Each character's 7 bits are appended at the current bit offset, and full octets are flushed
    // low byte first; for example, "BD" gives 0x42 after the second character and a leftover 0x22.
    int bits = 0;
    int acc = 0;
    for (final char c : text.toCharArray()) {
      acc |= (c & 0x7f) << bits;
      bits += 7;
      while (bits >= 8) {
        out.write(acc & 0xff);
        acc >>>= 8;
        bits -= 8;
      }
    }
    // Leftover bits fill one last octet.
    if (bits > 0) {
      out.write(acc & 0xff);
    }
    return out.toByteArray();
  }

  /** Delivers an SMS as Android does and answers the service intent SMSReceiver started, or null. */
  private Intent sms(final String from, final String text) {
    // Built as the platform delivers SMS, with raw PDUs in the pdus extra and the 3gpp format.
    final Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
    intent.putExtra("pdus", new Object[] {pdu(from, text)});
    intent.putExtra("format", "3gpp");
    // Clears earlier starts, so the next started service is the one this SMS caused, and null
    // means the receiver ignored it.
    shadowOf(app).clearStartedServices();
    app.sendOrderedBroadcast(intent, null);
    // The ordered broadcast is only delivered once the main looper runs.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  private void handle(final Intent intent) {
    // Calls onHandleIntent directly, so the command finishes on the test thread before the
    // assertions run.
    Robolectric.buildService(BDIntentService.class, intent).create().get().onHandleIntent(intent);
  }

  private static ShadowSmsManager.TextSmsParams lastSms() {
    // Only the most recent outgoing text is checked.
    return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
  }

  private static JSONObject last(final List<JSONObject> requests) {
    return requests.get(requests.size() - 1);
  }

  @Test
  public void smsLockWithPinLocksAndReplies() throws Exception {
    // A wrong PIN starts no service at all.
    assertNull(sms(BUDDY, "BD-9999 LOCK"));
    final Intent command = sms(BUDDY, "BD-1234 LOCK");
    // The PIN from the SMS is passed on and becomes the device password.
    assertEquals("1234", command.getStringExtra("BD_COMMAND_LOCK_PIN"));
    handle(command);
    final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    assertEquals("1234", shadowOf(dpm).getLastSetPassword());
    // Locking sets the locked flag, texts the lock notice back to the sender and posts LOCK_OK to
    // the cloud.
    assertTrue(settings.isDeviceLocked());
    assertEquals(BUDDY, lastSms().getDestinationAddress());
    assertEquals(app.getString(StringRes.lockOkNotice), lastSms().getText());
    assertEquals("LOCK_OK", last(server.received("MOBILE_PUSH_RESULT")).getString("LOCK_RESULT"));
  }

  @Test
  public void smsWipeOnlyFromTheBuddyNumber() throws Exception {
    final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // A correct PIN from another number does not wipe and gets the failure text, while the
    // lower-case word from the buddy wipes once.
    handle(sms("+40799999999", "BD-1234 WIPE"));
    assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    assertEquals(app.getString(StringRes.wipeFailNotice), lastSms().getText());
    handle(sms(BUDDY, "BD-1234 wipe"));
    assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    assertEquals(app.getString(StringRes.wipeFullNotice), lastSms().getText());
  }

  @Test
  public void smsCommandParsing() throws Exception {
    // Text without the prefix and an unsupported word both start nothing.
    assertNull(sms(BUDDY, "Hello there"));
    assertNull(sms(BUDDY, "BD-1234 ANSWER"));
    // The prefix is case-insensitive; HELP carries no lock PIN and replies with the command list.
    final Intent help = sms(BUDDY, "bd-1234 help");
    assertEquals("HELP", help.getStringExtra("BD_COMMAND_NAME"));
    assertFalse(help.hasExtra("BD_COMMAND_LOCK_PIN"));
    handle(help);
    assertEquals(app.getString(StringRes.helpNotice, "HELP, LOCATE, LOCK, WIPE, SCREAM, CALLME"), lastSms().getText());
    // A bare prefix or an unknown word still gets a reply text.
    handle(sms(BUDDY, "BD-1234"));
    assertTrue(lastSms().getText().startsWith(app.getString(StringRes.noCommandNotice, "")));
    handle(sms(BUDDY, "BD-1234 DANCE"));
    assertTrue(lastSms().getText().startsWith(app.getString(StringRes.unknownCommandNotice, "")));
    // LOCATE starts GeoLocationService directly instead of BDIntentService.
    assertEquals(GeoLocationService.class.getName(), sms(BUDDY, "BD-1234 LOCATE").getComponent().getClassName());
  }

  @Test
  public void smsCallMeCallsBackOnSpeakerAndLocksAfter() throws Exception {
    // CALLME dials the sender and starts AutoAnswerService to put the call on speaker.
    handle(sms(BUDDY, "BD-1234 CALLME"));
    final Intent call = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:" + BUDDY, call.getDataString());
    final Intent speaker = shadowOf(app).getNextStartedService();
    assertEquals(AutoAnswerService.class.getName(), speaker.getComponent().getClassName());
    Robolectric.buildService(AutoAnswerService.class, speaker).create().startCommand(0, 1);
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // Going off-hook and letting two seconds of main looper time pass turns the speaker on and
    // marks auto-answer active; going idle clears the mark.
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    assertTrue(settings.isAutoAnswerActive());
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(settings.isAutoAnswerActive());
  }

  @Test
  public void smsLocateAnswersWithMapsUrl() throws Exception {
    // Permissions and an enabled GPS provider are set before the service starts listening.
    shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    final Intent locate = sms(BUDDY, "BD-1234 LOCATE");
    Robolectric.buildService(GeoLocationService.class, locate).create().startCommand(0, 1);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    final Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(44.4268);
    fix.setLongitude(26.1025);
    fix.setTime(System.currentTimeMillis());
    // The simulated fix comes back as a maps link with six decimals, 44.4268 becoming 44.426800,
    // and also in the cloud result.
    shadowOf(lm).simulateLocation(fix);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(BUDDY, lastSms().getDestinationAddress());
    assertTrue(lastSms().getText(), lastSms().getText().contains("https://maps.google.com/maps?q=44.426800,26.102500"));
    assertEquals(44.4268, last(server.received("MOBILE_GEOLOCATE_RESULT")).getJSONObject("GEOLOCATE_RESULT")
        .getDouble("GEO_LATITUDE"), 0.0001);
  }

  @Test
  public void pushLockAndMessageResultsArePosted() throws Exception {
    // A RECEIVE intent without an action must pass through without throwing.
    handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "{}"));
    final Intent lock = new Intent("com.google.android.c2dm.intent.RECEIVE");
    lock.putExtra("action", "start_lock");
    lock.putExtra("payload", "{\"password\":\"4321\"}");
    // Cleared so that the next started service is the one the lock push started.
    shadowOf(app).clearStartedServices();
    new C2DMReceiver().onReceive(app, lock);
    handle(shadowOf(app).getNextStartedService());
    // The push lock takes its password from the payload JSON.
    assertEquals("4321", shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getLastSetPassword());
    assertEquals("LOCK_OK", last(server.received("MOBILE_PUSH_RESULT")).getString("LOCK_RESULT"));

    final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
    message.putExtra("action", "send_message");
    message.putExtra("payload", "{\"message\":\"Please call me\"}");
    new C2DMReceiver().onReceive(app, message);
    handle(shadowOf(app).getNextStartedService());
    // send_message opens an activity carrying the text and posts MESSAGE_OK.
    assertEquals("Please call me", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
    assertEquals("MESSAGE_OK", last(server.received("MOBILE_PUSH_RESULT")).getString("MESSAGE_RESULT"));

    final Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
    registration.putExtra("registration_id", "reg-42");
    new C2DMReceiver().onReceive(app, registration);
    handle(shadowOf(app).getNextStartedService());
    // A registration intent uploads the id as GOOGLE_C2DM_IDENTIFIER and also stores it locally.
    assertEquals("reg-42", last(server.received("MOBILE_C2DM_UPDATE")).getString("GOOGLE_C2DM_IDENTIFIER"));
    assertEquals("reg-42", settings.getC2dmToken());
  }

  @Test
  public void lockUnlocksOnCorrectPasswordAndMessageShowsWithOk() throws Exception {
    // A direct lock returns 200, and the device admin reporting a correct password clears the
    // locked flag.
    assertEquals(200, LockManager.getInstance().lockWithPassword("5555", false));
    assertTrue(settings.isDeviceLocked());
    new DeviceAdminStatusReceiver().onPasswordSucceeded(app, new Intent());
    assertFalse(settings.isDeviceLocked());

    final Intent show = new Intent(app, ShowMessageActivity.class).putExtra("message", "Found it? Call 555");
    final ActivityController<ShowMessageActivity> controller = Robolectric.buildActivity(ShowMessageActivity.class, show).setup();
    final ShowMessageActivity activity = controller.get();
    assertEquals("Found it? Call 555", ((TextView) activity.findViewById(ViewIds.messageViewId)).getText().toString());
    // The message screen shows the text from its extra and finishes when OK is pressed.
    activity.findViewById(ViewIds.okButtonId).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void newSimTextsTheBuddy() throws Exception {
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The stored and current SIM serials differ, which counts as a SIM change once the phone is in
    // service.
    settings.setSimSerial("8940000000000000001");
    shadowOf(tm).setSimSerialNumber("8940000000000000002");
    // Boot registers the phone-state listener used below.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    final PhoneStateListener listener = shadowOf(tm).getListener();
    assertNotNull(listener);
    shadowOf(app).clearStartedServices();
    final ServiceState inService = new ServiceState();
    inService.setState(ServiceState.STATE_IN_SERVICE);
    listener.onServiceStateChanged(inService);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent started;
    // Skips the other services started meanwhile until the SIM_CHANGED one is found; null means it
    // never started.
    while ((started = shadowOf(app).getNextStartedService()) != null
        && !"com.lantavia.antitheft.sdk.action.SIM_CHANGED".equals(started.getAction())) {
    }
    assertNotNull(started);
    handle(started);
    assertEquals(BUDDY, lastSms().getDestinationAddress());
    assertEquals(app.getString(StringRes.simChangedNotice), lastSms().getText());
  }
}
