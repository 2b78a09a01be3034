/*
 * Handles the Go key on the device-name field by hiding the soft keyboard and then calling
 * DeviceNameActivity.linkDevice.
 */
package com.syrito.security.login;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class DeviceNameEditorActionListener implements TextView.OnEditorActionListener {

    final DeviceNameActivity activity;

    DeviceNameEditorActionListener(DeviceNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action returns false, so the TextView's default handling still applies to it.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before linkDevice runs, using the window token of the field
            // that fired the action.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            activity.linkDevice();

            return true;
        }

        return false;
    }

}
