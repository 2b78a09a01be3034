/*
 * On dialog dismiss, empties RegistrationActivity3's license key field and then calls
 * handleDismiss, so the text is already cleared when that handler runs.
 */
package com.syrito.security;

import android.content.DialogInterface;

final class RegistrationDismissListener
    implements android.content.DialogInterface.OnDismissListener
{
    final RegistrationActivity3 activity;

    RegistrationDismissListener(RegistrationActivity3 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        activity.licenseKeyInput.setText("");
        activity.handleDismiss();
    }
}
