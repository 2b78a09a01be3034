/*
 * Click listener that asks the dialog to rate the app, then closes it with finish.
 */
package com.syrito.security;

import android.view.View;

final class RateDlgConfirmListener implements View.OnClickListener
{
    final RateDlg dialog;

    RateDlgConfirmListener(RateDlg dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.rateApplication();
        dialog.finish();
    }
}
