/*
 * Runnable the polling service posts when the screen turns on while the last polled app is locked;
 * running it passes both to LockScreen.lockForComponent.
 */
package com.lantavia.antitheft.sdk.applock;

import android.content.ComponentName;

import com.lantavia.antitheft.sdk.LockScreen;

final class ScreenOnLockTask implements Runnable {
	final PollingService service;
	final ComponentName component;

	ScreenOnLockTask(final PollingService service, final ComponentName component) {
		this.service = service;
		this.component = component;
	}

	@Override
	public final void run() {
		LockScreen.lockForComponent(this.service, this.component);
	}
}
