package com.syrito.security;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Messages to the user: toasts, notifications and the event log.
 */
public final class DialogHelper
{
	/**
	 * Shows the message as a toast, long when longDuration is set.
	 */
	public static void showMessage(Context context, String message, boolean longDuration, boolean fromBackground)
	{
		Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts notification id (8: a newer version is available) that opens the given intent.
	 */
	public static void showNotification(Context context, int id, PendingIntent intent)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel("security", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "security");
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		String text = context.getString(id == 8 ? R.string.notification_update : R.string.app_name);
		builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setContentIntent(intent).setAutoCancel(true);
		manager.notify(id, builder.build());
	}

	public static void logEvent(String event)
	{
		Log.i("Security", event);
	}
}
