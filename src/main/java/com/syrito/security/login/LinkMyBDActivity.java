/*
 * Offers two ways to use an account: signing in to an existing one or creating a new one, and each
 * opens its own activity. A failure while wiring the buttons is logged and closes the screen. Help
 * id 4357 shows the login help text.
 */
package com.syrito.security.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bd.android.shared.ReportLogger;
import com.syrito.security.R;
import com.syrito.security.ui.HelpDialog;

public class LinkMyBDActivity extends LoginHelperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.link_my_bd);
		
		try{
			Button existingAccountBtn = (Button) findViewById(R.id.link_existing_account);
			existingAccountBtn.setOnClickListener(this);

			Button createAccountBtn = (Button) findViewById(R.id.link_create_account);
			createAccountBtn.setOnClickListener(this);

		}catch(Exception e){
			ReportLogger.logError("can not create LinkMyBDActivity: " + e.toString());
			finish();
		}
	}
	
	/**
	 * Both targets open on top of this screen without finishing it, so back returns here.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.link_existing_account:
			intent = new Intent(this, LinkMyBDExistingActivity.class);
			startActivity(intent);
			break;
		case R.id.link_create_account:
			intent = new Intent(this, CreateAccountActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 4357:
			HelpDialog.show(this, getString(R.string.app_name),
					getString(R.string.help_login_activity));
			dialog = super.onCreateDialog(id);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
