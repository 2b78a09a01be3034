package com.lantavia.antitheft.sdk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Device administration helper: checks the admin state and wipes the device.
 * 
 * 
 */

final class DeviceAdminHelper {
	/** Manager used for making the wipe */
	DevicePolicyManager dpm = null;

	/** Device admin component */
	ComponentName compName = null;
	
	SettingsManager settings = null;

	Context context = null;

	/**
	 * Class constructor
	 */
	public DeviceAdminHelper() {
		// get the context of the running app
		settings = SettingsManager.getInstance(null);
		// SettingsManager must be initialized before this helper is constructed.
		context = settings.getContext();
		
		// Below Froyo dpm stays null, so isAdminActive and wipeDevice both return false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// get an instance to the device policy manager
			dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			compName = settings.getAdminComponent();
		}
	}

	/**
	 * Checks if the app is set as device admin
	 * 
	 * @return <b>true</b> if it is active, <b>false</b> otherwise
	 */
	public boolean isAdminActive() {
		return dpm != null && dpm.isAdminActive(compName);
	}

	/**
	 * Wipe the device user data, including the external storage
	 * 
	 * @return <b>true</b> if the operation was successful, <b>false</b> otherwise (if the app is
	 *         not set as device admin)
	 */
	public boolean wipeDevice() {
		if (dpm != null && dpm.isAdminActive(compName)) {
			// This returns true as soon as the wipe is requested, without waiting for the wipe to
			// finish.
			dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
			return true;
		}

		return false;
	}

	/**
	 * Gives up device admin rights
	 * 
	 * @return <b>true</b> if the app was device admin and is removed, <b>false</b> otherwise
	 */
	public boolean disableDeviceAdmin() {
		if (isAdminActive()) {
			dpm.removeActiveAdmin(compName);
			return true;
		}
		return false;
	}
}
