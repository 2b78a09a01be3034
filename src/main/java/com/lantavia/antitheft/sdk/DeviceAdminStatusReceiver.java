/*
 * Device-admin callbacks. It records admin enabled or disabled as a status code in
 * SettingsManager, unlocks through LockManager when the system reports a correct password, and
 * reacts to requests to turn admin off. settings is fetched on first use, because the context
 * arrives only with each callback.
 */
package com.lantavia.antitheft.sdk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceAdminStatusReceiver extends DeviceAdminReceiver
{
	private SettingsManager settings = null;

	@Override
	public CharSequence onDisableRequested( Context context, Intent intent )
	{
		if ( settings == null )
			settings = SettingsManager.getInstance( context );

		// If a PIN hash is stored, the lock screen is raised with action 103. The returned text is
		// then shown to the user who asked to turn admin off.
		String pinHash = settings.getPasswordHash();

		if ( pinHash.length() > 0 )
		{
			LockScreen.lockWithAction( context, 103 );
		}

		return context.getString( StringRes.disableRequestText );
	}

	@Override
	public void onPasswordSucceeded( Context context, Intent intent )
	{
		// correct password entered, unlock device
		LockManager.getInstance().unlockDevice();
		super.onPasswordSucceeded( context, intent );
	}

	@Override
	public void onEnabled( Context context, Intent intent )
	{
		if ( context == null || intent == null )
			return;

		super.onEnabled( context, intent );

		if ( settings == null )
			settings = SettingsManager.getInstance( context );

		settings.setDeviceAdminStatus( 713 ); // device admin enabled
	}

	@Override
	public void onDisabled( Context context, Intent intent )
	{
		if ( context == null || intent == null )
			return;

		super.onDisabled( context, intent );

		if ( settings == null )
			settings = SettingsManager.getInstance( context );

		settings.setDeviceAdminStatus( 714 ); // device admin disabled
	}
}
