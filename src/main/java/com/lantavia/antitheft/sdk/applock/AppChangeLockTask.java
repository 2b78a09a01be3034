/*
 * Runnable posted to the main looper by the polling service when a locked package comes forward;
 * running it passes the service and component to LockScreen.lockForComponent.
 */
package com.lantavia.antitheft.sdk.applock;

import android.content.ComponentName;

import com.lantavia.antitheft.sdk.LockScreen;

final class AppChangeLockTask implements Runnable {
	final PollingService service;
	final ComponentName component;

	AppChangeLockTask(final PollingService service, final ComponentName component) {
		this.service = service;
		this.component = component;
	}

	@Override
	public final void run() {
		LockScreen.lockForComponent(this.service, this.component);
	}
}
