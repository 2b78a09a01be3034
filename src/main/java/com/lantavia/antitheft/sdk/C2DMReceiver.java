/*
 * Passes each push broadcast on to BDIntentService by copying its action and extras into a service
 * intent. All handling then happens on the service's worker thread.
 */
package com.lantavia.antitheft.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bd.android.shared.SharedUtils;

public class C2DMReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if ( context == null || intent == null )
		{
			return;
		}
		if ( SharedUtils.debugEnabled )
			Log.d( "BDAPP", "antitheft.C2DMReceiver onReceive" );

		Intent serviceIntent = new Intent( context, BDIntentService.class );
		serviceIntent.setAction( intent.getAction() );
		serviceIntent.putExtras( intent.getExtras() );
		context.startService( serviceIntent );
	}
}
