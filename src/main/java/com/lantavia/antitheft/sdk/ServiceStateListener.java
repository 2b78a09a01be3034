/*
 * Process-wide phone-state listener that broadcasts a SERVICE_STATE_CHANGED intent each time the
 * reported state is in service. Every other state is ignored, and call-state changes only reach
 * the base class.
 */
package com.lantavia.antitheft.sdk;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Sends the SERVICE_STATE_CHANGED broadcast when the phone is back in service
 * 
 * 
 */
public final class ServiceStateListener extends PhoneStateListener {

	private static ServiceStateListener instance = null;
	
	/**
	 * Creates the single instance on the first call; each later call returns that same object.
	 */
	public static PhoneStateListener getInstance() {
		if (instance == null) {
			instance = new ServiceStateListener();
		}
		return instance;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);
		
		int state = serviceState.getState();
		
		if (state == ServiceState.STATE_IN_SERVICE) {		
			Intent intent = new Intent("com.lantavia.intent.action.SERVICE_STATE_CHANGED");
			
			SettingsManager settings = SettingsManager.getInstance(null);
			// The broadcast needs the settings' context, so if no settings instance exists yet the
			// event is dropped.
			if (settings != null) {
				Context context = settings.getContext();
				context.sendBroadcast(intent);
			}
		}
	}

}
