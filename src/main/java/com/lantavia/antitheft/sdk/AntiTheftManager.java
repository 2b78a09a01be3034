/*
 * Gives the host app a single entry point to the anti-theft features, keeping one instance that
 * passes nearly every call to the SettingsManager it holds. initialize must run before
 * getInstance, which throws SdkException while no instance exists. Construction registers for C2DM
 * and records the SIM serial once. When a user token is stored, it also starts UninstallWatcher
 * and may schedule the daily username sync. Login goes through LoginSync and LoginTask, and
 * licence results arrive through onResult2, which maps them to a suspension state and to events
 * sent by the settings store.
 */
package com.lantavia.antitheft.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.LicenseListener;
import com.bd.android.shared.SdkException;

public final class AntiTheftManager implements LicenseListener {
	/**
	 * Set only by initialize; static callers such as getInstance and UninstallWatcher read it.
	 */
	private static AntiTheftManager instance = null;

	SettingsManager settingsStore = null;
	Context context = null;

	private AntiTheftManager(Context context, LicenseActivator2 licenseActivator) {
		this.context = context;
		// The settings store comes first because every later step in the constructor reads or
		// writes it.
		this.settingsStore = SettingsManager.getInstance(context);
		this.settingsStore.setSharedListener(licenseActivator);
		
		// Registration starts on every construction, whether or not a C2DM token is already
		// stored, unlike in login.
		C2DMManager c2dmManager = new C2DMManager(this.context);
		c2dmManager.register();
		
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telMgr != null) {
			String serial = telMgr.getSimSerialNumber();
			// Only the first SIM serial seen is kept: once one is stored, later cards never
			// overwrite it.
			if ((serial != null) && (this.settingsStore.getSimSerial() == null)) {
				this.settingsStore.setSimSerial(serial);
			}
		}
		
