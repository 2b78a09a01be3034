/*
 * Runnable that calls startCheck on the stored UpdateChecker, passing the application context of
 * the stored context rather than that context itself.
 */
package com.syrito.security;

import android.content.Context;

final class UpdateCheckRunnable
    implements Runnable
{
	final UpdateChecker checker;
	final Context context;

    UpdateCheckRunnable(UpdateChecker checker, Context context)
    {
    	this.checker = checker;
    	this.context = context;
    }

    @Override
    public final void run()
    {
        checker.startCheck(context.getApplicationContext());
    }
}
