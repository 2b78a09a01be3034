/*
 * Sends SMS text and rebuilds received SMS messages from a broadcast intent. sendSms skips a null
 * or empty number or message. A one-part message is sent directly. Longer text is split into
 * parts, and the same SMS_SENT and SMS_DELIVERED pending intents are attached to each part.
 * getSmsMessagesFromIntent turns the pdus extra into SmsMessage objects.
 */
package com.lantavia.antitheft.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

final class SmsHelper {
	
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	public static void sendSms(Context ctx, String who, String what) {
		if (what == null || what.length() == 0 || who == null || who.length() == 0) {
			Log.w("BDSMS", "SMS not sent, invalid message or number");
			return;
		}

		// Both pending intents use request code 0 with flags 0, so a matching pending intent that
		// already exists is reused.
		PendingIntent pendingIntentSent = PendingIntent.getBroadcast(ctx, 0, new Intent("SMS_SENT"), 
				0);
		
		PendingIntent pendingIntentDelivered = PendingIntent.getBroadcast(ctx, 0, 
				new Intent("SMS_DELIVERED"), 0);
		
		SmsManager sms = SmsManager.getDefault();
		// Index 0 holds the number of SMS parts needed; for example, 200 plain ASCII characters
		// give 2, so they take the multipart branch.
		int[] messageLength = SmsMessage.calculateLength(what, false);
		if (messageLength != null && messageLength[0] == 1) {
			/* message fits in a single SMS */
			sms.sendTextMessage(who, null, what, pendingIntentSent, pendingIntentDelivered);
		}
		else {
			/* message needs several parts, use the multipart feature */
			ArrayList<String> messages = sms.divideMessage(what);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messages.size());
			ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>(messages.size());
			// The multipart call wants one entry per part, so the same two intents are repeated
			// once for each part.
			for(int i = 0; i < messages.size(); i++) {
				sentIntents.add(pendingIntentSent);
				deliverIntents.add(pendingIntentDelivered);
			}
			sms.sendMultipartTextMessage(who, null, messages, sentIntents, deliverIntents);
		}
	}
	
	public static final SmsMessage[] getSmsMessagesFromIntent(Intent receivedIntent) {
		SmsMessage[] msgs = null;

		Object[] pdus = (Object[])receivedIntent.getSerializableExtra("pdus");

		// A missing or empty pdus extra yields null, not an empty array.
		if (pdus != null && pdus.length != 0) {
			byte[][] pduArray = new byte[pdus.length][];
			
			for (int i = 0; i < pdus.length; i++) {
				pduArray[i] = (byte[])pdus[i];
			}
			
			int numberMessages = pduArray.length;
			byte[][] pduArrayCopy = new byte[numberMessages][];
			msgs = new SmsMessage[numberMessages];
			
			// Each PDU becomes one message, in the order the intent gave.
			for (int i = 0; i < numberMessages; i++) {
				pduArrayCopy[i] = pduArray[i];
				msgs[i] = SmsMessage.createFromPdu(pduArrayCopy[i]);
			}
		}
		
		return msgs;
	}
}
