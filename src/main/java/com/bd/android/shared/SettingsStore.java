/*
 * Keeps SDK and app settings in the GLOBAL_SHARED_SETTINGS shared preferences behind one
 * process-wide instance: SDK and product licenses, device id, EULA acceptance, debug and logging
 * flags, referrer, client id, device name and premium state. getInstance must run once with a
 * context before peekInstance returns non-null or any static accessor is used, because those
 * accessors read the instance directly. Every write is committed synchronously. Reading or saving
 * a product license can push a status to LicenseActivator and a suspended state to
 * LicenseActivator2, and saving a license schedules a daily alarm for its recheck.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/**
 * Application and SDK settings:<br>
 * - License (SDK license and product license)<br>
 * - Device ID<br>
 * - third party license<br>
 * - debug mode<br>
 * - EULA agreement<br>
 *
 * @hide
 */
final class SettingsStore {
    private Context context = null;
    /**
     * Null until getInstance runs; peekInstance returns it unchanged, so callers must handle null.
     */
    private static SettingsStore instance = null;

    private SharedPreferences prefs = null;
    /**
     * Static copy of DEBUG_MODE loaded in the constructor, so the stored value replaces any flag
     * set earlier by enableDebugMode.
     */
    private static boolean debugMode = false;

    public static synchronized SettingsStore peekInstance() {
        return instance;
    }

    private SettingsStore(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("GLOBAL_SHARED_SETTINGS", 0);
        debugMode = prefs.getBoolean("DEBUG_MODE", false);

        // move the EULA acceptance flag from the old settings file
        SharedPreferences oldPrefs = context.getSharedPreferences("LANTAVIA_SETTINGS", 0);
        // One-time migration: the flag is removed from LANTAVIA_SETTINGS and its value is written
        // as EULA_ACCEPTED, so later constructions find nothing to move.
        if (oldPrefs != null && oldPrefs.contains("EULA_ACCEPTED_2")) {
            boolean eulaAcc = oldPrefs.getBoolean("EULA_ACCEPTED_2", false);
            oldPrefs.edit().remove("EULA_ACCEPTED_2").commit();
            prefs.edit()
                    .putBoolean("EULA_ACCEPTED", eulaAcc)
                    .commit();
        }
    }

    public synchronized static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    final synchronized LicenseInfo getSdkLicense() {
        LicenseInfo licenseInfo = new LicenseInfo();
        // Missing values read as empty strings, zero, and a partner id of -1.
        licenseInfo.serialHash = prefs.getString("SDK_LICENSE_KEY", "");
        licenseInfo.info = prefs.getString("SDK_LICENSE_MODULES_ID", "");
        licenseInfo.validFrom = prefs.getLong("SDK_LICENSE_FIRST_DAY", 0);
        licenseInfo.remaining = prefs.getLong("SDK_LICENSE_DAYS_LEFT", 0);
        licenseInfo.checkTime = prefs.getLong("SDK_LICENSE_LAST_CHECK", 0);
        licenseInfo.partnerId = prefs.getInt("SDK_LICENSE_PARTNER_ID", -1);
        return licenseInfo;
    }

    final synchronized void saveSdkLicense(LicenseInfo license) {
        // The alarm is rescheduled on every save, before the values are committed.
        SharedUtils.scheduleDailyAlarm(context, "com.bd.android.shared.action.SDK_LICENSE");
        prefs.edit()
                .putString("SDK_LICENSE_KEY", license.serialHash)
                .putString("SDK_LICENSE_MODULES_ID", license.info)
                .putLong("SDK_LICENSE_FIRST_DAY", license.validFrom)
                .putLong("SDK_LICENSE_DAYS_LEFT", license.remaining)
                .putLong("SDK_LICENSE_LAST_CHECK", license.checkTime)
                .putInt("SDK_LICENSE_PARTNER_ID", license.partnerId)
                .commit();
    }

    final synchronized LicenseInfo getProductLicense() {
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.serialHash = prefs.getString("PLIC_LICENSE_KEY", "");
        licenseInfo.validFrom = prefs.getLong("PLIC_LICENSE_FIRST_DAY", 0);
        licenseInfo.remaining = prefs.getLong("PLIC_LICENSE_DAYS_LEFT", 0);
        licenseInfo.checkTime = prefs.getLong("PLIC_LICENSE_LAST_CHECK", 0);
        licenseInfo.license = prefs.getString("PLIC_LICENSE_TYPE", null);
        licenseInfo.interval = prefs.getInt("PLIC_LICENSE_INTERVAL_DAYS", 0);
        licenseInfo.partnerId = prefs.getInt("PLIC_LICENSE_PARTNER_ID", -1);

        // check if license update is needed
        if (licenseInfo.hasSerial() && isLicenseUpdateNeeded()) {
            LicenseActivator activator = LicenseActivator.getInstance();

            if (activator != null) {
                if (licenseInfo.remaining > 0) {
                    activator.updateStatus("LICENSE_PREMIUM");
                } else {
                    activator.updateStatus("LICENSE_FREE");
                }
            }
        }

        return licenseInfo;
    }

