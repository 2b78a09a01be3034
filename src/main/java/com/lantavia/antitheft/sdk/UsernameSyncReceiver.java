/*
 * Retries confirming the user name of a google account once a day. scheduleSync sets an inexact
 * daily alarm that fires this receiver, the first time one day after scheduling. cancelSync
 * removes that alarm by building the same intent, action and request code 0. Each firing does a
 * fake login through LoginSync only while the name is unconfirmed, the account type is google,
 * more than a day has passed since the time LoginTask last recorded, and a network is available.
 */
package com.lantavia.antitheft.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.bd.android.shared.SharedUtils;

public class UsernameSyncReceiver extends BroadcastReceiver {
    private Context context = null;

    @Override
    public void onReceive (Context context, Intent intent) {
        this.context = context;
        SettingsManager prefs = SettingsManager.getInstance(this.context);
        if (!prefs.isUsernameOk()) {
            String account_type = prefs.getAccountType();
            if ("google".equals(account_type)) {
                long last_try = prefs.getUsernameLastSync();
                long now = System.currentTimeMillis();
                // The gap must exceed a full day: a firing exactly 24 hours after the recorded
                // time is skipped until the next one.
                if (now - last_try > DateUtils.DAY_IN_MILLIS) {
                    if (SharedUtils.isNetworkAvailable(context)) {
                        LoginSync login_sync = new LoginSync();
                        login_sync.fakeLogin();
                    }
                }
            }
        }
    }

    public static void scheduleSync (Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UsernameSyncReceiver.class);
        intent.setAction("com.lantavia.antitheft.sdk.usrsync");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so calling this again replaces
        // the alarm rather than adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            pIntent
        );
    }

    public static void cancelSync (Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UsernameSyncReceiver.class);
        intent.setAction("com.lantavia.antitheft.sdk.usrsync");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pIntent);
    }
    
}
