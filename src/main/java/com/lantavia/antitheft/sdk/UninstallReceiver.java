/*
 * Reacts to the UNINSTALL broadcast sent by UninstallWatcher by locking the screen with one of
 * four action codes. The code depends on whether a password hash is stored and whether the
 * broadcast came from the device-admin refusal line; other actions are ignored.
 */
package com.lantavia.antitheft.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bd.android.shared.SharedUtils;

public class UninstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) return;

		if (SharedUtils.debugEnabled) {
			Log.d("BDAPP", "antitheft.UninstallReceiver onReceive");
		}
		
		String action = intent.getAction();
		if (action == null) return;

		SettingsManager prefs = SettingsManager.getInstance(context);
		if (prefs != null) {
			if(action.equals("com.lantavia.antitheft.sdk.action.UNINSTALL")) {
				
		        // A missing extra counts as true; UninstallWatcher sends true for the device-admin
		        // refusal and false for a delete request.
		        boolean fromMarket = intent.getBooleanExtra("from_market", true);

				String pwd = prefs.getPasswordHash();
		        
		        if(pwd.length() > 0) {
		            if(fromMarket) {
		            	LockScreen.lockWithAction(context, 101);
		            } else {
		            	LockScreen.lockWithAction(context, 102);
		            }
		        } else {
		            if(fromMarket) {
		            	LockScreen.lockWithAction(context, 104);
		            } else {
		            	LockScreen.lockWithAction(context, 105);
		            }
		        }
		    }
		}
	}
}
