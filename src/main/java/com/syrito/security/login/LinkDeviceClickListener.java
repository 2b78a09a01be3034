/*
 * Passes the which argument of a dialog click unchanged to LinkDeviceActivity.selectAccount; in a
 * list dialog that is the position of the tapped item.
 */
package com.syrito.security.login;

import android.content.DialogInterface;

final class LinkDeviceClickListener implements DialogInterface.OnClickListener {

    final LinkDeviceActivity activity;

    LinkDeviceClickListener(LinkDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.selectAccount(which);
    }
}