    final synchronized void saveProductLicense(LicenseInfo newLicenseInfo) {
        // Read before any change, so this call alone can push a status through the block in
        // getProductLicense.
        LicenseInfo oldLicenseInfo = getProductLicense();
        LicenseActivator activator = LicenseActivator.getInstance();
        LicenseActivator2 productStatusHandler = LicenseActivator2.getInstance(context);

        // Without a LicenseActivator2 instance, nothing is stored.
        if (productStatusHandler == null) {
            return;
        }

        // productStatusHandler is non-null here, so this is simply LicenseActivator2.hasFlags().
        boolean hasFlagsProtection = (productStatusHandler != null) ? LicenseActivator2.hasFlags() : false;
        boolean fcmInitialized = LicenseActivator2.isInitialized();

        // When a different new serial with zero days left replaces a stored serial, all stored
        // values and statuses are left unchanged.
        if (oldLicenseInfo.hasSerial() && newLicenseInfo.hasSerial()
                && newLicenseInfo.remaining == 0 && !oldLicenseInfo.serialHash.equals(newLicenseInfo.serialHash)) {
        } else {
            // With no serial, the suspended state is cleared and the update flag is set, so the
            // next read of a license with a serial pushes a status again.
            if (!newLicenseInfo.hasSerial()) {
                // new license has no serial -> clear the suspended state
                if (fcmInitialized) productStatusHandler.setSuspended(false);
                setLicenseUpdateNeeded(true);

            } else {
                // For the first serial after none, the status comes from the day count alone.
                // Example: remaining 30 gives suspended true and LICENSE_PREMIUM; remaining 0
                // gives suspended false and LICENSE_FREE if hasFlags, else LICENSE_EXPIRED. The
                // suspended calls happen only when LicenseActivator2 is initialized.
                if (activator != null && !oldLicenseInfo.hasSerial()) {
                    if (newLicenseInfo.remaining > 0) {
                        if (fcmInitialized) productStatusHandler.setSuspended(true);
                        activator.updateStatus("LICENSE_PREMIUM");
                    } else {
                        if (fcmInitialized) productStatusHandler.setSuspended(false);
                        if (hasFlagsProtection) {
                            activator.updateStatus("LICENSE_FREE");
                        } else {
                            activator.updateStatus("LICENSE_EXPIRED");
                        }
                    }
                }
                SharedUtils.scheduleDailyAlarm(context, "com.bd.android.shared.action.PRODUCT_LICENSE");
            }

            // Transitions between two serials. Example: old 5 days and new 0 gives suspended false
            // and LICENSE_FREE or LICENSE_EXPIRED; old 0 and new 12 gives suspended true and
            // LICENSE_PREMIUM. Both positive changes nothing, and both zero or below only clears
            // the suspended state.
            if (activator != null && oldLicenseInfo.hasSerial() && newLicenseInfo.hasSerial()) {
                if (oldLicenseInfo.remaining <= 0 && newLicenseInfo.remaining > 0) {
                    if (fcmInitialized) productStatusHandler.setSuspended(true);
                    activator.updateStatus("LICENSE_PREMIUM");
                }
                if (oldLicenseInfo.remaining > 0 && newLicenseInfo.remaining <= 0) {
                    if (fcmInitialized) productStatusHandler.setSuspended(false);
                    if (hasFlagsProtection) {
                        activator.updateStatus("LICENSE_FREE");
                    } else {
                        activator.updateStatus("LICENSE_EXPIRED");
                    }
                }
                // old and new license both expired -> clear the suspended state
                if (oldLicenseInfo.remaining <= 0 && newLicenseInfo.remaining <= 0) {
                    if (fcmInitialized) productStatusHandler.setSuspended(false);
                }
            }
            // Every path that reaches here stores the new values; a missing serial overwrites the
            // old key.
            prefs.edit()
                    .putString("PLIC_LICENSE_KEY", newLicenseInfo.serialHash)
                    .putLong("PLIC_LICENSE_FIRST_DAY", newLicenseInfo.validFrom)
                    .putLong("PLIC_LICENSE_DAYS_LEFT", newLicenseInfo.remaining)
                    .putLong("PLIC_LICENSE_LAST_CHECK", newLicenseInfo.checkTime)
                    .putString("PLIC_LICENSE_TYPE", newLicenseInfo.license)
                    .putInt("PLIC_LICENSE_INTERVAL_DAYS", newLicenseInfo.interval)
                    .putInt("PLIC_LICENSE_PARTNER_ID", newLicenseInfo.partnerId)
                    .commit();
        }
    }

    private synchronized boolean isLicenseUpdateNeeded() {
        // Defaults to true when the flag was never set.
        return prefs.getBoolean("UPDATE_LICENSE_NEEDED", true);
    }

    final synchronized void setLicenseUpdateNeeded(boolean val) {
        prefs.edit().putBoolean("UPDATE_LICENSE_NEEDED", val).commit();
    }

