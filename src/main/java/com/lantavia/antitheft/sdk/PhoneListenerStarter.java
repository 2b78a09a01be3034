/*
 * Registers the shared ServiceStateListener with the held telephony manager so that it hears
 * service-state changes.
 */
package com.lantavia.antitheft.sdk;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class PhoneListenerStarter implements Runnable {
	final BDIntentReceiver receiver;
	final TelephonyManager tm;
	
	PhoneListenerStarter(BDIntentReceiver receiver, TelephonyManager tm) {
		this.receiver = receiver;
		this.tm = tm;
	}

	@Override
	public void run() {
		// Passing the singleton keeps repeated runs on one listener object.
		tm.listen(ServiceStateListener.getInstance(),
				PhoneStateListener.LISTEN_SERVICE_STATE);
	}
}
