/*
 * Static helpers for output the user sees. showNotification builds on newNotification, so every
 * notification carries the app icon, the app name as title and auto-cancel, and on Android 8 and
 * later a channel.
 */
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
		// Only id 8 gets the update text; any other id shows the app name as its content text.
		// Posting again with the same id replaces the earlier notification.
		String text = context.getString(id == 8 ? R.string.notification_update : R.string.app_name);
		manager.notify(id, newNotification(context, "security").setContentText(text).setContentIntent(intent).build());
	}

	/**
	 * A notification with the app's icon and name on the given channel, created on Android 8 and
	 * later; it goes when tapped.
	 */
	public static Notification.Builder newNotification(Context context, String channel)
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists adds no new channel, so it is created on
			// every call. The id also serves as the name the user sees.
			manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channel);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name)).setAutoCancel(true);
	}

	public static void logEvent(String event)
	{
		// Written to the Android log at info level under the tag Security.
		Log.i("Security", event);
	}
}
