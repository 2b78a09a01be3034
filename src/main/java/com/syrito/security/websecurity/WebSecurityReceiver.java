/*
 * Handles the URL_SCAN_RESULT broadcast and turns a blocked result into a warning. Every such
 * broadcast may first show a reminder toast, rate-limited by a timestamp kept in AppPreferences.
 * For a result with status code 200 whose first status is not 1, it sends the browser to
 * about:blank. It then opens WebSecurityAlert with the address, the statuses and the browser
 * package, which that activity reads back from its extras.
 */
package com.syrito.security.websecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bd.android.shared.SharedUtils;
import com.lantavia.websecurity.ScanResult;
import com.syrito.security.AppPreferences;
import com.syrito.security.DialogHelper;
import com.syrito.security.R;

import java.util.ArrayList;

public class WebSecurityReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    if (SharedUtils.isDebugMode()) {
      Log.d("BDAPP", "main.websecurity.WebSecurityReceiver onReceive");
    }
    String action = intent.getAction();
    if ((action != null) && (context != null)) {
      if (action.equals("com.lantavia.websecurity.URL_SCAN_RESULT"))
      {
        if (context != null)
        {
          AppPreferences appPreferences = AppPreferences.getInstance(context);
          long currentTime = System.currentTimeMillis();
          // the toast is shown at most once every two days
          if (Math.abs(currentTime - appPreferences.getLastWebToast()) > 172800000L)
          {
            DialogHelper.showMessage(context, context.getString(R.string.websec_toast), true, true);
            appPreferences.setLastWebToast(currentTime);
          }
        }
        // The toast check runs before the result is read, so it can fire for any scan result,
        // blocked or not, and even when none is attached.
        ScanResult result = (ScanResult)intent.getSerializableExtra("URL_RESULT");
        if (result != null) {
          switch (result.statusCode)
          {
          case 200: 
            ArrayList statusURL = result.statuses;
            String url = result.url;
            String browser = result.browserPackage;
            // Only the first status decides: an empty list or a first entry of 1 leaves the page
            // alone, so [1, 4] raises no warning.
            if (statusURL.size() <= 0) {
              break;
            }
            if (((Integer)statusURL.get(0)).intValue() == 1) {
              break;
            }
            // about:blank is loaded first, in the same browser when its package is known, and the
            // warning is started after it.
            Intent goTo = new Intent("android.intent.action.VIEW", Uri.parse("about:blank"));
            goTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browser != null) {
              goTo.setPackage(browser).putExtra("com.android.browser.application_id", browser);
            }
            context.startActivity(goTo);
            Intent webSecurityAlertIntent = new Intent(context, WebSecurityAlert.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            webSecurityAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webSecurityAlertIntent.putExtra("URL", url);
            webSecurityAlertIntent.putExtra("statusURL", statusURL);
            webSecurityAlertIntent.putExtra("browser", browser);
            context.startActivity(webSecurityAlertIntent);
          }
        }
      }
    }
  }
}
