/*
 * Ends auto-answer mode by showing a home launcher, clearing the auto-answer setting and then
 * locking the device at once.
 */
package com.lantavia.antitheft.sdk;

final class AutoAnswerStopper implements Runnable {
	final AutoAnswerService service;

	AutoAnswerStopper(AutoAnswerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		LauncherUtils.launchHomeScreen(service);
		service.settings.setAutoAnswerActive(false);
		
		LockManager lock = LockManager.getInstance();
		lock.lockNow();
	}
}
