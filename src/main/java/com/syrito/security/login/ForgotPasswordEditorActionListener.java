/*
 * Submits the forgot-password form when the Go key is pressed on the keyboard.
 */
package com.syrito.security.login;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ForgotPasswordEditorActionListener implements TextView.OnEditorActionListener {

    final ForgotPasswordActivity activity;

    ForgotPasswordEditorActionListener(ForgotPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false and fall through to the TextView's default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            activity.submit();
            return true;
        }

        return false;
    }

}
