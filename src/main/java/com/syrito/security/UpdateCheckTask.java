/*
 * Runs the update check on an AsyncTask worker thread, using the context, preferences and
 * versionCode held by the UpdateChecker it was built with. It posts the device id, version code,
 * package name and an optional check extra as JSON to the update URL. After an HTTP 200 reply it
 * records the check time, stores the promo-notification flag from the reply and, when the server
 * reports a newer version, posts a notification that opens the app's market page. Exceptions at
 * any step are logged, and the task returns null.
 */
package com.syrito.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;

import org.json.JSONObject;

final class UpdateCheckTask extends AsyncTask
{
	final UpdateChecker checker;

    UpdateCheckTask(UpdateChecker checker)
    {
    	this.checker = checker;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        return checkForUpdate();
    }

    private Void checkForUpdate()
    {
        try
        {
        	final Context applicationContext = checker.context;
            // Math.abs makes a stored time in the future count too: 2 days ahead gives
            // 172,800,000 ms, which passes.
            long sinceLastCheck = Math.abs(System.currentTimeMillis() - checker.preferences.getLastCheckUpdateTime());
            // at most one check per day
            if (sinceLastCheck > DateUtils.DAY_IN_MILLIS)
            {
                // A stored time of 0, the default, gives a gap far above one day, so a fresh
                // install checks on its first run.
                String deviceId = SharedUtils.getDeviceId2(applicationContext);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("action", "MOBILE_CHECK_VERSION");
                jsonObj.put("DEVICE_ID_MD5", deviceId);
                jsonObj.put("VERSION_CODE", checker.versionCode);
                jsonObj.put("PACKAGE", applicationContext.getPackageName());
                
                // -1 is the unset default of check_extra, so the field is sent only once a value
                // has been stored.
                if(checker.preferences.getCheckExtra() != -1)
                {	
                  jsonObj.put("CHECK_EXTRA", checker.preferences.getCheckExtra());
                }
                
                HttpResponse res = (new HttpClientBuilder()).build().post(ServerUrls.UPDATE_CHECK_URL, jsonObj.toString());
                
            	
                // Only a 200 reply moves the last-check time, so any other status, or an exception
                // from post, leaves it unchanged and the next run checks again.
                if (res.statusCode == 200)
                {
                    // Saved before parsing, so a malformed body still counts as the day's check.
                    checker.preferences.setLastCheckUpdateTime(System.currentTimeMillis());
                    try
                    {
                        JSONObject response = new JSONObject(res.body);
                        JSONObject resp = response.optJSONObject("response");
                        if (resp != null)
                        {
                        	if(resp.has("p"))
                        	{
                        		boolean promoNonPurchaser = resp.getBoolean("p");
                            	checker.preferences.setStatusPromoNotification(promoNonPurchaser);
                        	}
                        	else
                        	{
                        		// A reply without p turns the promo notification back on.
                        		checker.preferences.setStatusPromoNotification(true);
                        	}
                        	// A missing v leaves 0, which skips all version handling below; a v
                        	// lower than versionCode also changes nothing.
                        	int version = 0;
                        	if(resp.has("v"))
                        	{
                        		version = resp.getInt("v");
                        	}
                            if (version != 0)
                            {
                            	// notify about a newer version at most once every five days
                                if ((version > checker.versionCode) && ((Math.abs(System.currentTimeMillis() - checker.preferences.getLastNotificationUpdate()) >= 432000000L)))
                                {
                                    // With versionCode 40 and v 41, a notification goes out only
                                    // if at least 432,000,000 ms (5 × 86,400,000) have passed
                                    // since the last one, and Math.abs again treats a future stamp
                                    // as elapsed.
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder("market://details?id=")).append(applicationContext.getPackageName()).toString()));
                                    PendingIntent pendingintent = PendingIntent.getActivity(applicationContext, 0, intent, 0);
                                    DialogHelper.showNotification(applicationContext, 8, pendingintent);
                                    // Recording the time starts the next five-day wait.
                                    checker.preferences.setLastNotificationUpdate(System.currentTimeMillis());
                                }
                                else if (version == checker.versionCode)
                                {
                                	// Resetting to 0 when up to date lets the next newer version
                                	// notify without waiting five days, since the current time
                                	// minus 0 is far above the limit.
                                	checker.preferences.setLastNotificationUpdate(0L);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ReportLogger.logError((new StringBuilder("CheckUpdate: ")).append(e.toString()).toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            ReportLogger.logError((new StringBuilder("CheckUpdate: ")).append(e.toString()).toString());
        }
        return null;
    }
}
