/*
 * Keeps one process-wide license state and reports license results to listeners. init creates the
 * singleton, or refreshes it with new credentials and serials, and then either checks the stored
 * license or asks the server for one. Each server request runs in a LicenseCheckTask, which calls
 * buildRequest on a background thread, sends the body and hands the reply to parseResponse.
 * parseResponse picks the serial whose used modules leave the most time and saves it in
 * SettingsStore. The getters read only that stored license, except that getStatus starts a fetch
 * when none is stored. Status reports go separately through UpdateStatusTask, one at a time under
 * updateLock.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Built only through init, so every caller shares one instance; getInstance returns null until
 * init has run.
 */
public final class LicenseActivator {
  private static LicenseActivator instance = null;
  /**
   * Serial identifiers as sent to the server: each is either the uppercase MD5 hex of a shorter
   * input or the caller's own string of 32 or more characters, and entries can be null (see
   * toSerials).
   */
  private String[] serials = null;
  String login = null;
  String token = null;

  String clid = null;
  private String appVersion = null;
  /**
   * Decides the fetch_new request field and whether reset, the credential check in requestLicense
   * and the account broadcasts in parseResponse take effect.
   */
  private boolean fetchNew = false;
  /**
   * Partner ids the app accepts; only the first is sent, and parseResponse rejects a sent serial
   * from any other partner.
   */
  private int[] partnerIds = null;
  /**
   * Module ids the app uses; parseResponse ignores modules outside this list.
   */
  private int[] usedModules = null;
  private int productId = -1;

  Context context = null;

  private LicenseCheckTask checkTask = null;
  private UpdateStatusTask updateTask = null;

  /**
   * Raw Vector of LicenseListener, filled by addListener and read by
   * LicenseCheckTask.onPostExecute on the main thread.
   */
  Vector listeners = null;
  SettingsStore store = null;
  /**
   * Set while a request that getStatus started is outstanding, so repeated polling does not start
   * another one.
   */
  volatile boolean checkPending = false;

  // used to avoid multiple calls in parrallel->the calls should be made
  // sequentially
  volatile boolean busy = false;

  /**
   * Monitor for busy: LicenseCheckTask waits on it before sending and notifies it after delivering
   * results.
   */
  Object busyLock = new Object();

  /**
   * True while an UpdateStatusTask runs; it is read and written under updateLock.
   */
  volatile boolean updating = false;
  Object updateLock = new Object();

  private LicenseActivator(final Context context, final Object serial,
      final String login, final String token, final int[] usedModules,
      final int[] partnerIds, final String clid, final LicenseListener listener,
      final boolean fetchNewLicense) {
    this.context = context;
    this.login = login;
    this.token = token;
    this.fetchNew = true;
    // Both arrays must be non-null, since copyInts reads their length; the copies keep later
    // changes by the caller out of requests.
    this.usedModules = copyInts(usedModules);
    this.partnerIds = copyInts(partnerIds);

    this.serials = toSerials(serial);
    this.productId = 2712;
    this.clid = clid;
    listeners = new Vector();
    try {
      // appVersion stays null when the package lookup fails; the error is only logged.
      appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      ReportLogger.logError("Cannot get application versionName for LicenseProdActivator");
    }

    store = SettingsStore.peekInstance();

    // A first init with fetchNewLicense sends NEW_SERIAL with force, which skips the 24-hour
    // check; otherwise checkLicense decides from the stored license.
    if (fetchNewLicense) {
      requestLicense(this.serials, listener, LicenseAction.NEW_SERIAL, true);
    } else {
      checkLicense(listener);
    }
  }

