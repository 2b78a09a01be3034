/*
 * Walks the start and account-linking flows screen by screen against the shared stub server. Each
 * screen is built with open, filled with type and pressed with click. next waits until the
 * activity has started another screen and takes that intent, which the test checks by class name
 * or passes to open for the next screen. toastAfter clears the toast record before acting, so it
 * returns only a toast shown after the action. Server-side effects are read from server.accounts
 * and from server.received, which lists requests by action name.
 */
package com.syrito.security.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.HashAlgorithm;
import com.bd.android.shared.Hashing;
import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.lantavia.antitheft.sdk.BDIntentService;
import com.lantavia.antitheft.sdk.C2DMReceiver;
import com.lantavia.websecurity.WebSecurityManager;
import com.syrito.security.BDApplication;
import com.syrito.security.BDMain;
import com.syrito.security.R;
import com.syrito.security.antitheft.ClickGuard;
import com.syrito.security.antitheft.PasswordActivity;
import com.syrito.security.antitheft.WizzardActivity;
import com.syrito.security.websecurity.WebSecurityActivity;
import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app start and the account-linking screens, driven as a user does on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LinkingTest {
  private static StubServer server;

  @BeforeClass
  public static void server() throws Exception {
    server = StubServer.shared();
  }

  private static <T extends Activity> T open(final Class<T> screen, final Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static <T extends Activity> T open(final Class<T> screen) {
    return Robolectric.buildActivity(screen).setup().get();
  }

  /** Waits for the screen that the activity starts and answers its intent. */
  private static Intent next(final Activity activity) throws Exception {
    // Peeking waits without taking the intent, then the get takes it, so each call returns the
    // next started screen in turn.
    Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  private static void type(final Activity activity, final int field, final String text) {
    ((EditText) activity.findViewById(field)).setText(text);
  }

  private static void click(final Activity activity, final int button) {
    activity.findViewById(button).performClick();
  }

  private static String toastAfter(final Runnable action) throws Exception {
    // Reset first so that an older toast cannot end the wait; the returned text is the latest
    // toast after the action.
    ShadowToast.reset();
    action.run();
    Wait.until(() -> ShadowToast.getLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  private static String string(final int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  @Test
  public void startOpensDeviceNamingThenLinkingScreens() throws Exception {
    // The application class comes from the manifest, and its start has already created the
    // licence, anti-theft and web security managers and a screen-on receiver.
    assertTrue(RuntimeEnvironment.getApplication() instanceof BDApplication);
    assertTrue(BDApplication.licenseManager != null && AntiTheftManager.getInstance() != null
        && WebSecurityManager.getInstance() != null);
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    final BDMain main = Robolectric.buildActivity(BDMain.class).setup().get();
    // On a fresh start, BDMain hands over to the naming screen and finishes.
    final Intent naming = next(main);
    assertEquals(DeviceNameActivity.class.getName(), naming.getComponent().getClassName());
    assertTrue(main.isFinishing());

    final DeviceNameActivity name = open(DeviceNameActivity.class, naming);
    type(name, R.id.login_edit_phone_name, "Kitchen phone");
    click(name, R.id.link_btn);
    // The name is saved as soon as the link button is pressed.
    assertEquals("Kitchen phone", SharedUtils.getDeviceName());
    final LinkDeviceActivity link = open(LinkDeviceActivity.class, next(name));
    click(link, R.id.btn_help);
    // The help button shows a dialog whose content view holds the login help text.
    assertEquals(string(R.string.help_login_activity), ((TextView) ShadowDialog.getLatestDialog()
        .findViewById(R.id.help_content)).getText().toString());
    click(link, R.id.login_lantavia);
    final LinkMyBDActivity own = open(LinkMyBDActivity.class, next(link));
    // Each press starts one screen and next takes it, so both link choices are checked on the same
    // screen in turn.
    click(own, R.id.link_create_account);
    assertEquals(CreateAccountActivity.class.getName(), next(own).getComponent().getClassName());
    click(own, R.id.link_existing_account);
    assertEquals(LinkMyBDExistingActivity.class.getName(), next(own).getComponent().getClassName());
  }

  @Test
  public void createdAccountLandsOnWelcomeAndLogsInAgain() throws Exception {
    final CreateAccountActivity create = open(CreateAccountActivity.class);
    type(create, R.id.create_username, "new.user@example.com");
    type(create, R.id.create_password, "secret1");
    type(create, R.id.create_confirm, "secret1");
    click(create, R.id.create_register);
    assertEquals(WelcomeActivity.class.getName(), next(create).getComponent().getClassName());
    // The server keeps the password as its MD5 hash, computed here with hash(MD5, ..., false).
    assertEquals(Hashing.hash(HashAlgorithm.MD5, "secret1", false), server.accounts.get("new.user@example.com"));

    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class);
    type(login, R.id.login_edit_user_name, "new.user@example.com");
    type(login, R.id.login_edit_password, "secret1");
    click(login, R.id.login_submit);
    assertEquals(WelcomeActivity.class.getName(), next(login).getComponent().getClassName());
    // the daily alarm set at login runs the update check
    final AlarmManager alarms = (AlarmManager) login.getSystemService(Context.ALARM_SERVICE);
    // getNextScheduledAlarm takes the first scheduled alarm; sending its PendingIntent directly
    // runs it without advancing time, and the stub records the MOBILE_CHECK_VERSION request.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    Wait.until(() -> !server.received("MOBILE_CHECK_VERSION").isEmpty());

    // With an account linked, BDMain stays open, and its web security button opens
    // WebSecurityActivity.
    final BDMain main = open(BDMain.class);
    assertFalse(main.isFinishing());
    click(main, R.id.main_web_security);
    assertEquals(WebSecurityActivity.class.getName(), next(main).getComponent().getClassName());
  }

  @Test
  public void welcomeLeadsToTheAntiTheftSetUpWhosePinGuardsActionsAndSwitchesCommands() throws Exception {
    // The stored hash is Hashing.md5 of the password, which a login with the same password
    // matches.
    server.accounts.put("owner@example.com", Hashing.md5("secret1"));
    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class);
    type(login, R.id.login_edit_user_name, "owner@example.com");
    type(login, R.id.login_edit_password, "secret1");
    click(login, R.id.login_submit);
    final WelcomeActivity welcome = open(WelcomeActivity.class, next(login));
    click(welcome, R.id.welcome_btn);
    final WizzardActivity wizard = open(WizzardActivity.class, next(welcome));
    click(wizard, R.id.wizard_pin);
    final PasswordActivity pin = open(PasswordActivity.class, next(wizard));
    type(pin, R.id.pin_new, "1234");
    type(pin, R.id.pin_confirm, "1243");
    assertEquals(string(R.string.pin_no_match), toastAfter(() -> click(pin, R.id.pin_save)));
    type(pin, R.id.pin_confirm, "1234");
    click(pin, R.id.pin_save);
    assertTrue(pin.isFinishing());

    final List<String> ran = new ArrayList<String>();
    // The wrong PIN goes first and the right one second: only the second runs its action, so the
    // wrong-PIN toast from the first stays the latest.
    for (final String typed : new String[] {"4321", "1234"}) {
      new ClickGuard(wizard).authorize(false, () -> ran.add(typed));
      final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
      ((EditText) ask.findViewById(R.id.guard_pin)).setText(typed);
      ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Idling the main looper lets the dialog's click handling finish before the next round.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList("1234"), ran);
    assertEquals(string(R.string.guard_wrong_pin), ShadowToast.getTextOfLatestToast());

    // Spaces are stripped from the buddy number, so "0712 345 678" becomes "0712345678".
    type(wizard, R.id.wizard_buddy, "0712 345 678");
    ((CheckBox) wizard.findViewById(R.id.wizard_wipe)).setChecked(false);
    click(wizard, R.id.wizard_done);
    assertEquals("0712345678", AntiTheftManager.getInstance().getBuddyNumber());
    assertEquals(BDMain.class.getName(), next(wizard).getComponent().getClassName());

    // the unticked wipe is refused by push, the ticked lock still runs (no device admin here)
    LicenseActivator2.getInstance(wizard).setSuspended(true);
    // One service is created and fed each push's start intent; clearing the started record first
    // makes getNextStartedService return the intent that the receiver has just started.
    final ServiceController<BDIntentService> service = Robolectric.buildService(BDIntentService.class).create();
    shadowOf(wizard).clearStartedServices();
    for (final String action : new String[] {"start_wipe", "start_lock"}) {
      new C2DMReceiver().onReceive(wizard, new Intent("com.google.android.c2dm.intent.RECEIVE")
          .putExtra("action", action).putExtra("payload", "{}"));
      service.withIntent(shadowOf(wizard).getNextStartedService()).startCommand(0, 1);
    }
    Wait.until(() -> server.received("MOBILE_PUSH_RESULT").size() == 2);
    // Results arrive in push order: the wipe, left unticked in the wizard, reports WIPE_OFF, and
    // the lock reports DEVICE_ADMIN_OFF because no device admin is active.
    assertEquals("WIPE_OFF", server.received("MOBILE_PUSH_RESULT").get(0).optString("WIPE_RESULT"));
    assertEquals("DEVICE_ADMIN_OFF", server.received("MOBILE_PUSH_RESULT").get(1).optString("LOCK_RESULT"));
  }

  @Test
  public void wrongPasswordEmptyFieldAndBadEmailShowTheirMessages() throws Exception {
    server.accounts.put("known@example.com", Hashing.hash(HashAlgorithm.MD5, "right-one", false));
    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class);
    type(login, R.id.login_edit_user_name, "known@example.com");
    type(login, R.id.login_edit_password, "wrong-one");
    assertEquals(string(R.string.LoginActivity_invalid_login), toastAfter(() -> click(login, R.id.login_submit)));
    // A refused login re-enables the submit button.
    assertTrue(login.findViewById(R.id.login_submit).isEnabled());

    // Counted after the server-side failure; the checks below are made on the device, so the count
    // must not change.
    final int requests = server.received("MOBILE_LOGIN").size();
    type(login, R.id.login_edit_password, "");
    // The checks run in order, each with its own toast: empty password, then a user name without
    // @, then an empty user name.
    assertEquals(string(R.string.LoginActivity_empty_password), toastAfter(() -> click(login, R.id.login_submit)));
    type(login, R.id.login_edit_user_name, "known.example.com");
    type(login, R.id.login_edit_password, "right-one");
    assertEquals(string(R.string.login_invalid_email_address), toastAfter(() -> click(login, R.id.login_submit)));
    type(login, R.id.login_edit_user_name, "");
    assertEquals(string(R.string.LoginActivity_empty_username), toastAfter(() -> click(login, R.id.login_submit)));
    assertEquals(requests, server.received("MOBILE_LOGIN").size());
  }

  @Test
  public void forgotPasswordSendsTheMailForAKnownAccountOnly() throws Exception {
    // Only the account's existence matters here, so the stored hash is arbitrary.
    server.accounts.put("forgetful@example.com", "x");
    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class);
    type(login, R.id.login_edit_user_name, "forgetful@example.com");
    // The typed user name is carried to the forgot-password screen and prefilled there.
    click(login, R.id.login_forgot_password);
    final ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, next(login));
    assertEquals("forgetful@example.com",
        ((EditText) forgot.findViewById(R.id.forgot_password_username)).getText().toString());
    // A known account gets the mail-sent toast, a finished screen with RESULT_OK, and a
    // recover_password request naming the login.
    assertEquals(string(R.string.forgot_password_email_sent), toastAfter(() -> click(forgot, R.id.forgot_password_submit)));
    assertTrue(forgot.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
    assertEquals("forgetful@example.com", server.received("recover_password").get(0).optString("login"));

    // An unknown login gets the wrong-login toast, and the screen stays open.
    final ForgotPasswordActivity unknown = open(ForgotPasswordActivity.class);
    type(unknown, R.id.forgot_password_username, "nobody@example.com");
    assertEquals(string(R.string.forgot_password_wrong_login), toastAfter(() -> click(unknown, R.id.forgot_password_submit)));
    assertFalse(unknown.isFinishing());
  }

  @Test
  public void googleAccountOnTheDeviceLogsIn() throws Exception {
    final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    final Account google = new Account("someone@gmail.com", "com.google");
    shadowOf(accounts).addAccount(google);
    // The token is stored under this exact scope string, so a request for the same scope finds it.
    accounts.setAuthToken(google,
        "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email",
        "google-token");
    final LinkDeviceActivity link = open(LinkDeviceActivity.class);
    // The button label is the link_google_id string with the account name in place of %1$s.
    assertEquals(string(R.string.link_google_id).replace("%1$s", "someone@gmail.com"),
        ((android.widget.Button) link.findViewById(R.id.login_google)).getText().toString());
    click(link, R.id.login_google);
    assertEquals(WelcomeActivity.class.getName(), next(link).getComponent().getClassName());
    // The last MOBILE_LOGIN request is the Google one, and its LOGIN object carries ACCOUNT_TYPE
    // google.
    assertEquals("google", server.received("MOBILE_LOGIN").get(server.received("MOBILE_LOGIN").size() - 1)
        .getJSONObject("LOGIN").getString("ACCOUNT_TYPE"));
  }

  @Test
  public void googleTokenFetchThatKeepsFailingEndsInAnError() throws Exception {
    final LinkDeviceActivity link = open(LinkDeviceActivity.class);
    // Every method of this proxy throws, so each read of the future by the callback fails with the
    // IOException.
    final AccountManagerFuture<?> lost = (AccountManagerFuture<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AccountManagerFuture.class}, (proxy, method, args) -> {
          throw new IOException("network lost");
        });
    ShadowToast.reset();
    // The loop runs maxAuthRetries + 1 times: with 3 retries allowed, that is 4 failed fetches,
    // the last with no retry left, and the run ends in the unknown-error toast.
    for (int i = 0; i <= LinkDeviceActivity.maxAuthRetries; i++) {
      new LinkDeviceAuthCallback(link).run(lost);
    }
    assertEquals(string(R.string.LoginActivity_unknown_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void createAccountChecksRunInOrderWithoutARequest() throws Exception {
    final CreateAccountActivity create = open(CreateAccountActivity.class);
    final int accounts = server.accounts.size();
    // Each case passes every earlier check and fails the next one: an empty user name, an invalid
    // email, a five-character password under the minimum, then a confirmation that differs.
    final String[][] cases = {
        {"", "secret1", "other", string(R.string.create_empty_username)},
        {"not-an-email", "abc", "other", string(R.string.create_invalid_email_address)},
        {"a@example.com", "abc12", "other", string(R.string.create_pwd_min_length)},
        {"a@example.com", "secret1", "secret2", string(R.string.create_pwd_doesnt_match)},
    };
    for (final String[] c : cases) {
      type(create, R.id.create_username, c[0]);
      type(create, R.id.create_password, c[1]);
      type(create, R.id.create_confirm, c[2]);
      assertEquals(c[3], toastAfter(() -> click(create, R.id.create_register)));
    }
    // An unchanged account count shows that no case created an account.
    assertEquals(accounts, server.accounts.size());
  }

  @Test
  public void existingAccountWithAnotherPasswordLeadsToThePrefilledLogin() throws Exception {
    server.accounts.put("taken@example.com", Hashing.hash(HashAlgorithm.MD5, "original", false));
    final CreateAccountActivity create = open(CreateAccountActivity.class);
    type(create, R.id.create_username, "taken@example.com");
    type(create, R.id.create_password, "another1");
    type(create, R.id.create_confirm, "another1");
    click(create, R.id.create_register);
    // An existing account with another password is left unchanged, and the app opens the login
    // screen with action FROM_CREATE_ACCOUNT.
    final Intent intent = next(create);
    assertEquals("com.syrito.security.login.FROM_CREATE_ACCOUNT", intent.getAction());
    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class, intent);
    assertEquals("taken@example.com",
        ((EditText) login.findViewById(R.id.login_edit_user_name)).getText().toString());
    // That action prefills the user name and shows the warning view.
    assertEquals(View.VISIBLE, login.findViewById(R.id.login_warning).getVisibility());
    assertEquals(Hashing.hash(HashAlgorithm.MD5, "original", false), server.accounts.get("taken@example.com"));
  }

  @Test
  public void loginStatusCodesShowTheirMessages() throws Exception {
    final LinkMyBDExistingActivity login = open(LinkMyBDExistingActivity.class);
    // onResult is called directly with each code: 401, 400, 501 and 503 are HTTP statuses, and the
    // negative codes -109, -107 and -108 map to unknown host, malformed response and unknown
    // error.
    final int[][] cases = {
        {401, R.string.LoginActivity_invalid_login},
        {-109, R.string.LoginActivity_unknown_host_error},
        {400, R.string.LoginActivity_bad_request},
        {501, R.string.LoginActivity_internal_server_error},
        {503, R.string.LoginActivity_service_unavailable},
        {-107, R.string.LoginActivity_malformed_response},
        {-108, R.string.LoginActivity_unknown_error},
    };
    for (final int[] c : cases) {
      assertEquals(string(c[1]), toastAfter(() -> login.onResult(c[0])));
    }
    // No result code opens another screen.
    assertNull(shadowOf(login).getNextStartedActivity());
  }
}
