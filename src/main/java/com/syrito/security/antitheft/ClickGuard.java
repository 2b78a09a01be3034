/*
 * authorize looks up the anti-theft SDK. It then either runs the callback at once or shows a
 * numeric PIN dialog whose OK button tests the entry with checkPassword. The callback runs at most
 * once per call: on the caller's thread when there is no prompt, otherwise from the dialog's
 * click.
 */
package com.syrito.security.antitheft;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.bd.android.shared.SdkException;
import com.lantavia.antitheft.sdk.AntiTheftManager;
import com.syrito.security.R;

/**
 * Guards an action with the anti-theft PIN: asks for it and runs the callback when it matches.
 */
public final class ClickGuard
{
	private final Context context;

	public ClickGuard(Context context)
	{
		this.context = context;
	}

	/**
	 * Without a PIN set, the callback runs at once unless askAlways is set.
	 */
	public final void authorize(boolean askAlways, final AntiTheftCallback callback)
	{
		final AntiTheftManager antiTheft;
		try
		{
			antiTheft = AntiTheftManager.getInstance();
		}
		catch (SdkException e)
		{
			// An SDK that is not yet initialised ends the call silently, with no dialog and no
			// callback.
			return;
		}
		if (!askAlways && !antiTheft.hasPassword())
		{
			callback.execute();
			return;
		}
		final EditText pinField = new EditText(context);
		pinField.setId(R.id.guard_pin);
		// A numeric keypad with masked digits.
		pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(context).setTitle(R.string.guard_title).setView(pinField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (antiTheft.checkPassword(pinField.getText().toString()))
						{
							callback.execute();
						}
						else
						{
							// A wrong PIN only shows a toast. The dialog closes, so the user must
							// start the action again; Cancel closes it without a callback.
							Toast.makeText(context, R.string.guard_wrong_pin, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
