package com.syrito.security;

import android.content.Context;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.LicenseListener;
import com.bd.android.shared.ReportLogger;
import com.lantavia.antitheft.sdk.AntiTheftManager;

public final class LicenseManager
{
	private Context context = null;
	private AppPreferences preferences = null;
	
	//singleton implementation
	private static LicenseManager instance = null;
	
	/**
	 * Creates the instance on first call; later calls ignore the given context.
	 */
	public synchronized static LicenseManager getInstance(Context cntx)
	{
		if (instance == null)
		{
			instance = new LicenseManager(cntx);
		}
		return instance;
	}
	
	public synchronized static LicenseManager getInstance()
	{
		return instance;
	}
	
	protected static AntiTheftManager antiTheft = null;
	
	// the app's licence modules (web security is 16) and partner id
	private static final int[] MODULES = new int[] { 16 };
	private static final int[] PARTNERS = new int[] { 1 };
	
	/**
	 * 
	 * @param cntx context used for the license checks
	 */
	private LicenseManager(Context cntx)
	{
		// AppPreferences must be initialised first, or preferences stays null; construction errors
		// are swallowed.
		try
		{
			this.context = cntx;
			antiTheft = AntiTheftManager.getInstance();
			preferences = AppPreferences.getInstance();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Starts the product licence with the stored key and the linked account's login and token;
	 * the listener hears the result.
	 */
	public final void activateLicense(String licenseKey, LicenseListener listener, boolean fetchNew)
	{
		String login = null;
		String token = null;
		if (antiTheft != null && antiTheft.isWatchdogEnabled())
		{
			login = antiTheft.getAccountName();
			token = antiTheft.getStoredToken();
		}
		LicenseActivator.init(context, licenseKey, login, token, MODULES, PARTNERS, "CLIENT_IS3", listener, fetchNew);
	}
	
	/**
	 * check if a category is allowed by the current license
	 * 
	 * @param category
	 * @return true if the device is identified, the license is active and the category is allowed
	 */
	public final boolean isCategoryEnabled(int category)
	{
		// Any failure, including a null preferences, is logged and reported as not enabled.
		try
		{
			if (preferences.isDeviceIdentified() && getLicenseStatus() == LicenseStatus.BD_LICENSE_ACTIVE)
			{
				return LicenseActivator2.getInstance(context).isModuleAllowed(category);
			}
		}
		catch (Exception e)
		{
			ReportLogger.logError(e.toString());
		}
		return false;
	}
	
	/**
	 * check status of current license
	 * possible statuses: 
	 * 	 BD_LICENSE_ACTIVE
	 * 	 BD_LICENSE_EXPIRED (no days left or status 202)
	 * @return
	 */
	public static LicenseStatus getLicenseStatus()
	{
		LicenseStatus status = null;
		
		int response = LicenseActivator.getInstance().getStatus();
		// Zero or negative days left means expired whatever the status; otherwise status 202
		// expires and anything else is active.
		if (com.bd.android.shared.LicenseActivator.getInstance().getDaysLeft() <= 0)
		{	
			status = LicenseStatus.BD_LICENSE_EXPIRED;
		}
		else if (response == 202)
		{
			status = LicenseStatus.BD_LICENSE_EXPIRED;
		}
		else 
		{	
			status = LicenseStatus.BD_LICENSE_ACTIVE;
		}
		return status;
	}
	
	/**
	 * Check the general license status of the application.
	 * It is false if the device is not identified or the license is expired.
	 */
	public final boolean isLicenseActive()
	{
		boolean result = false;
		// An unidentified device is inactive without consulting the license.
		if (preferences.isDeviceIdentified())
		{
			try
			{
				result = getLicenseStatus() == LicenseStatus.BD_LICENSE_EXPIRED ? false : true;
			}
			catch (Exception e)
			{
				ReportLogger.logError(e.toString());
			}
		}
		return result;
	}
	
	public static int getLicenseDaysLeft()
	{
		// No activator gives 0 days, which isRenewalDue treats as due.
		int daysLeft = 0;
		
		LicenseActivator instance = LicenseActivator.getInstance();
		if (instance != null)
		{
			daysLeft = instance.getDaysLeft();
		}
		return daysLeft;
	}
	
	public static boolean isRenewalDue()
	{
		// Due unless more than 365 days remain: 366 is not due, 365 is.
		boolean result = true;
		
		int expirationDays = getLicenseDaysLeft();
		
		//for licenses of more than a year we show the notification when the
		//user has less than a year left
		if (expirationDays > 365)
		{
			result = false;
		}
		return result;
	}
	
	public static boolean isTrialLicense()
	{
		// Trial is assumed when no activator or license type exists; the match is case-sensitive.
		boolean result = true;
		LicenseActivator activator = LicenseActivator.getInstance();
		if (activator != null)
		{
			String licenseType = activator.getLicense();
			if (licenseType != null)
			{
				result = licenseType.equals("trial");
			}
		}
		return result;
	}
}
