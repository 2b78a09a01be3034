/*
 * Click listener that only closes the RateDlg it holds by calling finish.
 */
package com.syrito.security;

import android.view.View;

final class RateDlgCloseListener
    implements android.view.View.OnClickListener
{
	final RateDlg dialog;

    RateDlgCloseListener(RateDlg dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.finish();
    }
}
