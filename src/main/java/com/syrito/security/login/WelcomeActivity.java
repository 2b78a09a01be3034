/*
 * Shown after a successful login. It picks the trial layout when the license is "trial", wires up
 * whichever buttons that layout contains, and routes the user onward. The continue button opens
 * the antitheft wizard. The upsell and have-key buttons open RegistrationActivity3 for a result,
 * each with a different flag. Back, and any returned result, go to BDMain with CLEAR_TOP and close
 * this screen.
 */
package com.syrito.security.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bd.android.shared.LicenseActivator;
import com.syrito.security.BDMain;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.R;
import com.syrito.security.RegistrationActivity3;
import com.syrito.security.antitheft.WizzardActivity;

public class WelcomeActivity extends BaseHelpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("trial".equals(LicenseActivator.getInstance().getLicense())) {
            setContentView(R.layout.welcome_screen_start_trial);
        } else {
            setContentView(R.layout.welcome_screen);
        }
        Button next = (Button) findViewById(R.id.welcome_btn);
        // The activity itself is the click listener for every button, and onClick tells them apart
        // by view id.
        next.setOnClickListener(this);
        View get_full_version_btn = findViewById(R.id.get_full_version);
        // These buttons exist only in some layouts, so each one is wired only when findViewById
        // finds it.
        if (get_full_version_btn != null) get_full_version_btn.setOnClickListener(this);
        View have_key_btn = findViewById(R.id.have_key_btn);
        if (have_key_btn != null) have_key_btn.setOnClickListener(this);
        initHelp(false, 0, 0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_btn: {
                // This screen finishes before the wizard starts, and CLEAR_TOP brings an existing
                // wizard instance forward.
                finish();
                Intent wizard = new Intent(this, WizzardActivity.class);
                wizard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(wizard);
                break;
            }
            case R.id.get_full_version: {
                Intent upsell = new Intent(this, RegistrationActivity3.class);
                upsell.putExtra("START_FOR_UPSELL", true);
                // The request codes only tell the two launches apart; onActivityResult ignores
                // them.
                startActivityForResult(upsell, 14);
                break;
            }
            case R.id.have_key_btn: {
                Intent key = new Intent(this, RegistrationActivity3.class);
                key.putExtra("START_FOR_HAVE_KEY", true);
                startActivityForResult(key, 1415);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the login screens; it goes to BDMain with CLEAR_TOP.
        finish();
        Intent i = new Intent(this, BDMain.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request or result code, goes to BDMain and closes this
        // screen, so backing out of registration leaves the welcome screen too.
        super.onActivityResult(requestCode, resultCode, data);
        Intent i = new Intent(this, BDMain.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