  /**
   * Later calls keep the context, module and partner ids and clid from the first call and replace
   * only login, token and serials. Example: a second call with a different non-null login first
   * calls reset and then stores the new credentials.
   */
  public static synchronized LicenseActivator init(final Context context,
      final Object serial, final String login, final String token,
      final int[] usedModules, final int[] partnerIds, final String clid,
      final LicenseListener licListener, final boolean fetchNewLic) {
    if (LicenseActivator.instance == null) {
      LicenseActivator.instance = new LicenseActivator(context, serial, login,
          token, usedModules, partnerIds, clid, licListener, fetchNewLic);
    } else {
      if (login != null && LicenseActivator.instance.login != null
          && !LicenseActivator.instance.login.equals(login)) {
        LicenseActivator.instance.reset();
      }
      LicenseActivator.instance.login = login;
      LicenseActivator.instance.token = token;
      LicenseActivator.instance.serials = toSerials(serial);

      // Unlike the constructor, a refresh with fetchNewLic sends CHECK, still forced past the
      // 24-hour check.
      if (fetchNewLic) {
        LicenseActivator.instance.requestLicense(LicenseActivator.instance.serials,
            licListener, LicenseAction.CHECK, true);
      } else {
        LicenseActivator.instance.checkLicense(licListener);
      }
    }
    return LicenseActivator.instance;
  }

  public static synchronized LicenseActivator getInstance() {
    return instance;
  }

  /** Registered listeners hear every 200 and 201 result (see LicenseCheckTask). */
  public final void addListener(final LicenseListener listener) {
    listeners.add(listener);
  }

  private static int[] copyInts(final int[] source) {
    final int len = source.length;
    final int[] ss = new int[len];

    for (int i = 0; i < len; i++) {
      ss[i] = source[i];
    }

    return ss;
  }

  /**
   * Returns null for a null or non-String argument, for an empty array and for a single null or
   * empty serial. Example: "abc123", being under 32 characters, becomes the uppercase MD5 hex of
   * "ABC123", while a 40-character value is kept as is. In arrays of two or more, null or empty
   * entries leave null slots instead of shrinking the array, and buildRequest skips those slots.
   */
  private static String[] toSerials(final Object obj) {
    int n = 0;

    if (obj == null) {
      return null;
    }

    // Allow single String or String array
    if (obj instanceof String) {
      n = 1;
    } else if (obj instanceof String[]) {
      n = ((String[]) obj).length;
    } else {
      return null;
    }

    if (n == 0) {
      return null;
    }

    final String[] ss = new String[n];

    if (n == 1) {
      final String serial2 = obj instanceof String ? (String) obj : ((String[]) obj)[0];

      if (serial2 == null || serial2.length() == 0) {
        return null;
      }

      if (serial2.length() < 32) {
        ss[0] = Hashing.hash(HashAlgorithm.MD5, serial2.toUpperCase(Locale.ENGLISH), true);
      } else {
        ss[0] = serial2;
      }
    } else {
      for (int i = 0; i < n; i++) {
        final String serial1 = ((String[]) obj)[i];

        if (serial1 == null || serial1.length() == 0) {
          continue;
        }

        if (serial1.length() < 32) {
          ss[i] = Hashing.hash(HashAlgorithm.MD5, serial1.toUpperCase(Locale.ENGLISH), true);
        } else {
          ss[i] = serial1;
        }
      }
    }

    return ss;
  }

  /**
   * Reads the stored license: it returns 200 when time remains, 202 when the remaining time is
   * zero or negative, and -203 when nothing is stored; only the last case contacts the server.
   */
  public final synchronized int getStatus() {
    int ret = 0;

    final LicenseInfo license = store.getProductLicense();
    if (license.hasSerial()) {
      ret = (license.remaining > 0) ? 200 : 202;
    } else {
      // Only request a license when none is stored.
      if (checkPending == false) {
        // The callback only clears checkPending; it does not use the result code.
        final LicenseListener l = new ActivatorCallback(this);

        requestLicense(serials, l, LicenseAction.NEW_SERIAL, true);
        checkPending = true;
      }
      ret = -203;
    }

    return ret;
  }

