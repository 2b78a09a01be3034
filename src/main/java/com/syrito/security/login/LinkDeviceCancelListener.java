/*
 * Dialog cancel listener bound to a LinkDeviceActivity; its onCancel body is empty, so cancelling
 * the dialog calls nothing on the activity.
 */
package com.syrito.security.login;

import android.content.DialogInterface;

final class LinkDeviceCancelListener implements DialogInterface.OnCancelListener {

    final LinkDeviceActivity activity;

    LinkDeviceCancelListener(LinkDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

    }
}
