/*
 * Asks for a device name, prefilled with the hardware model. On the link button or keyboard
 * action, it stores the name through SharedUtils.setDeviceName and then opens LinkDeviceActivity.
 * Tablets get a different subtitle text.
 */
package com.syrito.security.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.SharedUtils;
import com.syrito.security.R;

public class DeviceNameActivity extends LoginHelperActivity {
    private EditText deviceNameField;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.device_name);
        
		if (SharedUtils.isTablet(this)) {
			TextView deviceNameScreenSubtitle = (TextView) findViewById(R.id.device_name_screen_subtitle);
			deviceNameScreenSubtitle
					.setText(getString(R.string.device_name_screen_subtitle_tablet));
		}
        
        ((Button) findViewById(R.id.link_btn)).setOnClickListener(this);
        deviceNameField = (EditText) findViewById(R.id.login_edit_phone_name);

		// The model string is only a default the user can overwrite before linking.
		deviceNameField.setText(Build.MODEL);
		deviceNameField.setOnEditorActionListener(new DeviceNameEditorActionListener(this));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.link_btn:
            linkDevice();
            break;
        }
    }
    
	/**
	 * Stores whatever the field holds, including an empty string, and opens the next screen; this
	 * activity does not finish, so back returns here.
	 */
	final void linkDevice() {

		String deviceName = deviceNameField.getText().toString();
		SharedUtils.setDeviceName(deviceName);

		Intent intent = new Intent(DeviceNameActivity.this,
				LinkDeviceActivity.class);
		startActivity(intent);
	 }
}
