/*
 * Loads the stored buddy number into the form and links to PasswordActivity for the PIN and to the
 * SDK's device administrator request. On done it writes the buddy number and all four switches,
 * marks the wizard done in the preferences and returns to the main screen.
 */
package com.syrito.security.antitheft;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bd.android.shared.SdkException;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.syrito.security.BDMain;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.R;

/**
 * Anti-theft set-up: PIN, buddy number, device administrator and the feature switches.
 */
public class WizzardActivity extends BaseHelpActivity
{
	private AntiTheftManager antiTheft = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizzard);
		try
		{
			antiTheft = AntiTheftManager.getInstance();
		}
		catch (SdkException e)
		{
			// Without an initialised SDK the screen closes at once, before any listener is set.
			finish();
			return;
		}
		((EditText) findViewById(R.id.wizard_buddy)).setText(antiTheft.getBuddyNumber());
		findViewById(R.id.wizard_pin).setOnClickListener(this);
		findViewById(R.id.wizard_admin).setOnClickListener(this);
		findViewById(R.id.wizard_done).setOnClickListener(this);
		setupTitleBar(false, 0, R.string.wizard_title);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.wizard_pin:
			startActivity(new Intent(this, PasswordActivity.class));
			break;
		case R.id.wizard_admin:
			antiTheft.requestDeviceAdmin(this);
			break;
		case R.id.wizard_done:
			String buddy = ((EditText) findViewById(R.id.wizard_buddy)).getText().toString();
			// An empty field keeps the stored buddy number instead of clearing it.
			if (buddy.length() > 0)
			{
				antiTheft.setBuddyNumber(buddy);
			}
			// All four switches are written on every done, whether checked or not.
			antiTheft.setSmsEnabled(((CheckBox) findViewById(R.id.wizard_sms)).isChecked());
			antiTheft.setLockEnabled(((CheckBox) findViewById(R.id.wizard_lock)).isChecked());
			antiTheft.setWipeEnabled(((CheckBox) findViewById(R.id.wizard_wipe)).isChecked());
			antiTheft.setLocateEnabled(((CheckBox) findViewById(R.id.wizard_locate)).isChecked());
			appPrefs.setWizardDone(true);
			Intent main = new Intent(this, BDMain.class);
			// CLEAR_TOP closes the screens above an existing BDMain, so back does not lead into
			// the wizard's stack.
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			finish();
			break;
		default:
			super.onClick(v);
		}
	}
}
