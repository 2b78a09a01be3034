/*
 * Enables the given button only while RegistrationActivity3's licenseKeyInput holds exactly seven
 * characters, rechecked after every text change.
 */
package com.syrito.security;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class LicenseKeyWatcher
    implements TextWatcher
{
    final RegistrationActivity3 activity;
    final Button button;

    LicenseKeyWatcher(RegistrationActivity3 activity1, Button button1)
    {
        activity = activity1;
        button = button1;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        // Reads the activity's field instead of the editable argument; typing a 7th character
        // enables the button and an 8th disables it again.
        if (activity.licenseKeyInput.getText().toString().length() != 7)
        {
        	button.setEnabled(false);
        }
        else
        {
        	button.setEnabled(true);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}
