/*
 * Wraps the ANTITHEFT_SETTINGS preferences file in typed getters and setters grouped by area. It
 * also holds in-memory state that is never stored: status listeners, the LicenseActivator2 used
 * for feature checks and the alarm sound name. Every write commits synchronously, so a value is on
 * disk when its setter returns. Device administration and the speakerphone are reached through
 * system services.
 */
package com.lantavia.antitheft.sdk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.bd.android.shared.Hashing;
import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The anti-theft SDK's settings, kept in SharedPreferences. getInstance(context) creates the
 * singleton; getInstance(null) answers the existing one, or null before it was created.
 */
public final class SettingsManager {
	private static SettingsManager instance = null;

	/**
	 * Holds the application context when there is one, so the singleton does not keep a
	 * short-lived context.
	 */
	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * A Vector, so listeners can be added from any thread; dispatchEvent iterates over a copy.
	 */
	private final Vector<StatusCallback> listeners = new Vector<StatusCallback>();
	private LicenseActivator2 sharedListener = null;

	/** Asset name of the alarm sound; set by the app, not stored. */
	String alarmSoundFile = null;

	private SettingsManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences("ANTITHEFT_SETTINGS", Context.MODE_PRIVATE);
	}

	public static synchronized SettingsManager getInstance(Context context) {
		// Only the first non-null context creates the instance; contexts passed later are ignored.
		if (instance == null && context != null) {
			instance = new SettingsManager(context);
		}
		return instance;
	}

	public final Context getContext() {
		return context;
	}

	/**
	 * A null value removes the key, so the getter falls back to its default, e.g.
	 * put("SIM_SERIAL", null) makes getSimSerial answer null.
	 */
	private void put(String key, String value) {
		if (value == null) {
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/* ---------------- account ---------------- */

	final void saveAccount(String userName, String credential, String token, String accountType, String phoneName, String clientId) {
		// All six account fields go into one commit, so a reader never sees a half-saved account.
		prefs.edit().putString("USER_NAME", userName).putString("USER_CREDENTIAL", credential)
				.putString("USER_TOKEN", token).putString("ACCOUNT_TYPE", accountType)
				.putString("PHONE_NAME", phoneName).putString("CLID", clientId).commit();
	}

	final void clearAccount() {
		// Removes exactly the six keys that saveAccount writes; USERNAME_OK and USERNAME_LAST_SYNC
		// are kept.
		prefs.edit().remove("USER_NAME").remove("USER_CREDENTIAL").remove("USER_TOKEN")
				.remove("ACCOUNT_TYPE").remove("PHONE_NAME").remove("CLID").commit();
	}

	final String getUserName() {
		return prefs.getString("USER_NAME", null);
	}

	final void setUserName(String userName) {
		put("USER_NAME", userName);
	}

	final String getUserToken() {
		return prefs.getString("USER_TOKEN", null);
	}

	final boolean hasUserToken() {
		String token = getUserToken();
		// An empty stored token counts as no token, the same as a missing one.
		return token != null && token.length() > 0;
	}

	final void clearUserToken() {
		put("USER_TOKEN", null);
	}

	/** The credential the account logged in with: the password MD5, or the Google auth token. */
	final String getUserCredential() {
		return prefs.getString("USER_CREDENTIAL", null);
	}

	final String getAccountType() {
		return prefs.getString("ACCOUNT_TYPE", null);
	}

	final String getClientId() {
		return prefs.getString("CLID", null);
	}

	/**
	 * The USER_CREDENTIALS object of every cloud request, or null when no account is logged in.
	 */
	final JSONObject getUserCredentials() {
		// Answers null without a token, so callers can treat null as logged out; a JSON error also
		// answers null.
		if (!hasUserToken()) {
			return null;
		}
		JSONObject credentials = new JSONObject();
		try {
			credentials.put("USER_NAME", getUserName());
			credentials.put("USER_TOKEN", getUserToken());
			credentials.put("CLID", getClientId());
			// The device id MD5 is computed on each call rather than stored.
			credentials.put("DEVICE_ID_MD5", SharedUtils.getDeviceId2(context));
		} catch (JSONException e) {
			return null;
		}
		return credentials;
	}

	final boolean isUsernameOk() {
		return prefs.getBoolean("USERNAME_OK", false);
	}

	final void setUsernameOk(boolean ok) {
		put("USERNAME_OK", ok);
	}

	final long getUsernameLastSync() {
		// Returns 0 until a sync time has been stored.
		return prefs.getLong("USERNAME_LAST_SYNC", 0);
	}

	final void setUsernameLastSync(long time) {
		prefs.edit().putLong("USERNAME_LAST_SYNC", time).commit();
	}

	/* ---------------- PIN and buddy ---------------- */

	/** Keeps the PIN as its MD5, with its length. */
	final void setPassword(String pin) {
		// A null or empty PIN clears both keys, after which checkPassword rejects every PIN.
		if (pin == null || pin.length() == 0) {
			prefs.edit().remove("PIN_HASH").remove("PIN_LENGTH").commit();
		} else {
			// Only the MD5 and the digit count are kept, never the PIN itself, e.g. "1234" stores
			// its hash and 4.
			prefs.edit().putString("PIN_HASH", Hashing.md5(pin)).putInt("PIN_LENGTH", pin.length()).commit();
		}
	}

	/** The PIN's MD5, "" when no PIN is set. */
	final String getPasswordHash() {
		return prefs.getString("PIN_HASH", "");
	}

	final int getPasswordLength() {
		return prefs.getInt("PIN_LENGTH", 0);
	}

	final boolean checkPassword(String pin) {
		String hash = getPasswordHash();
		// With no PIN set the hash is empty, so every check fails and an unset PIN never matches.
		return pin != null && hash.length() > 0 && hash.equals(Hashing.md5(pin));
	}

	/** The buddy number, "" when none is set. */
	final String getBuddyNumber() {
		return prefs.getString("BUDDY_NUMBER", "");
	}

	final void setBuddyNumber(String number) {
		put("BUDDY_NUMBER", number);
	}

	/* ---------------- push and SIM ---------------- */

	/** The C2DM registration id, "" when none. */
	final String getC2dmToken() {
		return prefs.getString("C2DM_TOKEN", "");
	}

	final String getC2dmReason() {
		return prefs.getString("C2DM_REASON", null);
	}

	final void updateC2dmRegistration(String token, String reason) {
		// A null token or reason removes that key; getC2dmToken then answers "" and getC2dmReason
		// answers null.
		put("C2DM_TOKEN", token);
		put("C2DM_REASON", reason);
	}

	final String getSimSerial() {
		// Null until a serial is stored; BDIntentReceiver then skips the SIM comparison.
		return prefs.getString("SIM_SERIAL", null);
	}

	final void setSimSerial(String serial) {
		put("SIM_SERIAL", serial);
	}

	/* ---------------- features ---------------- */

	final boolean isSmsEnabled() {
		// SMS, locate, lock and wipe all default to on until they are set otherwise.
		return prefs.getBoolean("SMS_ENABLED", true);
	}

	final void setSmsEnabled(boolean enabled) {
		put("SMS_ENABLED", enabled);
	}

	final boolean isLocateEnabled() {
		return prefs.getBoolean("LOCATE_ENABLED", true);
	}

	final void setLocateEnabled(boolean enabled) {
		put("LOCATE_ENABLED", enabled);
	}

	final boolean isLockEnabled() {
		return prefs.getBoolean("LOCK_ENABLED", true);
	}

	final void setLockEnabled(boolean enabled) {
		put("LOCK_ENABLED", enabled);
	}

	final boolean isWipeEnabled() {
		return prefs.getBoolean("WIPE_ENABLED", true);
	}

	final void setWipeEnabled(boolean enabled) {
		put("WIPE_ENABLED", enabled);
	}

	final void setSharedListener(LicenseActivator2 activator) {
		this.sharedListener = activator;
	}

	/** True when the licence gives the anti-theft SDK (102) the given flags. */
	final boolean isFeatureEnabled(int flags) {
		// Until setSharedListener is called every feature answers false; 102 is passed as the sdk
		// number.
		return sharedListener != null && sharedListener.isFeatureEnabled(102, flags);
	}

	/* ---------------- status listeners ---------------- */

	final void addListener(StatusCallback callback) {
		if (callback != null && !listeners.contains(callback)) {
			listeners.add(callback);
		}
	}

	final void removeListener(StatusCallback callback) {
		listeners.remove(callback);
	}

	final void dispatchEvent(int status) {
		// Listeners are called on the caller's thread, from a copy, so they may unregister inside
		// onStatus.
		for (StatusCallback callback : new Vector<StatusCallback>(listeners)) {
			callback.onStatus(status);
		}
	}

	/* ---------------- device admin ---------------- */

	final ComponentName getAdminComponent() {
		return new ComponentName(context, DeviceAdminStatusReceiver.class);
	}

	private DevicePolicyManager getPolicyManager() {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/** Opens the system screen that asks the user to make the SDK a device administrator. */
	final void requestDeviceAdmin(Context from) {
		if (isDeviceAdminActive()) {
			return;
		}
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
		// application context is used with that flag. A null from also takes this path.
		if (!(from instanceof Activity)) {
			from = context;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}

	final boolean isDeviceAdminActive() {
		DevicePolicyManager dpm = getPolicyManager();
		// A missing DevicePolicyManager counts as not active.
		return dpm != null && dpm.isAdminActive(getAdminComponent());
	}

	final void disableDeviceAdmin() {
		if (isDeviceAdminActive()) {
			// removeActiveAdmin is called only while the admin is active.
			getPolicyManager().removeActiveAdmin(getAdminComponent());
		}
	}

	final void setDeviceAdminStatus(int status) {
		// Stores nothing; the status only goes to the listeners.
		dispatchEvent(status);
	}

	/* ---------------- lock, alarm and calls ---------------- */

	final boolean isDeviceLocked() {
		return prefs.getBoolean("DEVICE_LOCKED", false);
	}

	final void setDeviceLocked(boolean locked) {
		put("DEVICE_LOCKED", locked);
	}

	final int getAlarmVolume() {
		return prefs.getInt("ALARM_VOLUME", 0);
	}

	final void setAlarmVolume(int volume) {
		prefs.edit().putInt("ALARM_VOLUME", volume).commit();
	}

	final void setSpeakerState(boolean on) {
		put("SPEAKER_STATE", on);
	}

	/** Turns the speaker on for the call in progress. */
	final void enableSpeakerphone() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			// Switches audio to in-call mode and then routes it to the speaker; without an
			// AudioManager nothing happens.
			audio.setMode(AudioManager.MODE_IN_CALL);
			audio.setSpeakerphoneOn(true);
		}
	}

	final boolean getHoneycombBug() {
		return prefs.getBoolean("HONEYCOMB_BUG", false);
	}

	final void setHoneycombBug(boolean bug) {
		put("HONEYCOMB_BUG", bug);
	}

	final boolean isLockscreenLongDelay() {
		return prefs.getBoolean("LOCKSCREEN_LONG_DELAY", false);
	}

	final void setLockscreenLongDelay(boolean longDelay) {
		put("LOCKSCREEN_LONG_DELAY", longDelay);
	}

	final void setAutoAnswerNumber(String number) {
		put("AUTO_ANSWER_NUMBER", number);
	}

	/**
	 * Both auto-answer flags default to false, so auto-answer stays off until it is armed.
	 */
	final boolean isAutoAnswerEnabled() {
		return prefs.getBoolean("AUTO_ANSWER_ENABLED", false);
	}

	final void setAutoAnswerEnabled(boolean enabled) {
		put("AUTO_ANSWER_ENABLED", enabled);
	}

	final boolean isAutoAnswerActive() {
		return prefs.getBoolean("AUTO_ANSWER_ACTIVE", false);
	}

	final void setAutoAnswerActive(boolean active) {
		put("AUTO_ANSWER_ACTIVE", active);
	}
}
