/*
 * Handles the license activation result for RegistrationActivity3. It always calls
 * onLicenseCheckDone first, then maps status 201 to the invalid-key error, 200 to success and any
 * other status to the unknown-error message. On success it passes the status to the anti-theft
 * handler and saves the typed key if it differs from the stored one. It then sets result -1
 * (Activity.RESULT_OK) before finishing or continuing registration, as finishOnSuccess decides.
 */
package com.syrito.security;

final class RegistrationResultListener
    implements com.bd.android.shared.LicenseListener
{
    final RegistrationActivity3 activity;

    RegistrationResultListener(RegistrationActivity3 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void onResult2(int status)
    {
        activity.onLicenseCheckDone();
        if (status == 201)
        {
        	activity.showError(activity.getString(R.string.LicenseActivity_invalid_key));
        }
        else if (status == 200)
        {
        	activity.antiTheft.onResult2(status);
        	String lastLicenseKey = activity.preferences.getLicenseKey();
        	String newLicenseKey = activity.licenseKeyInput.getText().toString();
        	if ((lastLicenseKey != null) && (!newLicenseKey.equals(lastLicenseKey)))
        	{
        		activity.preferences.setLicenseKey(newLicenseKey);
        	}
            activity.onLicenseActivated();
            if (activity.finishOnSuccess)
            {
                activity.setResult(-1);
                activity.finish();
            }
            else
            {
                activity.setResult(-1);
                activity.continueRegistration();
            }
        }
        else
        {
            activity.showError(activity.getString(R.string.LoginActivity_error_unknown));
        }
    }
}