    final synchronized void saveDeviceId(String deviceId) {
        // Writes through the singleton, which is this object once getInstance has run.
        instance.prefs.edit()
                .putString("DEVICE_ID_2", deviceId).commit();
    }

    final synchronized String getDeviceId() {
        String deviceId = null;

        // a stored id that equals its upper-case form is dropped and a logout is requested
        if (instance.prefs.contains("DEVICE_ID")) {
            String tempDeviceId = instance.prefs.getString("DEVICE_ID", "a");
            if (tempDeviceId.equals(tempDeviceId.toUpperCase(Locale.ENGLISH))) {
                instance.prefs.edit()
                        .remove("DEVICE_ID").putBoolean("NEED_LOGGED_OUT", true).commit();
                return deviceId;
            }
        } else {
            SharedPreferences oldPrefs = context.getSharedPreferences("LANTAVIA_SETTINGS", 0);
            // The default "a" differs from "A", so an absent legacy id passes this check.
            String oldId = oldPrefs.getString("DEVICE_ID", "a");
            if (oldId.equals(oldId.toUpperCase(Locale.ENGLISH))) {
                oldPrefs.edit().remove("DEVICE_ID").commit();
                instance.prefs.edit().putBoolean("NEED_LOGGED_OUT", true).commit();


                return deviceId;
            }
        }

        // Null until saveDeviceId has stored an id.
        deviceId = instance.prefs.getString("DEVICE_ID_2", null);

        return deviceId;
    }

    final synchronized boolean isThirdPartyLicense() {
        return prefs.getBoolean("THIRD_PARTY_LICENSE_STATUS", false);
    }

    final synchronized void setThirdPartyLicenseStatus(boolean thirdPartyLicense) {
        prefs.edit().putBoolean("THIRD_PARTY_LICENSE_STATUS", thirdPartyLicense).commit();
    }

    /**
     * Returns the EULA acceptance status.
     *
     * @return true if the EULA was accepted by user <br> false if the EULA was not yet accepted
     * @hide
     */
    synchronized static boolean isEulaAccepted() {
        // This and the other static accessors dereference instance, so they need getInstance to
        // have run first.
        return instance.prefs.getBoolean("EULA_ACCEPTED", false);
    }

    /**
     * Marks the EULA as accepted.
     *
     * @hide
     */
    synchronized static boolean acceptEula(boolean requireApproval) {
        // Returns whether the commit succeeded.
        return instance.prefs.edit().putBoolean("EULA_ACCEPTED", true).commit();
    }

    static synchronized void setStartLoggingTimestamp(long time) {
        // SharedUtils.logToFile treats 0 as not started yet and stops writing to its file one hour
        // after this time.
        instance.prefs.edit().putLong("START_LOGGING_TIMESTAMP", time).commit();
    }

    static synchronized long getStartLoggingTimestamp() {
        return instance.prefs.getLong("START_LOGGING_TIMESTAMP", 0);
    }

    static synchronized void enableDebugMode() {
        // The static flag changes at once; it is persisted only if the instance already exists.
        debugMode = true;
        if (instance == null) {
            return;
        }
        instance.prefs.edit().putBoolean("DEBUG_MODE", true).commit();
    }

    static synchronized boolean isDebugMode() {
        return debugMode;
    }

    /**
     * @hide
     */
    final synchronized void setSendLogReport(boolean value) {
        instance.prefs.edit().putBoolean("SEND_LOG_REPORT", value).commit();
    }

    final synchronized void setReferrer(String referrer) {
        // Only the first referrer is kept; later calls leave it unchanged.
        if (getReferrer() == null) {
            prefs.edit().putString("pref_referrer", referrer).commit();
        }
    }

    final synchronized String getReferrer() {
        return prefs.getString("pref_referrer", null);
    }


    final synchronized void setClientId(String clientId) {
        prefs.edit().putString("CLIENT_ID", clientId).commit();
    }

    final synchronized String getClientId() {
        return prefs.getString("CLIENT_ID", null);
    }

    final synchronized void setDeviceName(String deviceName) {
        // Non-empty names are trimmed; null or empty names are stored as given.
        if (deviceName != null && deviceName.length() != 0) {
            deviceName = deviceName.trim();
        }
        prefs.edit().putString("device_name_new", deviceName).commit();
    }

    final synchronized String getDeviceName() {
        String deviceName = prefs.getString("device_name_new", null);
        if (deviceName == null || deviceName.length() == 0) {
            deviceName = Build.MODEL;
        }
        // The model-name fallback is written back, so it is stored after the first read.
        setDeviceName(deviceName);

        return deviceName;
    }

    /** Premium state of the product license, as LicenseActivator2.setSuspended sets it. */
    final synchronized void setPremium(boolean premium) {
        prefs.edit().putBoolean("PRODUCT_PREMIUM", premium).commit();
    }

    final synchronized boolean isPremium() {
        // Defaults to false when never set.
        return prefs.getBoolean("PRODUCT_PREMIUM", false);
    }
}
