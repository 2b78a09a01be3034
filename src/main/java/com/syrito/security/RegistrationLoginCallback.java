/*
 * Anti-theft callback for the registration screen. With no network it only shows the long
 * no-internet toast, and no login check runs. With a network it stores
 * AntiTheftManager.checkLogin's result in the activity's loginResult and then shows dialog 6.
 */
package com.syrito.security;

import android.widget.Toast;

import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.syrito.security.antitheft.AntiTheftCallback;

final class RegistrationLoginCallback
    implements AntiTheftCallback
{
    final RegistrationActivity3 activity;

    RegistrationLoginCallback(RegistrationActivity3 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void execute()
    {
        if (!SharedUtils.isNetworkAvailable(activity))
        {
        	Toast.makeText(activity, activity.getString(R.string.RegistrationActivity_NoInternet), Toast.LENGTH_LONG).show();
        }
        else
        {
        	RegistrationActivity3 registrationactivity = activity;
        	registrationactivity.loginResult = AntiTheftManager.checkLogin(activity);
        	activity.showDialog(6);
        }
    }
}
