/*
 * Schedules a daily repeating broadcast to this receiver, and each broadcast starts the update
 * check on a new thread. setAlarm keeps the PendingIntent in a static field, which cancelAlarm
 * uses.
 */
package com.syrito.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's daily alarm: each run starts the update check.
 */
public final class AlarmReceiver extends BroadcastReceiver
{
	private static PendingIntent alarmIntent = null;

	public static void setAlarm(Context context)
	{
		Context app = context.getApplicationContext();
		alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first run comes one day from now, not at once; RTC alarms do not wake a sleeping
		// device, so a run may come late.
		alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
	}

	public static void cancelAlarm()
	{
		if (alarmIntent != null)
		{
			// Needs BDApplication.appContext to be set. Nothing is cancelled when setAlarm has not
			// run in this process.
			AlarmManager alarm = (AlarmManager) BDApplication.appContext.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(alarmIntent);
			alarmIntent = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// onReceive runs on the main thread, so the check gets a thread of its own.
		new Thread(new UpdateCheckRunnable(new UpdateChecker(), context)).start();
	}
}
