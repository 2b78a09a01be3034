/*
 * Keeps app settings in the private SharedPreferences file LANTAVIA_SETTINGS behind a single
 * instance made by getInstance(Context); getInstance() returns null until that has run. Each
 * getter reads one key with its own default, and each setter writes one key with commit(), which
 * writes synchronously before returning. Most methods are synchronized on the instance, so they
 * cannot interleave with one another; getFreeComponents and setCluefulNotifications are not
 * synchronized. Login and device identification are not stored in this file but are read from
 * AntiTheftManager and SharedUtils.
 */
package com.syrito.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.SdkException;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;

public final class AppPreferences
{
    private static AppPreferences instance = null;
    private Context context = null;
    private SharedPreferences prefs = null;

    private AppPreferences(Context context)
    {
    	this.context = context;
        this.prefs = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance()
    {
        return instance;
    }

    public static synchronized AppPreferences getInstance(Context context)
    {
    	if (instance == null)
    	{
    		// Only the first context passed is used; later calls reuse this instance and its
    		// SharedPreferences.
    		instance = new AppPreferences(context);
    	}
    	return instance;
    }
    
    /**
     * check if there is a user logged in
     * 
     * @return true if logged in
     * @return false if not logged in
     */
    public final synchronized boolean isLoggedIn()
    {
    	boolean result = false;
		// Any SdkException from the anti-theft SDK leaves the result false, so an SDK failure
		// reads as logged out.
		try
		{
			result = AntiTheftManager.getInstance().isWatchdogEnabled();
		}
		catch (SdkException e)
		{
			//just in case, do nothing
		}
    	return result;
    }

    public final synchronized boolean isFirstRun()
    {
        // Defaults to true, so a fresh install reports a first run until setFirstRunDone stores
        // false; the first-login flag works the same way.
        return this.prefs.getBoolean("APP_FIRST_RUN", true);
    }

    public final synchronized void setFirstRunDone()
    {
        this.prefs.edit().putBoolean("APP_FIRST_RUN", false).commit();
    }

    public final synchronized boolean isFirstLogin()
    {
        return this.prefs.getBoolean("APP_FIRST_LOGIN", true);
    }

    public final synchronized void setFirstLoginDone()
    {
        this.prefs.edit().putBoolean("APP_FIRST_LOGIN", false).commit();
    }

    public final synchronized void clearAppData()
    {
        SharedUtils.acceptEula();
    }

    public final synchronized boolean isDeviceIdentified()
    {
        // Identification here is the EULA-accepted flag kept by SharedUtils, not a key in this
        // file.
        return SharedUtils.isEulaAccepted();
    }

    public final synchronized void markApiVersionCurrent()
    {
        // Always stores 7; getApiVersion returns -1 when this was never called, so a never-marked
        // install can be told apart from any stored version.
        this.prefs.edit().putInt("API_VERSION", 7).commit();
    }

    public final synchronized int getApiVersion()
    {
        return this.prefs.getInt("API_VERSION", -1);
    }

    public final synchronized void setOneScanComplete(boolean value)
    {
        this.prefs.edit().putBoolean("ONE_SCAN_COMPLETE", value).commit();
    }

    public final synchronized boolean isOneScanComplete()
    {
        return this.prefs.getBoolean("ONE_SCAN_COMPLETE", false);
    }

    public final synchronized void setMalwareListEmpty(boolean value)
    {
        this.prefs.edit().putBoolean("MALWARE_LIST_EMPTY", value).commit();
    }

    public final synchronized boolean isMalwareListEmpty()
    {
        // Defaults to true: with nothing recorded, the malware list counts as empty.
        return this.prefs.getBoolean("MALWARE_LIST_EMPTY", true);
    }

    public final synchronized void setLastNotificationDay(int time)
    {
    	this.prefs.edit().putInt("LAST_DAY_NOTIFICATION_USER_PREMIUM", time).commit();
    }

    public final synchronized int getLastNotificationDay()
    {
      // -1 means no notification day has been stored yet.
      return this.prefs.getInt("LAST_DAY_NOTIFICATION_USER_PREMIUM", -1);
    }

    public final synchronized void setMalwareLastScanTime(long value)
    {
        this.prefs.edit().putLong("MALWARE_LAST_SCAN_TIMESTAMP", value).commit();
    }

    public final synchronized long getMalwareLastScanTime()
    {
        // 0 means no scan time has been stored; any long the caller passed is returned unchanged.
        return this.prefs.getLong("MALWARE_LAST_SCAN_TIMESTAMP", 0L);
    }
    
    
    public final synchronized void setEmailActivated(boolean value)
    {
        this.prefs.edit().putBoolean("EMAIL_ACTIVATED", value).commit();
    }
    
    public final synchronized void setLastNotificationUpdate(long value)
    {
        this.prefs.edit().putLong("LAST_NOTIFICATION_UPDATE", value).commit();
    }

    public final synchronized long getLastNotificationUpdate()
    {
        // UpdateCheckTask compares this with the current time in milliseconds and resets it to 0
        // when the installed version matches the server's.
        return this.prefs.getLong("LAST_NOTIFICATION_UPDATE", 0L);
    }
    
    public final synchronized boolean isWizardDone()
    {
        return this.prefs.getBoolean("wizzard_done", false);
    }

    public final synchronized void setWizardDone(boolean value)
    {
        this.prefs.edit().putBoolean("wizzard_done", value).commit();
    }


    public final synchronized boolean isOnMountSuccess()
    {
        // ON_MOUNT_SUCCESS and ON_INSTALL_SUCCESS both read true until a false is stored.
        return this.prefs.getBoolean("ON_MOUNT_SUCCESS", true);
    }

    public final synchronized void setOnMountSuccess(boolean value)
    {
        this.prefs.edit().putBoolean("ON_MOUNT_SUCCESS", value).commit();
    }
    
    public final synchronized boolean isOnInstallSuccess()
    {
        return this.prefs.getBoolean("ON_INSTALL_SUCCESS", true);
    }

    public final synchronized void setOnInstallSuccess(boolean value)
    {
        this.prefs.edit().putBoolean("ON_INSTALL_SUCCESS", value).commit();
    }
    
    
    public final synchronized void setScanStorageStatus(boolean value)
    {
        this.prefs.edit().putBoolean("scan_storage_status", value).commit();
    }

    public final synchronized boolean isScanStorageEnabled()
    {
        return this.prefs.getBoolean("scan_storage_status", true);
    }
    
    public final synchronized int getCheckExtra()
    {
        // -1 is the unset marker; UpdateCheckTask sends CHECK_EXTRA only when the stored value
        // differs from it.
        return this.prefs.getInt("check_extra", -1);
    }

    public final synchronized void setCheckExtra(int value)
    {
        this.prefs.edit().putInt("check_extra", value).commit();
    }

    public final synchronized void setStatusPromoNotification(boolean value)
    {
        this.prefs.edit().putBoolean("status_promo_notification", value).commit();
    }

    public final synchronized boolean isStatusPromoNotification()
    {
        // Defaults to true; UpdateCheckTask overwrites it with the server's p field, or with true
        // when p is absent.
        return this.prefs.getBoolean("status_promo_notification", true);
    }

    public final int getFreeComponents()
    {
      return this.prefs.getInt("free_components", 0);
    }

    public final void setCluefulNotifications(boolean enabled)
    {
      this.prefs.edit().putBoolean("clueful_notifications", enabled).commit();
    }
    
    public final synchronized boolean isCluefulNotifications()
    {
        return this.prefs.getBoolean("clueful_notifications", true);
    }
    
    
    public final synchronized String getLicenseKey()
    {
        // Returns the literal YOUR_LICENSE_KEY when nothing is stored; RegistrationResultListener
        // compares the typed key with this value before saving it.
        return this.prefs.getString("LICENSE_KEY", "YOUR_LICENSE_KEY");
    }

    public final synchronized void setLicenseKey(String value)
    {
        this.prefs.edit().putString("LICENSE_KEY", value).commit();
    }
    
    public final synchronized void setLastWebToast(long time)
    {
    	this.prefs.edit().putLong("LAST_WEB_TOAST", time).commit();
    }
    
    public final synchronized long getLastWebToast()
    {
      return this.prefs.getLong("LAST_WEB_TOAST", 0L);
    }
    
    public final synchronized void setLastCheckUpdateTime(long time)
    {
        this.prefs.edit().putLong("PREF_LAST_CHECK_UPDATE_TIME", time).commit();
    }

	public final synchronized long getLastCheckUpdateTime()
    {
		// UpdateCheckTask writes this only after an HTTP 200 reply, and the default 0 lets the
		// first check run at once.
		return this.prefs.getLong("PREF_LAST_CHECK_UPDATE_TIME", 0L);
	}
	
	public final synchronized boolean hasActiveSubscriptions()
    {
		return this.prefs.getBoolean("PREF_HAS_ACTIVE_SUBSCRIPTIONS", false);
	}
	
	public final synchronized void setLastZombieNotifTime(long time)
    {
        this.prefs.edit().putLong("PREF_LAST_TIMESTAMP_ZOMBIE_NOTIF", time).commit();
    }

	public final synchronized long getLastZombieNotifTime()
    {
		return this.prefs.getLong("PREF_LAST_TIMESTAMP_ZOMBIE_NOTIF", 0L);
	}
}
