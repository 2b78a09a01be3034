/*
 * Reads each incoming SMS and, if it is a valid PIN-protected command, keeps it from other
 * receivers and starts the right service. Handling stops silently unless the EULA is accepted, SMS
 * commands and the feature mask 0x17c0 are enabled, and a password hash is stored. The text must
 * have the form "BD-" followed by the pin and then a command, and the pin's MD5 must equal the
 * stored hash. LOCATE goes to GeoLocationService and every other command to BDIntentService.
 */
package com.lantavia.antitheft.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.bd.android.shared.Hashing;
import com.bd.android.shared.SharedUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if ( context == null || intent == null )
			return;

		if ( SharedUtils.debugEnabled )
			Log.d( "BDAPP", "antitheft.SMSReceiver onReceive" );

		SettingsManager settingsManager = SettingsManager.getInstance( context );
		boolean eulaAccepted = SharedUtils.isEulaAccepted();

		// if eula not accepted or feature not enabled, ignore sms
		if ( !eulaAccepted || !settingsManager.isSmsEnabled() || !settingsManager.isFeatureEnabled( 0x17c0 ) )
			return;

		// Retrieve the incoming SMS messages
		SmsMessage smsmessages[] = SmsHelper.getSmsMessagesFromIntent( intent );

		if ( smsmessages == null || smsmessages.length == 0 )
			return;

		String passwordHash = settingsManager.getPasswordHash();
		if ( passwordHash.length() == 0 )
			return;

		// Parse sms message
		String message = smsmessages[0].getDisplayMessageBody();
		// Only the first message part is read, so a multipart text is judged by its first part
		// alone.
		String source = smsmessages[0].getOriginatingAddress();
		if ( source == null )
			source = smsmessages[0].getDisplayOriginatingAddress();

		String text = message.trim();
		String pin = null;
		String command = null;
		boolean parseOk = true;

		// The whole trimmed text must match: "BD-" in any letter case, one or more non-space
		// characters, optional whitespace, then a single word. "bd-1234 lock" passes, but "BD-1234
		// LOCK NOW" fails because the last group cannot hold a space.
		if ( !Pattern.compile( "(?i)(BD-\\S+)\\s*(\\S+)" ).matcher( text ).matches() )
			parseOk = false;

		if ( parseOk )
		{
			// has pin
			int pin_end = text.indexOf( " " );
			if ( pin_end == -1 )
				pin_end = text.length();

			// For "BD-1234 lock", pin_end is 7, pin is "1234" and command is "lock". "BD-1234"
			// with no space still matches the pattern, giving pin "1234" and an empty command,
			// which BDIntentService answers with the command list.
			pin = text.substring( 3, pin_end );

			// command start
			command = text.substring( pin_end, text.length() ).trim();

			// pin = bd-PIN
			if ( pin == null || pin.length() == 0 )
				parseOk = false;
		}

		// if sms command don't parse or not starts with bd-, let the sms be processed by others
		if ( !parseOk )
			return;

		// check auth pin
		String pinHash = Hashing.md5( pin );
		if ( !pinHash.equals( passwordHash ) )
			return;

		// stop the sms from reaching other receivers
		abortBroadcast();

		// handle command
		command = command.toUpperCase( Locale.ENGLISH );

		// On Jelly Bean or newer, an ANSWER command is consumed but not sent to any service.
		if ( !command.equals( "ANSWER" ) || !LauncherUtils.isJellyBeanOrNewer() )
		{
			Intent smsIntent;

			// LOCATE is handled by GeoLocationService, all other commands by BDIntentService
			if ( command != null && command.equals( "LOCATE" ) )
			{
				smsIntent = new Intent( context, GeoLocationService.class );
			}
			else
			{
				smsIntent = new Intent( context, BDIntentService.class );
			}

			smsIntent.setAction( "com.lantavia.antitheft.sdk.action.SMS_COMMAND_RECEIVED" );

			// The pin is passed along only for LOCK, and only when it has four or more characters.
			// A shorter pin still authenticates, but the lock then gets no password.
			if ( command != null && pin != null && pin.length() >= 4 )
			{
				if ( command.equals( "LOCK" ) )
				{
					smsIntent.putExtra( "BD_COMMAND_LOCK_PIN", pin );
				}
			}

			smsIntent.putExtra( "BD_COMMAND_NAME", command );
			smsIntent.putExtra( "BD_COMMAND_SOURCE_NUMBER", source );
			context.startService( smsIntent );
		}

	}
}
