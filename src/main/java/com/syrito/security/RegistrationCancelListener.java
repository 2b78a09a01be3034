/*
 * On dialog cancel, empties RegistrationActivity3's license key field before handing over to
 * handleCancel, so a cancelled entry leaves no key text behind.
 */
package com.syrito.security;

import android.content.DialogInterface;

final class RegistrationCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final RegistrationActivity3 activity;

    RegistrationCancelListener(RegistrationActivity3 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.licenseKeyInput.setText("");
        activity.handleCancel();
    }
}