		// The watcher and username sync are set up only when a user token is stored; a google
		// account whose name is not yet confirmed gets the daily sync scheduled here as well as
		// after login.
		if (this.settingsStore.hasUserToken()) {
			Intent watchIntent = new Intent(this.context, UninstallWatcher.class);
			this.context.startService(watchIntent);
			String account_type = this.settingsStore.getAccountType();
			if ((!this.settingsStore.isUsernameOk()) && "google".equals(account_type)) {
				UsernameSyncReceiver.scheduleSync(this.context);
			}
		}
	}

	/**
	 * returns the engine's instance
	 * @param ctx
	 * @param licActivator - the licence activator handed to the settings store
	 * @return the engine instance. if this is the first call to this function, the 
	 * object will be initialized; on later calls a non-null context and the licence
	 * activator replace the stored ones.
	 */
	public static AntiTheftManager initialize(Application ctx, LicenseActivator2 licActivator) {
		// A null settingsStore is treated like a missing instance, so the object is rebuilt with
		// the given context.
		if((instance == null) || (instance.settingsStore == null)) {
			instance = new AntiTheftManager(ctx, licActivator);
		} else {
			if(ctx != null) instance.context = ctx;
			instance.settingsStore.setSharedListener(licActivator);
		}
		return instance;
	}

	/**
	 * Never creates the instance, so callers must go through initialize first or handle the
	 * exception.
	 */
	public static AntiTheftManager getInstance() throws SdkException {
		if(instance == null) {
			throw new SdkException("TODO: explain this exception");
		} else {
			return instance;
		}
	}

	public final void addListener(StatusCallback callback) {
		this.settingsStore.addListener(callback);
	}

	public final void removeListener(StatusCallback callback) {
		this.settingsStore.removeListener(callback);
	}

	public final void setPassword(String password) {
		this.settingsStore.setPassword(password);
		// The password is stored locally first, then handed to SavePinTask, which runs as an
		// AsyncTask and so finishes after this method returns.
		new SavePinTask(this).execute(new String[]{password});
	}

	public final boolean hasPassword() {
		// A password is set when its hash is non-empty. A null hash would throw here.
		return this.settingsStore.getPasswordHash().length() > 0;
	}

	public final boolean checkPassword(String password) {
		return this.settingsStore.checkPassword(password);
	}

	public final void setBuddyNumber(String buddyNumber) {
		if (buddyNumber == null) {
			buddyNumber = null;
		} else {
			// All whitespace is removed, e.g. "07 12 34" becomes "071234"; null reaches the store
			// and SaveBuddyTask unchanged.
			buddyNumber = buddyNumber.replaceAll("\\s+", "");
		}
		this.settingsStore.setBuddyNumber(buddyNumber);
		new SaveBuddyTask(this).execute(new String[]{buddyNumber});
	}

	public final String getBuddyNumber() {
		return this.settingsStore.getBuddyNumber();
	}

	public final void requestDeviceAdmin(Context from) {
		this.settingsStore.requestDeviceAdmin(from);
	}

	public final boolean isDeviceAdminActive() {
		return this.settingsStore.isDeviceAdminActive();
	}

	public final void setAlarmSoundFile(String sound_file) {
		// LockManager.startScreaming opens this name with the app's AssetManager; while it is null
		// the alarm raises the volume but plays nothing and reports false.
		this.settingsStore.alarmSoundFile = sound_file;
	}

	public final boolean isBackgroundDataEnabled() {
		// Uses the context from the latest initialize call.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getBackgroundDataSetting();
	}

	/**
	 * @return true if a user token is stored
	 */
	public final boolean isWatchdogEnabled() {
		return this.settingsStore.hasUserToken();
	}

	public final boolean hasC2dmToken() {
		String token = this.settingsStore.getC2dmToken();
		// An empty token means registration has not produced one; a null token would throw here.
		return !token.equals("");
	}

	public final String getC2dmReason() {
		return this.settingsStore.getC2dmReason();
	}

	/**
	 * Each is-Allowed check returns false unless isFeatureEnabled grants its code; only then is the
	 * stored flag read.
	 */
	public final boolean isLockAllowed() {
		// Feature code 6080 gates this check; the flag returned is the one written by
		// setSmsEnabled.
		boolean valid = this.settingsStore.isFeatureEnabled(6080);
		if (valid) {
			return this.settingsStore.isSmsEnabled();
		}
		return false;
	}

	public final void setSmsEnabled(boolean enabled) {
		this.settingsStore.setSmsEnabled(enabled);
	}
	
	public final boolean isWipeAllowed() {
		// Feature code 8192 gates this check; the flag returned is the one written by
		// setLocateEnabled.
		boolean valid = this.settingsStore.isFeatureEnabled(8192);
		if (valid) {
			return this.settingsStore.isLocateEnabled();
		}
		return false;
	}

	public final void setLocateEnabled(boolean enabled) {
		this.settingsStore.setLocateEnabled(enabled);
	}

	public final boolean isAlarmAllowed() {
		// Feature code 32768 gates this check; the flag returned is the one written by
		// setLockEnabled.
		boolean valid = this.settingsStore.isFeatureEnabled(32768);
		if (valid) {
			return this.settingsStore.isLockEnabled();
		}
		return false;
	}

	public final void setLockEnabled(boolean enabled) {
		this.settingsStore.setLockEnabled(enabled);
	}

	public final boolean isLocationAllowed() {
		// Feature code 16384 gates this check; the flag returned is the one written by
		// setWipeEnabled.
		boolean valid = this.settingsStore.isFeatureEnabled(16384);
		if(valid) {
			return this.settingsStore.isWipeEnabled();
		}
		return false;
	}

	public final void setWipeEnabled(boolean enabled) {
		this.settingsStore.setWipeEnabled(enabled);
	}
	
	public final AsyncTask login(String name, String credential, String phoneName, String accountType, String clientName, ResultCallback handler) {
		// LoginTask registers again after a successful login if the token is still empty at that
		// point.
		if (this.settingsStore.getC2dmToken().length() == 0) {
			new C2DMManager(this.context).register();
		}
		LoginSync loginSync = new LoginSync();
		// Returns the running LoginTask; cancelling it makes the handler receive -112 instead of a
		// login status.
		return loginSync.login(name, credential, phoneName, accountType, clientName, handler);
	}
	
	public final static AsyncTask checkLogin(ResultCallback handler) {
		LoginSync loginSync = new LoginSync();		
		// Static, so it touches no instance state; the task is already executing when it is
		// returned.
		CloudCallTask task = new CloudCallTask(loginSync, handler);
		task.execute(new Void[0]);
		return task;
	}
	
	public final String getAccountName() {
		return this.settingsStore.getUserName();
	}

	public final String getStoredToken() {
		return this.settingsStore.getUserToken();
	}

	public final void clearUserToken() {
		this.settingsStore.clearUserToken();
	}

	public final String getUserCredential() {
		return this.settingsStore.getUserCredential();
	}

	public final String getAccountType() {
		return this.settingsStore.getAccountType();
	}

	/**
	 * Result codes: 1 SIM ready, 2 no telephony service, 3 no phone radio, 4 no SIM, 5 SIM locked
	 * by PIN, PUK or network, 6 any other SIM state.
	 */
	public final int getPhoneState() {
		final int state;
		final TelephonyManager tel = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

		if(tel == null) {
			// something failed badly here, abort
			state = 2;
		} else if(tel.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
			// device doesn't have a phone unit, SIM is useless
			state = 3;
		} else {
			// we have a phone unit, check the status of the SIM card
			switch(tel.getSimState()) {
			case android.telephony.TelephonyManager.SIM_STATE_ABSENT:
				state = 4;
				break;
			case android.telephony.TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case android.telephony.TelephonyManager.SIM_STATE_PUK_REQUIRED:
			case android.telephony.TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				state = 5;
				break;
			case android.telephony.TelephonyManager.SIM_STATE_READY:
				// all seems to be fine
				state = 1;
				break;
			default:
				state = 6;
				break;
			}
		}
		return state;
	}

	/**
	 * Result 200 suspends the licence activator and sends event 715 only when feature 260032 is
	 * enabled. Results 201 and 202 lift the suspension and send 716. Every other result sends 717
	 * and leaves the suspension unchanged.
	 */
	@Override
	public final void onResult2(int result) {
		LicenseActivator2 activator = LicenseActivator2.getInstance(context);
		switch(result) {
		case 200:
			activator.setSuspended(true);
			if(this.settingsStore.isFeatureEnabled(260032)) {
				this.settingsStore.dispatchEvent(715);
			}
			break;
		case 201:
		case 202:
			activator.setSuspended(false);
			this.settingsStore.dispatchEvent(716);
			break;
		default:
			this.settingsStore.dispatchEvent(717);
			break;
		}
	}

	/**
	 * Both static helpers go through singletons and need no AntiTheftManager instance; LockManager
	 * is created on first use.
	 */
	public static boolean isLocationEnabled() {
		LocationTracker tracker = LocationTracker.getInstance();
		return tracker.isLocationEnabled();
	}

	public static boolean resetPasswordIfNeeded() {
		LockManager lockMgr = LockManager.getInstance();
		return lockMgr.resetPasswordIfNeeded();
	}

	public final void setLockscreenLongDelay (boolean enabled) {
		this.settingsStore.setLockscreenLongDelay(enabled);
	}

	public final boolean isLockscreenLongDelay () {
		return this.settingsStore.isLockscreenLongDelay();
	}
}
