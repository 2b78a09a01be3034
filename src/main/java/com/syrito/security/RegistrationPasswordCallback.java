/*
 * Anti-theft callback that opens PasswordActivity for a result with request code 6, so the reply
 * reaches RegistrationActivity3's onActivityResult under that code.
 */
package com.syrito.security;

import android.content.Intent;

import com.syrito.security.antitheft.AntiTheftCallback;
import com.syrito.security.antitheft.PasswordActivity;

final class RegistrationPasswordCallback
    implements AntiTheftCallback
{
    final RegistrationActivity3 activity;

    RegistrationPasswordCallback(RegistrationActivity3 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void execute()
    {
        Intent intent = new Intent(activity, PasswordActivity.class);
        activity.startActivityForResult(intent, 6);
    }
}
