/*
 * Wraps PackageManager lookups for installed apps (whether a package is present, its icon and its
 * label) behind a shared instance that getInstance(Context) creates through the private
 * constructor. getInstance() only returns what an earlier getInstance(Context) made, and null
 * before that. The public no-argument constructor instead fills categoryMap with three permission
 * lists keyed 1, 2 and 4, so an instance from getInstance(Context) starts with that map empty.
 * Lookups fail soft: a missing package, a null name or a null PackageManager gives false or null
 * instead of an exception. setContext swaps in a new context and its PackageManager for all later
 * lookups.
 */
package com.syrito.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bd.android.shared.ReportLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AppManager
{
	/**
	 * Later getInstance(Context) calls ignore their argument, so the first caller's context stays
	 * in use until setContext replaces it.
	 */
	private static AppManager instance = null;
	private Context context = null;
	private PackageManager packageManager = null;
	/**
	 * Maps a category id to the ArrayList of permission names stored for it; only the no-argument
	 * constructor adds entries, through AddCategory.
	 */
	private Map categoryMap = new HashMap();
	
	public static AppManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppManager(context);
		}
		return instance;
	}
	
	public static AppManager getInstance()
	{
		return instance;
	}
	
	public AppManager()
	{
		try
		{
			ArrayList permissions = new ArrayList();
			//dangerous permissions
			permissions.add("android.permission.CALL_PHONE");
			permissions.add("android.permission.CALL_PRIVILEGED");
			permissions.add("android.permission.SEND_SMS");
			AddCategory(Integer.valueOf(1), permissions);
			
			// A fresh list per category is needed because AddCategory puts the list object itself
			// into the map, so reusing one list would change the category already added.
			permissions = new ArrayList();
	        //privacy permissions
	        permissions.add("android.permission.ACCOUNT_MANAGER");
	        permissions.add("android.permission.MANAGE_ACCOUNTS");
	        permissions.add("android.permission.READ_CALENDAR");
	        permissions.add("android.permission.READ_CONTACTS");
	        permissions.add("com.android.browser.permission.READ_HISTORY_BOOKMARKS");
	        permissions.add("android.permission.READ_SMS");
	        permissions.add("android.permission.RECEIVE_MMS");
	        permissions.add("android.permission.RECEIVE_SMS");
	        AddCategory(Integer.valueOf(2), permissions);
	        
	        //network permissions
	        permissions = new ArrayList();
	        permissions.add("android.permission.INTERNET");
	        AddCategory(Integer.valueOf(4), permissions);
		}
		catch (Exception e)
		{
			com.bd.android.shared.ReportLogger.logError("FillCategoriesMap FAILED! error = " + e.toString());
		}
	}
	private AppManager(Context context)
	{
		try
		{
			this.context = context;
			this.packageManager = context.getPackageManager();
		}
		catch (Exception e)
		{
			ReportLogger.logError("Error in AppManager(Context cntx): " + e.toString());
		}
	}
	
    public final boolean isPackageInstalled(final String packageName)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false; a null name short-circuits before the call, and a
            // null packageManager also ends in the catch.
            return packageName != null && packageManager.getPackageInfo(packageName, 0) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final Drawable getAppIcon(String packageName)
    {
        if (packageManager != null && packageName != null)
        {
            try
            {
                return packageManager.getApplicationIcon(packageName);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    public final String getAppLabel(String packageName)
    {
        String result = null;
        try
        {
            // With a null packageManager this line throws and the generic catch logs and returns
            // null; a missing package returns null without logging.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

            if (appInfo == null)
            {
                com.bd.android.shared.ReportLogger.logError("can not get app info for package " + packageName + " in AppManager - GetAppPrettyName"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                result = appInfo.loadLabel(packageManager).toString();
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            result = null;
        }
        catch (Exception e)
        {
            com.bd.android.shared.ReportLogger.logError(("Erro in GetAppPrettyName - AppManager: " + e.toString())); //$NON-NLS-1$
        }
        return result;
    }
    
    private void AddCategory(Integer categoryId, ArrayList permissionsList)
	{
        try
        {
        	categoryMap.put(categoryId, permissionsList);
        }
        catch(Exception e)
        {
        	com.bd.android.shared.ReportLogger.logError("AddCategoryToMap FAILED! error = " + e.toString());
        }       
    }
    
    public final void setContext(Context context)
    {
    	this.context = context;
    	this.packageManager = context.getPackageManager();
    }
}
