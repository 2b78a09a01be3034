/*
 * Routes every editor action from the create-account form to CreateAccountActivity.register.
 */
package com.syrito.security.login;

import android.view.KeyEvent;
import android.widget.TextView;

final class CreateAccountEditorActionListener implements TextView.OnEditorActionListener {

    final CreateAccountActivity activity;

    CreateAccountEditorActionListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The actionId and key event are ignored, so Enter, Go or Done all start registration, and
        // true tells the TextView the action was handled.
        activity.register();
        return true;
    }

}
