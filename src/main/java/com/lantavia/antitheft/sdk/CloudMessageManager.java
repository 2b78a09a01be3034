/*
 * Builds JSON result reports for wipe, lock, geolocate and message commands. Each report is
 * wrapped with the stored user credentials and an "action" name, then posted to
 * ServerUrls.cloudUrl through postToServer; no sender posts anything when no credentials are
 * stored. Failed push-id and user-name updates go to scheduleRetry, which sets a repeating alarm
 * that broadcasts the saved JSON back to this class. onReceive then posts it again and, once the
 * server accepts it, cancels the alarm and stores the value.
 */
package com.lantavia.antitheft.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageManager extends BroadcastReceiver
{
	public static int sendGeolocateResult( String result, Location gps )
	{
		// 706 is returned unchanged when result is null, when credentials are missing, or when the
		// JSON cannot be built.
		int ret = 706;

		if ( result == null )
			return ret;

		try
		{
			JSONObject cmd = new JSONObject();
			JSONObject credentials = SettingsManager.getInstance( null ).getUserCredentials();

			if ( credentials != null )
			{
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "action", "MOBILE_GEOLOCATE_RESULT" );
				cmd.put( "PUSH_RESULT", true );

				// Any result other than "GEO_OFF" is treated as a location report. A null gps
				// becomes GEO_NONE; otherwise the fix is sent with accuracy, bearing and speed
				// added only when present.
				if ( result.equals( "GEO_OFF" ) )
				{
					cmd.put( "GEOLOCATE_RESULT", "GEO_OFF" );
				}
				else
				{
					if ( gps == null )
					{
						cmd.put( "GEOLOCATE_RESULT", "GEO_NONE" );
					}
					else
					{
						JSONObject geo = new JSONObject();
						geo.put( "GEO_LATITUDE", gps.getLatitude() );
						geo.put( "GEO_LONGITUDE", gps.getLongitude() );
						geo.put( "GEO_DATE", gps.getTime() );
						if ( gps.hasAccuracy() )
							geo.put( "GEO_ACCURACY", gps.getAccuracy() );
						if ( gps.hasBearing() )
							geo.put( "GEO_BEARING", gps.getBearing() );
						if ( gps.hasSpeed() )
							geo.put( "GEO_SPEED", gps.getSpeed() );

						cmd.put( "GEOLOCATE_RESULT", geo );
					}
				}

				ret = postToServer( cmd.toString() );
			}
		}
		catch ( JSONException e )
		{
		}

		return ret;
	}

	public static int sendLockResult( int result )
	{
		int ret = 706;
		try
		{
			JSONObject cmd = new JSONObject();
			JSONObject credentials = SettingsManager.getInstance( null ).getUserCredentials();

			if ( credentials != null )
			{
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "action", "MOBILE_PUSH_RESULT" );
				cmd.put( "PUSH_RESULT", true );

				// Each known code maps to one result name, and any unknown code is reported as
				// LOCK_FAIL, the same as 703.
				switch ( result )
				{
					case 200: // LOCK_OK
					{
						cmd.put( "LOCK_RESULT", "LOCK_OK" );
						break;
					}
					case 709: // LOCK_OFF
					{
						cmd.put( "LOCK_RESULT", "LOCK_OFF" );
						break;
					}
					case 702: // DEVICE_ADMIN_OFF
					{
						cmd.put( "LOCK_RESULT", "DEVICE_ADMIN_OFF" );
						break;
					}
					case 703: // LOCK_FAIL
					{
						cmd.put( "LOCK_RESULT", "LOCK_FAIL" );
						break;
					}
					default:
					{
						cmd.put( "LOCK_RESULT", "LOCK_FAIL" );
						break;
					}
				}

				cmd.put( "LOCK_DATE", SharedUtils.getCurrentTimeMillis() );
				ret = postToServer( cmd.toString() );
			}
		}
		catch ( JSONException e )
		{
		}

		return ret;
	}

	public static int sendWipeResult( String result )
	{
		int ret = 706;
		try
		{
			JSONObject cmd = new JSONObject();
			JSONObject credentials = SettingsManager.getInstance( null ).getUserCredentials();

			if ( credentials != null )
			{
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "action", "MOBILE_PUSH_RESULT" );
				cmd.put( "PUSH_RESULT", true );
				cmd.put( "WIPE_RESULT", result );
				cmd.put( "WIPE_DATE", SharedUtils.getCurrentTimeMillis() );
				ret = postToServer( cmd.toString() );
			}
		}
		catch ( JSONException e )
		{
		}

		return ret;
	}

	public static int sendJson( JSONObject json )
	{
		// The object is posted exactly as given, with no credentials or action added.
		return postToServer( json.toString() );
	}

	public static int postToServer( String content )
	{
		HttpResponse response;
		int result;

		HttpClientBuilder b = new HttpClientBuilder();

		// An HTTP 200 alone is not enough: the body must also be JSON with a status_code field.
		// For example, {"status_code":0} gives 200, {"status_code":3} gives 501, {} gives -107, a
		// non-JSON body gives 706, and an HTTP 404 is returned as 404.
		response = b.build().post( ServerUrls.cloudUrl, content );
		if ( response.statusCode == 200 )
		{
			try
			{
				JSONObject json = new JSONObject( response.body );

				if ( json.has( "status_code" ) )
				{
					int statusCode = json.getInt( "status_code" );

					if ( statusCode != 0 )
						result = 501;
					else
						result = 200;
				}
				else
					result = -107;
			}
			catch ( JSONException e )
			{
				result = 706;
			}
		}
		else
			result = response.statusCode;

		return result;
	}

	public static boolean sendMessageResult( int result )
	{
		boolean ret = false;
		try
		{
			JSONObject cmd = new JSONObject();
			JSONObject credentials = SettingsManager.getInstance( null ).getUserCredentials();

			if ( credentials != null )
			{
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "action", "MOBILE_PUSH_RESULT" );
				cmd.put( "PUSH_RESULT", true );

				switch ( result )
				{
					case 200: // MESSAGE_OK
					{
						cmd.put( "MESSAGE_RESULT", "MESSAGE_OK" );
						break;
					}
					default: // MESSAGE_FAIL
					{
						cmd.put( "MESSAGE_RESULT", "MESSAGE_FAIL" );
						break;
					}
				}

				cmd.put( "MESSAGE_DATE", SharedUtils.getCurrentTimeMillis() );

				// Only a full success from postToServer, a return of 200, counts as true.
				ret = postToServer( cmd.toString() ) == 200;
			}
		}
		catch ( JSONException e )
		{
		}

		return ret;
	}

	public static void sendC2dmUpdate( String registrationId )
	{
		SettingsManager sm = SettingsManager.getInstance( null );
		JSONObject cmd = new JSONObject();
		JSONObject credentials = sm.getUserCredentials();

		if ( credentials != null )
		{
			try
			{
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "GOOGLE_C2DM_IDENTIFIER", registrationId );
				cmd.put( "action", "MOBILE_C2DM_UPDATE" );
			}
			catch ( JSONException e )
			{
				ReportLogger.logError( "ATSDK - CloudMessageManager - sendC2DM: " + e.toString() );
				return;
			}

			// When there is no network, nothing is sent now and the payload waits for the retry
			// alarm.
			if ( !SharedUtils.isNetworkAvailable( sm.getContext() ) )
			{
				String content = cmd.toString();
				scheduleRetry( sm.getContext(), "com.lantavia.antitheft.intent.action.C2DM_UPDATE", content );
			}
			else
			{
				HttpClientBuilder b = new HttpClientBuilder();

				HttpResponse response = b.build().post( ServerUrls.cloudUrl, cmd.toString() );

				// Here an HTTP 200 alone counts as success. The retry path in onReceive uses
				// postToServer, which also needs status_code 0.
				if ( response.statusCode == 200 )
				{
					sm.updateC2dmRegistration( registrationId, null );
				}
				else
				{
					String content = cmd.toString();
					scheduleRetry( sm.getContext(), "com.lantavia.antitheft.intent.action.C2DM_UPDATE", content );
				}
			}
		}
	}

	public static void syncUsername( String userName, String oldUserName )
	{
		SettingsManager sm = SettingsManager.getInstance( null );
		JSONObject cmd = new JSONObject();
		JSONObject credentials = sm.getUserCredentials();

		if ( credentials != null )
		{
			try
			{
				// The credentials object from getUserCredentials gets the new name before posting.
				// The local name changes only after the server answers 200.
				credentials.put( "USER_NAME", userName );
				cmd.put( "USER_CREDENTIALS", credentials );
				cmd.put( "old_username", oldUserName );
				cmd.put( "action", "MOBILE_SYNC_USERNAME" );
			}
			catch ( JSONException e )
			{
				ReportLogger.logError( "ATSDK - CloudMessageManager - syncUsername: " + e.toString() );
				return;
			}

			HttpClientBuilder b = new HttpClientBuilder();

			HttpResponse response = b.build().post( ServerUrls.cloudUrl, cmd.toString() );

			if ( response.statusCode == 200 )
			{
				sm.setUserName( userName );
			}
			else
			{
				String content = cmd.toString();
				scheduleRetry( sm.getContext(), "com.lantavia.antitheft.intent.action.SYNC_USER", content );
			}
		}
	}

	public static void scheduleRetry( Context context, String action, String content )
	{

		// retry interval : 15 min.
		long retry_interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

		// The alarm broadcasts back to this class. Request code 1 is shared by every action, but
		// the action is part of PendingIntent matching, so C2DM_UPDATE and SYNC_USER get separate
		// alarms. A second retry for the same action replaces the saved payload through
		// FLAG_UPDATE_CURRENT.
		Intent intent = new Intent( context, CloudMessageManager.class );
		intent.setAction( action );
		intent.putExtra( "payload", content );
		PendingIntent pending = PendingIntent.getBroadcast( context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager m = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

		// The first retry fires fifteen minutes from now and then about every fifteen minutes, not
		// exactly. RTC does not wake the device. The alarm repeats until onReceive cancels it.
		m.setInexactRepeating( AlarmManager.RTC, System.currentTimeMillis() + retry_interval, retry_interval, pending );
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if ( SharedUtils.debugEnabled )
			Log.d( "BDAPP", "antitheft.CloudMessageManager onReceive" );

		if ( intent == null )
			return;

		String action = intent.getAction();
		if ( action == null )
			return;

		// Broadcasts without a payload are ignored, and a failed post leaves the alarm running for
		// the next round.
		String payload = intent.getStringExtra( "payload" );

		if ( payload != null )
		{
			int result = postToServer( payload );

			if ( result == 200 )
			{
				AlarmManager m = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
				// The received intent has the same component and action as the scheduled one, so
				// this PendingIntent matches the alarm and cancel stops it.
				PendingIntent pending = PendingIntent.getBroadcast( context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT );

				m.cancel( pending );

				// A retried push id or user name is stored once the cloud has it
				try
				{
					// Both values are read back from the saved payload, so what gets stored is
					// what the server accepted. If a field is missing, nothing is stored and no
					// error is raised.
					JSONObject cmd = new JSONObject( payload );
					if ( action.equals( "com.lantavia.antitheft.intent.action.C2DM_UPDATE" ) )
						SettingsManager.getInstance( context ).updateC2dmRegistration( cmd.getString( "GOOGLE_C2DM_IDENTIFIER" ), null );
					else if ( action.equals( "com.lantavia.antitheft.intent.action.SYNC_USER" ) )
						SettingsManager.getInstance( context ).setUserName( cmd.getJSONObject( "USER_CREDENTIALS" ).getString( "USER_NAME" ) );
				}
				catch ( JSONException e )
				{
				}
			}
		}
	}
}
