/*
 * Maps license status codes to protection: 200 enables it, 201 and 202 disable it, and any other
 * code leaves it unchanged.
 */
package com.lantavia.websecurity;

import com.bd.android.shared.LicenseListener2;

public final class ServiceStatusObserver implements LicenseListener2 {

	final WebSecurityManager manager;

	public ServiceStatusObserver(WebSecurityManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResult(int statusCode) {
		switch (statusCode) {
		case 200:
			manager.setProtectionEnabled(true);
			break;

		case 201:
		case 202:
			manager.setProtectionEnabled(false);
			break;

		default:
			break;
		}
	}
}
