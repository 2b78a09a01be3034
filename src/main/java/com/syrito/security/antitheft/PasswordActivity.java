/*
 * Checks the two entries on save and stores the PIN through the anti-theft SDK, then finishes with
 * a result code that tells the caller whether the PIN was stored.
 */
package com.syrito.security.antitheft;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bd.android.shared.SdkException;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.R;

/**
 * Sets or changes the anti-theft PIN (at least 4 digits, typed twice).
 */
public class PasswordActivity extends BaseHelpActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_activity);
		findViewById(R.id.pin_save).setOnClickListener(this);
		setupTitleBar(false, 0, R.string.pin_title);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() != R.id.pin_save)
		{
			super.onClick(v);
			return;
		}
		String pin = ((EditText) findViewById(R.id.pin_new)).getText().toString();
		String confirm = ((EditText) findViewById(R.id.pin_confirm)).getText().toString();
		// Length is checked before equality, so '123' typed twice reports too short; length counts
		// characters.
		if (pin.length() < 4)
		{
			Toast.makeText(this, R.string.pin_too_short, Toast.LENGTH_LONG).show();
		}
		else if (!pin.equals(confirm))
		{
			// Both error cases leave the screen open with the fields as typed.
			Toast.makeText(this, R.string.pin_no_match, Toast.LENGTH_LONG).show();
		}
		else
		{
			try
			{
				AntiTheftManager.getInstance().setPassword(pin);
				// RESULT_OK is set only after setPassword returned; an uninitialised SDK gives
				// RESULT_CANCELED, and the screen closes either way.
				setResult(RESULT_OK);
			}
			catch (SdkException e)
			{
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
