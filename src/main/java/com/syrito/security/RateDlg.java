/*
 * Shows the rating layout with a confirm and a close button, each driven by a listener that is
 * handed this activity.
 */
package com.syrito.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to rate the application; confirming opens its market page.
 */
public class RateDlg extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_dlg);
		findViewById(R.id.rate_dlg_confirm).setOnClickListener(new RateDlgConfirmListener(this));
		findViewById(R.id.rate_dlg_close).setOnClickListener(new RateDlgCloseListener(this));
	}

	final void rateApplication()
	{
		// The market: scheme with this app's own package name, opened in a new task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
