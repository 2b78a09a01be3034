/*
 * Started either by SMSReceiver for a LOCATE text or by BDIntentService for a cloud request, it
 * registers with the shared LocationTracker and asks for a location. onLocationReceived then
 * unregisters, texts the position to the sender if there is one, reports to the cloud when
 * useCloud is set, and stops the service. Fields persist between starts of the same instance, so
 * values from an earlier start stay unless they are overwritten.
 */
package com.lantavia.antitheft.sdk;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GeoLocationService extends Service implements LocationCallback
{
	private String smsSourceNumber = null;
	private LocationTracker locationFinder = null;
	/**
	 * An SMS start sets no cloud flag, so SMS locates are also reported to the cloud unless an
	 * earlier start turned this off.
	 */
	private boolean useCloud = true;

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		int resultCode = START_STICKY;

		// A null intent means the system restarted the service after its process was killed. The
		// service stops itself and asks not to be restarted again.
		if ( intent == null )
		{
			stopSelf();

			resultCode = START_NOT_STICKY;
		}
		else
		{
			if ( intent.hasExtra( "BD_COMMAND_SOURCE_NUMBER" ) )
			{
				smsSourceNumber = intent.getStringExtra( "BD_COMMAND_SOURCE_NUMBER" );
			}

			if ( intent.hasExtra( "BD_COMMAND_USE_CLOUD" ) )
			{
				useCloud = intent.getBooleanExtra( "BD_COMMAND_USE_CLOUD", true );

			}

			locationFinder = LocationTracker.getInstance();
			locationFinder.addListener( this );
			locationFinder.getLocation();
		}

		return resultCode;
	}

	@Override
	public final void onLocationReceived( Location location )
	{
		String msg;

		if ( locationFinder != null )
			locationFinder.removeListener( this );

		if ( smsSourceNumber != null )
		{
			if ( location == null )
			{
				msg = getString( StringRes.geoNoneNotice );
				SmsHelper.sendSms( this, smsSourceNumber, msg );
			}
			else
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis( location.getTime() );

				// Only the hour and minute of the fix are sent, for example 3:05 PM, together with
				// a map link.
				SimpleDateFormat dateFormat = new SimpleDateFormat( "h:mm a" );
				String dateStr = dateFormat.format( calendar.getTime() );

				String url = LocationTracker.getMapsUrl( location );
				msg = getString( StringRes.geoFoundNotice, dateStr, url );

				SmsHelper.sendSms( this, smsSourceNumber, msg );
			}

			smsSourceNumber = null;
		}

		// "GEO_NONE" here only selects the location branch of sendGeolocateResult. A null location
		// is reported as GEO_NONE, a real one as its coordinates.
		if ( useCloud )
			CloudMessageManager.sendGeolocateResult( "GEO_NONE", location );

		stopSelf();
	}
}