  /**
   * Results reach the listener later through LicenseCheckTask, except when there is no network,
   * which reports -109 at once. force bypasses the 24-hour check. The serials argument takes
   * precedence over this.serials; when both are null nothing is sent, checkPending is cleared and
   * the listener gets no result.
   */
  private void requestLicense(final String[] serials, final LicenseListener l,
      final LicenseAction action, final boolean force) {
    if (!SharedUtils.isNetworkAvailable(context)) {
      if (l != null) {
        l.onResult2(-109);
      }
      return;
    } else if (force || isCheckNeeded()) {
      // With fetchNew false, an empty or missing login or token resets local state instead of
      // sending, and the listener gets no result.
      if (!fetchNew
          && (login == null
              || token == null
              || login.length() == 0 || token.length() == 0)) {
        reset();
      } else if (serials != null) {
        checkTask = (LicenseCheckTask) new LicenseCheckTask(this, serials, l)
            .execute(new LicenseAction[] { action });
      } else if (this.serials != null) {
        checkTask = (LicenseCheckTask) new LicenseCheckTask(this, this.serials, l)
            .execute(new LicenseAction[] { action });
      } else {
        checkPending = false;
        return;
      }
    } else {
      return;
    }
  }

  /**
   * Returns false only when a serial is stored and checked within the last 24 hours; a checkTime
   * of 0 always needs a check, and Math.abs also treats a checkTime up to 24 hours ahead as
   * recent. Example: a check 10 hours ago gives false, and one 30 hours ago gives true.
   */
  private boolean isCheckNeeded() {
    boolean result = true;
    if (store != null) {
      final LicenseInfo licence = store.getProductLicense();
      if (licence.hasSerial() && licence.checkTime > 0L) {
        // a stored license is rechecked at most once every 24 hours
        if (Math.abs(System.currentTimeMillis() - licence.checkTime) <= 86400000L) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Rounds the remaining milliseconds to whole days, but a positive remainder that rounds to 0
   * reports 1. Example: 1.4 days gives 1, 0.3 days gives 1, exactly 0 gives 0 and -2.6 days gives
   * -3. Integer.MIN_VALUE means no instance, no context or no stored serial.
   */
  public final int getDaysLeft() {
    int status = Integer.MIN_VALUE;
    float days = 0.0f;
    long milis = 0;

    if (instance == null || context == null) {
      return (Integer.MIN_VALUE);
    }

    final LicenseInfo licence = store.getProductLicense();
    if (licence.hasSerial()) {
      milis = licence.remaining;
      days = milis / (3600f * 1000f * 24f);
      status = Math.round(days);
      if (status == 0 && milis > 0L) {
        status = 1;
      }
    }
    return status;
  }

  /**
   * Returns the license string of the stored record, which parseResponse fills from the chosen
   * serial.
   */
  public final String getLicense() {
    final LicenseInfo licence = store.getProductLicense();
    return licence.license;
  }

  /**
   * Answers from storage when it can: 201 when no serial is stored or no serials are configured,
   * and 200 when the last check is under 24 hours old. Otherwise it sends an unforced CHECK, and
   * the code arrives later from LicenseCheckTask.
   */
  public final void checkLicense(final LicenseListener l) {
    // will do api call only if needed -> more than 24 hours since the last
    // check
    final LicenseInfo licence = store.getProductLicense();
    if (licence.hasSerial()) {
      if (serials != null) {
        if (isCheckNeeded()) {
          requestLicense(serials, l, LicenseAction.CHECK, false);
        } else {
          if (l != null) {
            l.onResult2(200);
          }
        }
      } else {
        if (l != null) {
          l.onResult2(201);
        }
      }
    } else {
      if (l != null) {
        l.onResult2(201);
      }
    }
    return;
  }

  /** local reset information. Will not call api */
  public final void reset() {
    if (!fetchNew) {
      final LicenseInfo licence = new LicenseInfo();
      store.saveProductLicense(licence);
      login = null;
      token = null;
    }
  }

  /**
   * Builds the JSON body that LicenseCheckTask sends. Credentials are included only when both are
   * non-empty, only the first partner id is sent, and null serial slots are dropped. Any exception
   * returns null, which LicenseCheckTask reports as -201.
   */
  JSONObject buildRequest(final LicenseAction action, final String[] serials) {
    // The referrer from the store is sent as ref when it is present.
    final String license = SettingsStore.peekInstance().getReferrer();
    JSONObject request = null;
    try {
      request = new JSONObject();
      request.put("event", action);
      request.put("hwid", SharedUtils.getDeviceId2(context));
      request.put("oslang", SharedUtils.getLocaleString());
      request.put("product_id", productId);
      request.put("name", SharedUtils.getDeviceName());
      request.put("os", "Android OS " + Build.VERSION.RELEASE);
      request.put("prodver", appVersion);
      if (login != null && token != null && login.length() > 0 && token.length() > 0) {
        request.put("login", login);
        request.put("token", token);
      }
      if (partnerIds != null && partnerIds.length > 0) {
        request.put("partner_id", partnerIds[0]);
      }
      if (license != null) {
        request.put("ref", license);
      }

      final JSONArray mobModules = new JSONArray();
      for (int i = 0; i < usedModules.length; i++) {
        mobModules.put(usedModules[i]);
      }

      request.putOpt("used_modules", mobModules);

      // fetch_new is 0 when fetchNew is true and 1 when it is false.
      if (fetchNew) {
        request.put("fetch_new", 0);
      } else {
        request.put("fetch_new", 1);
      }

      final JSONArray serialsj = new JSONArray();

      for (final String serial : serials) {
        if (serial != null) {
          serialsj.put(serial);
        }
      }

      request.put("serials", serialsj);
    } catch (final Exception e) {
      request = null;
    }

    return request;
  }

  // True when the response carries an "OK" status_message.
  static boolean isStatusOk(final String data) {
    JSONObject response = null;
    String status_message = null;

    try {
      // A reply that is not a JSON object fails the cast and is logged and treated as not OK; only
      // the exact spellings OK and ok count.
      final JSONTokener tokenizer = new JSONTokener(data);
      response = (JSONObject) tokenizer.nextValue();
      if (!response.has("status_message")) {
        return false;
      }
      status_message = response.getString("status_message");

      if (status_message.equals("OK") || status_message.equals("ok")) {
        return true;
      }
    } catch (final Exception e) {
      ReportLogger.logError("BDAndroidShared - LicenseProdActivator - IsUpdateLicenseStatusOK: " + e.toString());
      return false;
    }
    return false;
  }

  /**
   * Sends an intent carrying the login and the pending flag; it is skipped when login or context
   * is null, so receivers always get a username.
   */
  private void broadcast(final String event, final boolean isPending) {
    if (login == null || context == null) {
      return;
    }

    final Intent i = new Intent(event);
    i.putExtra("username", login);
    i.putExtra("pending", isPending);
    context.sendBroadcast(i);
  }

  /**
   * Contains
   *
   * @param partnerId
   *          the partner id
   * @param partnerIds
   *          the partner ids
   */
  private static boolean contains(final int partnerId, final int[] partnerIds) {
    boolean result = false;

    // partnerIds must be non-null; an empty array matches nothing.
    for (int i = 0; i < partnerIds.length; i++) {
      if (partnerIds[i] == partnerId) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Contains string.
   *
   * @param serials
   *          the serials
   * @param serial
   *          the serial
   */
  private static boolean containsString(final String[] serials, final String serial) {
    boolean res = false;

    // A null list or a null serial gives false, which lets parseResponse pass a null
    // serialsSentMd5.
    if (serials == null || serial == null) {
      return res;
    }

    for (final String element : serials) {
      if (element != null) {
        if (element.equals(serial)) {
          res = true;
          break;
        }
      }
    }

    return res;
  }

  /**
   * Turns a server reply into a stored license and a result code. It returns -202 for a malformed
   * or non-OK reply, or when no serial was chosen. It returns 201 when a serial this device sent
   * is rejected, storing it with zero remaining time, and 200 after saving the serial whose used
   * modules leave the most time. Any exception, such as a missing key or a wrong type, also gives
   * -202.
   */
  int parseResponse(final String data, final String[] serialsSentMd5) {
    JSONObject root = null;
    JSONObject json = null;
    JSONArray array = null;

    String status = null;
    long server_time = 0;
    LicenseInfo licence = null;
    // Best remaining time so far; starting at Long.MIN_VALUE lets the first used module win even
    // with negative time left.
    long lastModuleRemaining = Long.MIN_VALUE;
    long validFrom = 0;
    String serial = null;
    String licenseStr = null;

    try {
      JSONTokener tokenizer = new JSONTokener(data);

      root = (JSONObject) tokenizer.nextValue();
      if (!root.has("status")) {
        return -202;
      }

      status = root.getString("status");
      if (!status.equals("OK")) {
        return -202;
      }

      // Runs only with fetchNew false and both credentials set: a reply without an account object
      // broadcasts a wrong login, and otherwise pending is reported as true only for the string
      // "true".
      if (!fetchNew && login != null && token != null) {
        if (!root.has("account")) {
          broadcast("com.bd.android.shared.WRONG_LOGIN", false);
        } else {
          final JSONObject accountObj = root.getJSONObject("account");
          if (accountObj.has("pending") && accountObj.getString("pending").equals("true")) {
            broadcast("com.bd.android.shared.PENDING_ACCOUNT", true);
          } else {
            broadcast("com.bd.android.shared.PENDING_ACCOUNT", false);
          }
        }
      }

      if (!root.has("server_time")) {
        return -202;
      }

      if (!root.has("serials")) {
        return -202;
      }

      licence = new LicenseInfo();

      server_time = root.getLong("server_time");
      // server_time arrives in seconds and is scaled to milliseconds; debuggable builds use the
      // device clock instead.
      if (SharedUtils.isDebuggable(context)) {
        server_time = System.currentTimeMillis();
      } else {
        server_time *= 1000;
      }

      array = root.getJSONArray("serials");

      for (int i = 0; i < array.length(); i++) {
        json = array.getJSONObject(i);

        // Entries without a status are skipped; an entry with a status must carry all five keys,
        // or the whole reply is rejected.
        if (json.has("status")) {
          if (!json.has("modules")) {
            return -202;
          }

          if (!json.has("first_time")) {
            return -202;
          }

          if (!json.has("md5")) {
            return -202;
          }

          if (!json.has("partner")) {
            return -202;
          }

          if (!json.has("license")) {
            return -202;
          }

          licenseStr = json.getString("license");

          final int partner = json.getInt("partner");
          validFrom = json.getLong("first_time") * 1000;
          serial = json.getString("md5");

          licence.partnerId = partner;
          // A sent serial from a partner outside partnerIds, or with any status other than valid,
          // ends parsing with 201; such a serial that was not sent falls through to the checks
          // below.
          if ((!contains(partner, partnerIds)
              || !json.getString("status").equals("valid"))
              && serialsSentMd5 != null
              && containsString(serialsSentMd5, serial)) {

            licence.validFrom = validFrom;
            licence.checkTime = System.currentTimeMillis();
            licence.remaining = 0;

            licence.license = licenseStr;
            licence.serialHash = serial;

            store.saveProductLicense(licence);

            return 201;
          }

          // an expired serial is only kept while no positive remaining time
          // has been found
          if (json.getString("status").equals("expired") && lastModuleRemaining < 0) {
            // When the stored license still has time left, the expired serial is ignored.
            final LicenseInfo storedLicence = store.getProductLicense();
            if (storedLicence.serialHash.length() > 0
                && storedLicence.remaining > 0) {
              continue;
            }

            // The expired serial is held in licence only, not saved yet and without updating
            // lastModuleRemaining, so a later used module with any remaining time replaces it; if
            // none does, it is saved at the end and parsing returns 200.
            licence.validFrom = validFrom;
            licence.checkTime = System.currentTimeMillis();
            licence.remaining = 0;

            licence.license = licenseStr;
            licence.serialHash = serial;

            continue;
          }

          final JSONArray m_arr = json.getJSONArray("modules");

          boolean inUsedModules = false;

          for (int k = 0; k < m_arr.length(); k++) {
            JSONObject m_jsn = null;
            long remaining = 0;
            String m_status = null;
            int id = -1;
            int interval = 0;

            m_jsn = m_arr.getJSONObject(k);

            if (!m_jsn.has("status")) {
              return -202;
            }

            if (!m_jsn.has("id")) {
              return -202;
            }

            id = m_jsn.getInt("id");
            // Modules outside usedModules are ignored and do not make the serial count as used.
            if (!contains(id, usedModules)) {
              continue;
            }

            if (!m_jsn.has("interval")) {
              return -202;
            }

            if (!m_jsn.has("first_time")) {
              return -202;
            }

            validFrom = json.getLong("first_time") * 1000;

            inUsedModules = true;

            m_status = m_jsn.getString("status");
            // A non-valid module of a sent serial ends parsing with 201; for a serial that was not
            // sent it still reaches the remaining-time comparison, and with no sent list it is
            // skipped.
            if (!m_status.equals("valid")) {
              if (serialsSentMd5 == null) {
                continue;
              }

              if (containsString(serialsSentMd5, serial)) {
                licence.validFrom = validFrom;
                licence.checkTime = System.currentTimeMillis();
                licence.remaining = 0;

                licence.license = licenseStr;
                licence.serialHash = serial;

                store.saveProductLicense(licence);

                return 201;
              }
            }

            interval = m_jsn.getInt("interval");

            // interval is in days, and the long literals keep the product from overflowing int.
            // Example: interval 30 with first_time 10 days before server_time gives 20 days,
            // 1728000000 ms.
            remaining = interval * 1000l * 3600l * 24l + validFrom
                - server_time;

            // Ties keep the earlier module; the winner's serial, license and interval replace what
            // licence held.
            if ((remaining > lastModuleRemaining)) {
              licence.serialHash = serial;
              licence.validFrom = validFrom;
              licence.remaining = remaining;
              licence.checkTime = System.currentTimeMillis();
              licence.license = licenseStr;
              licence.interval = m_jsn.optInt("interval");

              lastModuleRemaining = remaining;
            }
          }
          // serial has no used modules or no modules at all
          if (inUsedModules == false) {
            // A sent serial with no module in usedModules ends parsing with 201 and zero remaining
            // time.
            if (containsString(serialsSentMd5, serial)) {
              licence.validFrom = validFrom;
              licence.checkTime = System.currentTimeMillis();
              licence.remaining = 0;

              licence.license = licenseStr;
              licence.serialHash = serial;

              store.saveProductLicense(licence);

              return 201;
            }
          }
        }
      }

      // When no serial was chosen, for example because no entry had a status, the result is -202
      // and the store is left unchanged.
      if (licence.hasSerial() == false) {
        return -202;
      }

      store.saveProductLicense(licence);

      return 200;
    } catch (final Exception e) {
      ReportLogger.logError("Error while parsing license in LicenseProdActivator");
      return -202;
    }
  }

  /**
   * At most one UpdateStatusTask runs; calls made while one is running are dropped, not queued.
   * Only updateLock is taken: SettingsStore calls this while holding its own lock.
   */
  final void updateStatus(final String status) {
    synchronized (updateLock) {
      if (!updating) {
        // updating is set in the same locked block that starts the task, and
        // UpdateStatusTask.onPostExecute clears it under updateLock.
        updateTask = (UpdateStatusTask) new UpdateStatusTask(this).execute(status);
        updating = true;
      }
    }
  }

  /**
   * Returns the partner id held in the stored license as parseResponse saved it.
   */
  public final int getPartnerId() {
    final LicenseInfo licence = store.getProductLicense();
    return licence.partnerId;
  }
}
