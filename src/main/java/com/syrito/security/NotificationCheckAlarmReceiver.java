/*
 * Each broadcast of this alarm makes NotificationQueue release the entries that have waited too
 * long; the intent itself is not read.
 */
package com.syrito.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * NotificationQueue's alarm: dispatches the entries that waited more than 30 seconds.
 */
public final class NotificationCheckAlarmReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		NotificationQueue.purgeStaleEntries();
	}
}
