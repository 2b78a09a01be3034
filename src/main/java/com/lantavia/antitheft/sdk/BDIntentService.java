/*
 * Runs each incoming intent on the IntentService worker thread, one at a time, and branches on its
 * action. Push-registration results update the stored registration state. Every other action first
 * needs the feature mask 0x3f7c0 to be enabled. Cloud push messages carry an "action" extra that
 * selects wipe, geolocate, lock or an on-screen message, and a SIM_CHANGED action texts the buddy
 * number. Any other action is handled as an SMS command passed on by SMSReceiver. Outcomes go back
 * to the sender through SmsHelper and to the server through CloudMessageManager.
 */
package com.lantavia.antitheft.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import com.bd.android.shared.ReportLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BDIntentService extends IntentService
{
	SettingsManager settings = null;

	/**
	 * Delay before the next registration retry. It is static, so it keeps growing across intents
	 * and service instances while the process lives, and starts again at one minute after a
	 * restart.
	 */
	static float retryDelayMs = DateUtils.MINUTE_IN_MILLIS;

	public BDIntentService()
	{
		super( "BDIntentService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		String action = intent.getAction();
		if ( action == null || action.length() == 0 )
		{
			return;
		}

		// settings is assigned for every intent before any branch runs, because launchMessage
		// builds its intent from settings.getContext().
		settings = SettingsManager.getInstance( this );
		if ( settings == null )
		{
			return;
		}

		if ( "com.google.android.c2dm.intent.REGISTRATION".equals( intent.getAction() ) )
		{
			String registrationId = intent.getStringExtra( "registration_id" );

			if ( intent.hasExtra( "error" ) )
			{
				String error = intent.getStringExtra( "error" );
				settings.updateC2dmRegistration( null, error );

				// Retry the registration later, with a growing delay kept in a static field
				Handler handler = new Handler( getMainLooper() );
				// The delayed start is posted to the main looper because the IntentService worker
				// stops once its queue is empty. Math.round turns the float delay into whole
				// milliseconds.
				handler.postDelayed( new ServiceStarter( this ), Math.round( retryDelayMs ) );

				// Each failed registration lengthens the next wait by 5%, with no upper bound:
				// 60000 ms, then 63000, then 66150.
				retryDelayMs *= 1.05;
			}
			else if ( intent.hasExtra( "unregistered" ) )
			{
				settings.updateC2dmRegistration( null, "unregistered" );
			}
			else
			{
				if ( registrationId != null )
				{
					// The new id goes to the cloud only when it differs from the stored token and
					// a user token exists. sendC2dmUpdate stores the id itself only after the
					// server accepts it, either now or on a later retry.
					if ( !settings.getC2dmToken().equals( registrationId ) && settings.hasUserToken() )
					{
						CloudMessageManager.sendC2dmUpdate( registrationId );
					}
				}
			}
		}
		else
		{
			// Every non-registration action, including SMS commands, is dropped unless this
			// feature mask is enabled.
			if ( !settings.isFeatureEnabled( 0x3f7c0 ) )
			{
				return;
			}

			if ( "com.google.android.c2dm.intent.RECEIVE".equals( intent.getAction() ) )
			{
				Bundle extras = intent.getExtras();

				if ( extras != null )
				{
					// check message type
					String msg_type = extras.getString( "action", "" );

					// These are separate ifs, but msg_type holds a single value, so at most one
					// branch runs. An unknown type, or a missing "action" extra (which reads as
					// ""), does nothing.
					if ( msg_type.equals( "start_wipe" ) )
					{
						// A cloud wipe runs only if the user has enabled wipe and its feature bit
						// is set; otherwise the server is told WIPE_OFF.
						if ( settings.isWipeEnabled() && settings.isFeatureEnabled( 0x4000 ) )
						{
							DeviceAdminHelper daHelper = new DeviceAdminHelper();
							// When wipeDevice returns false, the result is reported as a partial
							// wipe rather than a failure.
							if ( daHelper.wipeDevice() )
							{
								CloudMessageManager.sendWipeResult( "WIPE_FULL_OK" );
							}
							else
							{
								CloudMessageManager.sendWipeResult( "WIPE_PARTIAL_OK" );
							}

							// disable admin
							if ( !daHelper.disableDeviceAdmin() )
							{
								// If giving up device admin fails, a second result, WIPE_FAIL, is
								// sent after the wipe result that was already reported.
								CloudMessageManager.sendWipeResult( "WIPE_FAIL" );
							}
						}
						else
						{
							CloudMessageManager.sendWipeResult( "WIPE_OFF" );
						}
					}

					if ( msg_type.equals( "start_geolocate" ) && settings.isFeatureEnabled( 0x2000 ) )
					{
						if ( settings.isLocateEnabled() )
						{
							// GeoLocationService finds the position and posts it through
							// sendGeolocateResult. Because no SMS source number is passed, it
							// sends no text message.
							Intent geoIntent = new Intent( this, GeoLocationService.class );
							geoIntent.putExtra( "BD_COMMAND_USE_CLOUD", true );
							startService( geoIntent );
						}
						else
						{
							CloudMessageManager.sendGeolocateResult( "GEO_OFF", null );
						}
					}

					if ( msg_type.equals( "start_lock" ) && settings.isFeatureEnabled( 0x8000 ) )
					{
						if ( settings.isLockEnabled() )
						{
							// A missing or malformed payload is only logged: the lock still runs,
							// with a null password and no sound.
							String payload = extras.getString( "payload", "" );
							boolean sound = false;
							String pass = null;
							try
							{
								JSONObject jsonData = new JSONObject( payload );
								pass = jsonData.optString( "password", null );
								sound = jsonData.optBoolean( "sound", false );
							}
							catch ( JSONException e )
							{
								ReportLogger.logError( "ATSDK - BDIntentService - handleCloudCommand: " + e.toString() );
							}

							int status = LockManager.getInstance().lockWithPassword( pass, sound );
							CloudMessageManager.sendLockResult( status );
						}
						else
						{
							CloudMessageManager.sendLockResult( 709 ); // LOCK_OFF
						}
					}

					if ( msg_type.equals( "send_message" ) && settings.isFeatureEnabled( 0x10000 ) )
					{
						String payload = extras.getString( "payload", "" );
						boolean sound = false;
						String message = null;

						try
						{
							JSONObject jsonData = new JSONObject( payload );
							message = jsonData.optString( "message", null );
							sound = jsonData.optBoolean( "sound", false );
						}
						catch ( JSONException e )
						{
							// Unlike the lock branch, a bad payload here stops handling and
							// reports MESSAGE_FAIL without showing anything.
							CloudMessageManager.sendMessageResult( 712 ); // MESSAGE_FAIL
							return;
						}

						// The source "web" makes ShowMessageActivity start the alarm itself when
						// sound is true. MESSAGE_OK is sent as soon as the screen is requested,
						// not after the user has seen it.
						launchMessage( message, sound, "web" );

						CloudMessageManager.sendMessageResult( 200 ); // MESSAGE_OK

					}
				}
			}
			else if ( "com.lantavia.antitheft.sdk.action.SIM_CHANGED".equals( intent.getAction() ) )
			{
				// If the buddy number is empty, nobody is told about the SIM change.
				String buddyNumber = settings.getBuddyNumber();
				if ( buddyNumber.length() > 0 )
				{
					String msg = getString( StringRes.simChangedNotice );
					SmsHelper.sendSms( this, buddyNumber, msg );
				}
			}
			else
			{
				// start sms commands handling
				// get sms commands extras
				String command = null;
				String pin = null;
				String originatingAddress = null;

				// These extras come from SMSReceiver, and the command is upper-cased again here.
				// If an extra is present but null, handling ends with no reply at all.
				if ( intent.hasExtra( "BD_COMMAND_NAME" ) )
				{
					String fromIntent;
					fromIntent = intent.getStringExtra( "BD_COMMAND_NAME" );
					if ( fromIntent == null )
					{
						return;
					}
					command = fromIntent.toUpperCase();
				}
				if ( intent.hasExtra( "BD_COMMAND_LOCK_PIN" ) )
				{
					String fromIntent;
					fromIntent = intent.getStringExtra( "BD_COMMAND_LOCK_PIN" );
					if ( fromIntent == null )
					{
						return;
					}
					pin = fromIntent;
				}
				// originatingAddress stays null when this extra is absent, and every reply below
				// is addressed to it as it is.
				if ( intent.hasExtra( "BD_COMMAND_SOURCE_NUMBER" ) )
					originatingAddress = intent.getStringExtra( "BD_COMMAND_SOURCE_NUMBER" );

				// process received sms command
				if ( command == null || command.length() == 0 )
				{
					// An empty command gets the list of known commands. For example, the text
					// "BD-1234" has nothing after the pin.
					String cmdList = CommandList.getCommandList();
					String msg = getString( StringRes.noCommandNotice, cmdList );
					SmsHelper.sendSms( this, originatingAddress, msg );
				}
				else if ( command.equals( "ANSWER" ) )
				{
					// The sender is stored as the number to auto-answer. SMSReceiver forwards
					// ANSWER only on versions older than Jelly Bean.
					settings.setAutoAnswerNumber( originatingAddress );
					String msg = getString( StringRes.answerNotice, originatingAddress );
					SmsHelper.sendSms( this, originatingAddress, msg );
				}
				else if ( command.equals( "CALLME" ) )
				{
					// The sender is called back. Auto answer is switched on and AutoAnswerService
					// is started with the speaker action before the call activity is launched.
					Intent callIntent = new Intent( Intent.ACTION_CALL );
					callIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					callIntent.setData( Uri.parse( "tel:" + originatingAddress ) );

					// enable auto answer by the AutoAnswerService
					settings.setAutoAnswerEnabled( true );
					// start AutoAnswerService to turn the speaker on
					Intent autoAnswerIntent = new Intent( this, AutoAnswerService.class );
					autoAnswerIntent.setAction( "com.lantavia.antitheft.sdk.intent.action.SET_SPEAKER_ON" );
					startService( autoAnswerIntent );
					startActivity( callIntent );
				}
				else if ( command.equals( "HELP" ) )
				{
					String cmdList = CommandList.getCommandList();
					String msg = getString( StringRes.helpNotice, cmdList );
					SmsHelper.sendSms( this, originatingAddress, msg );
				}
				else if ( command.equals( "LOCATE" ) )
				{
					// LOCATE is handled by GeoLocationService
				}
				else if ( command.equals( "LOCK" ) )
				{
					// pin is non-null only when SMSReceiver saw a LOCK command with a pin of four
					// or more characters; otherwise null is passed.
					int status = LockManager.getInstance().lockWithPassword( pin, false );

					switch ( status )
					{
						case 200: // LOCK_OK
						{
							String msg = getString( StringRes.lockOkNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							break;
						}

						case 702: // DEVICE_ADMIN_OFF
						{
							String msg = getString( StringRes.deviceAdminOffNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							break;
						}

						case 703: // LOCK_FAIL
						{
							String msg = getString( StringRes.lockFailNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							break;
						}

						default:
						{
							String msg = getString( StringRes.lockDefaultNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							break;
						}
					}

					// The result of an SMS-triggered lock is also reported to the cloud, using the
					// same codes as a cloud lock.
					CloudMessageManager.sendLockResult( status );
				}
				else if ( command.equals( "SCREAM" ) )
				{
					// The alarm is started here, so the message screen is opened with the source
					// "sms". That source keeps ShowMessageActivity from starting the alarm a
					// second time.
					boolean screaming = LockManager.getInstance().startScreaming();

					if ( screaming )
					{
						launchMessage( null, true, "sms" );
						String msg = getString( StringRes.screamNotice );
						SmsHelper.sendSms( this, originatingAddress, msg );

						CloudMessageManager.sendMessageResult( 200 ); // MESSAGE_OK
					}
					else
					{
						String msg = getString( StringRes.screamFailNotice );
						SmsHelper.sendSms( this, originatingAddress, msg );

						CloudMessageManager.sendMessageResult( 712 ); // MESSAGE_FAIL
					}
				}
				else if ( command.equals( "WIPE" ) )
				{
					String buddyNumber = settings.getBuddyNumber();
					boolean wipeAuthenticated = false;

					// PhoneNumberUtils.compare matches numbers loosely, so differences in
					// formatting still compare equal. If either number is null or empty, no
					// comparison is made and the wipe is refused.
					if ( buddyNumber != null && originatingAddress != null && buddyNumber.length() != 0 && originatingAddress.length() != 0 )
					{
						// the sender must be the buddy number
						wipeAuthenticated = PhoneNumberUtils.compare( buddyNumber, originatingAddress );
					}

					if ( wipeAuthenticated )
					{
						DeviceAdminHelper daHelper = new DeviceAdminHelper();
						if ( daHelper.wipeDevice() )
						{
							String msg = getString( StringRes.wipeFullNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							CloudMessageManager.sendWipeResult( "WIPE_FULL_OK" );
						}
						else
						{
							String msg = getString( StringRes.wipePartialNotice );
							SmsHelper.sendSms( this, originatingAddress, msg );
							CloudMessageManager.sendWipeResult( "WIPE_PARTIAL_OK" );
						}
						// disable admin
						daHelper.disableDeviceAdmin();
					}
					else
					{
						String msg = getString( StringRes.wipeFailNotice );
						SmsHelper.sendSms( this, originatingAddress, msg );
					}

				}
				else
				{
					// unknown command
					String cmdList = CommandList.getCommandList();
					// Anything not matched above gets the unknown-command notice together with the
					// list of commands.
					String msg = getString( StringRes.unknownCommandNotice, cmdList );
					SmsHelper.sendSms( this, originatingAddress, msg );
				}

				// end sms commands handling
			}
		}
	}

	private void launchMessage( String message, boolean sound, String source )
	{
		// This relies on settings having been set in onHandleIntent. The new-task flag is needed
		// to start an activity from a service, and together with multiple-task it opens a fresh
		// screen each time.
		Intent messageIntent = new Intent( settings.getContext(), ShowMessageActivity.class );

		messageIntent.putExtra( "sound", sound );
		messageIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );

		messageIntent.putExtra( "message", message );
		messageIntent.putExtra( "source", source );
		startActivity( messageIntent );
	}

}
