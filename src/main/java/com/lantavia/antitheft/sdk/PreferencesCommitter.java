package com.lantavia.antitheft.sdk;

/**
 * runs {@link SettingsManager#enableSpeakerphone()} on the thread it is posted to.
 */
final class PreferencesCommitter implements Runnable {
	/**
	 * Must be non-null, because run() dereferences it without a check.
	 */
	final SettingsManager preferences;
	
	PreferencesCommitter(SettingsManager preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void run() {
		this.preferences.enableSpeakerphone();
	}
}
