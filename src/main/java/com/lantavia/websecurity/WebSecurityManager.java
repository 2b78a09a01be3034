package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SdkException;

/**
 * <p>
 * Manages all Web Security operations
 * </p>
 * <p>
 * It is implemented as a singleton and can be obtained using
 * {@link #getInstance()} once the {@link #initialize(android.content.Context)}
 * was called
 * </p>
 */
public final class WebSecurityManager {

	/**
	 * singleton instance
	 */
	private static WebSecurityManager instance = null;

	private Context context = null;
	private EventReporter reporter = null;
	private LicenseActivator2 licenseManager = null;

	private ServiceStatusObserver mServiceStatusObserver = null;
	private WhitelistDatabase database = null;

	/**
	 * Creates/starts a new instance of WebSecurityManager from the given Context
	 * 
	 * @param context
	 */
	private WebSecurityManager(Context context) {
		// The given context is held for as long as the singleton lives.
		this.context = context;
		this.licenseManager = LicenseActivator2.getInstance(context);

		/* Open or create the local database */
		try {
			// Opened and closed once only to open or create the database. A failure is logged and
			// construction continues.
			BaseDatabase baseDatabase = new BaseDatabase(context);
			baseDatabase.open();
			baseDatabase.close();
		} catch (SQLException e) {
			ReportLogger.logError("WebSecuritySDK - WebSecurity - WebSecurity:" + e.toString());
		}
		
		// Replaces any earlier whitelist instance. WebSecurityService reads this through
		// WhitelistDatabase.getInstance, so it must exist before the START command.
		this.database = WhitelistDatabase.create(context);
		this.database.purgeOldEntries();
		
		// License results reach ServiceStatusObserver, which turns protection on or off.
		mServiceStatusObserver = new ServiceStatusObserver(this);

		try {
			this.licenseManager.addListener(mServiceStatusObserver);
		} catch (Exception e) {
			ReportLogger.logError("WebSecuritySDK - WebSecurity - WebSecurity:" + e.toString());
		}

	}

	/**
	 * Initializes the Factory given the specified context
	 * 
	 * @param context
	 *            an instance of a {@link android.content.Context} class
	 */
	public static synchronized void initialize(Context context) {
		// Later calls are ignored, including calls with a different context.
		if (instance == null) {
			instance = new WebSecurityManager(context);
		}
	}

	/**
	 * Gets the singleton instance of this class. This should be called only
	 * after one has already called the
	 * {@link #initialize(android.content.Context)} method.
	 * 
	 * @return the web security manager instance
	 * @throws SdkException
	 *             if this class wasn't initialized
	 */
	public static synchronized WebSecurityManager getInstance()
			throws SdkException {
		if (instance == null) {
			throw new SdkException("TODO: explain this exception");
		}
		return instance;
	}

	/**
	 * used to set the protection state
	 * 
	 * if enabled, sends the 'start' command to the service, else stops the
	 * service
	 * 
	 * @param enabled
	 *            true if enabled, false otherwise
	 */
	public final void setProtectionEnabled(boolean enabled) {

		if (context == null)
			return;

		// Without the feature the service is stopped and the saved setting is left as it was.
		if (licenseManager.isFeatureEnabled(
				103, 16)) {
			if (enabled) {
				Intent startWebSecurityServiceIntent = new Intent(context,
						WebSecurityService.class);
				startWebSecurityServiceIntent.setAction("START_WEB_SECURITY");
				context.startService(startWebSecurityServiceIntent);
			} else {
				context.stopService(new Intent(context,
						WebSecurityService.class));
			}

			ProtectionSettings settings = ProtectionSettings.getInstance(context);
			settings.setEnabled(enabled);
		} else {
			context.stopService(new Intent(context, WebSecurityService.class));
		}
	}

	/**
	 * used to obtain the current protection state from the protection settings
	 * 
	 * @return true if enabled, false otherwise
	 */
	public final boolean isProtectionEnabled() {
		// Reports false whenever the license feature is off, whatever the saved setting says.
		if (context == null
				|| !licenseManager.isFeatureEnabled(
						103, 16)) {
			return false;
		}

		ProtectionSettings settings = ProtectionSettings.getInstance(context);
		return settings.isEnabled();
	}

	public final void logUrl(String url) {
		// A single space fills the unused domain column. Domain entries use the same placeholder
		// in the URL column.
		database.addToWhitelist(url, " ",
				System.currentTimeMillis());
	}

}
