/*
 * Registers for cloud messaging, using the context held by the service's settings.
 */
package com.lantavia.antitheft.sdk;

/**
 * Registers for cloud messaging
 */
final class ServiceStarter implements Runnable {
	final BDIntentService service;
	
	ServiceStarter(BDIntentService service) {
		this.service = service;
	}

	@Override
	public void run() {
		C2DMManager c2dmManager = new C2DMManager(this.service.settings.getContext());
		c2dmManager.register();
	}
}
