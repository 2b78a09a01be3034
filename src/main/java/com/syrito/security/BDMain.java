/*
 * Checks the login flag before any layout is set. A logged-out user is sent to DeviceNameActivity
 * and this screen closes. Otherwise it shows four buttons whose clicks this activity handles,
 * opening web security, the anti-theft set-up, the licence screen or the rating dialog.
 */
package com.syrito.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrito.security.antitheft.WizzardActivity;
import com.syrito.security.login.DeviceNameActivity;
import com.syrito.security.websecurity.WebSecurityActivity;

/**
 * The launcher screen: until an account is linked it opens the linking flow, afterwards it leads
 * to the app's screens.
 */
public class BDMain extends BaseHelpActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!appPrefs.isLoggedIn())
		{
			startActivity(new Intent(this, DeviceNameActivity.class));
			finish();
			// Returning before setContentView keeps the findViewById calls below from running on
			// an empty screen.
			return;
		}
		setContentView(R.layout.bd_main);
		findViewById(R.id.main_web_security).setOnClickListener(this);
		findViewById(R.id.main_antitheft).setOnClickListener(this);
		findViewById(R.id.main_license).setOnClickListener(this);
		findViewById(R.id.main_rate).setOnClickListener(this);
		// No icon and title id 0, so the layout keeps its own title text; the help button is still
		// hooked.
		setupTitleBar(false, 0, 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.main_web_security:
			startActivity(new Intent(this, WebSecurityActivity.class));
			break;
		case R.id.main_antitheft:
			startActivity(new Intent(this, WizzardActivity.class));
			break;
		case R.id.main_license:
			startActivity(new Intent(this, RegistrationActivity3.class));
			break;
		case R.id.main_rate:
			startActivity(new Intent(this, RateDlg.class));
			break;
		default:
			// Ids not handled here go to the base class's empty handler.
			super.onClick(v);
		}
	}
}
