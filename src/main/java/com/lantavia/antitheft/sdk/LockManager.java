/*
 * Drives the device-policy side of the anti-theft features: locking with a new password, clearing
 * it again, working around a password problem on API 11 to 13, and playing a looping alarm at full
 * alarm volume. One lazily created instance holds the DevicePolicyManager and admin component.
 * Both stay null below API 8, so the policy methods do nothing there. The locked state is kept in
 * SettingsManager: lockWithPassword sets it and unlockDevice clears it only when the password
 * reset succeeds. startScreaming saves the alarm volume before raising it, and stopScreaming puts
 * that volume back.
 */
package com.lantavia.antitheft.sdk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.bd.android.shared.ReportLogger;

import java.io.IOException;

final class LockManager {
	/*
	 * ---------------- Singleton stuff -------------------
	 */

	private static LockManager instance = null;

	/**
	 * The context comes from the settings store, not from a parameter.
	 */
	public LockManager() {
		this.prefs = SettingsManager.getInstance(null);
		this.context = this.prefs.getContext();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			this.adminComponent = this.prefs.getAdminComponent();
		}
	}

	public static LockManager getInstance() {
		if(instance == null) {
			instance = new LockManager();
		}
		return instance;
	}

	DevicePolicyManager devicePolicyManager = null;
	ComponentName adminComponent = null;
	SettingsManager prefs = null;
	private AudioManager audioManager = null;
	private MediaPlayer mediaPlayer = null;

	Context context = null;

	/**
	 * Returns 702 when no policy manager exists or the admin is inactive, 200 when the password
	 * was set, and 703 when setting it failed but the device was locked anyway. It returns 706
	 * when password is null; the device then locks, but the locked flag is not set.
	 */
	public final int lockWithPassword(String password, boolean scream) {
		int result = 702;
		if (this.devicePolicyManager != null) {
			if(this.devicePolicyManager.isAdminActive(this.adminComponent)) {
				if(password != null) {
					boolean resetOk = false;
					try {
						resetOk = this.devicePolicyManager.resetPassword(password, 0);
					} catch(SecurityException se) {
						// do nothing here, device will be locked anyway
					}
					if(resetOk) {
						// The alarm starts only after a successful reset, and before the screen is
						// locked.
						if(scream) {
							this.startScreaming();
						}

						this.devicePolicyManager.setMaximumTimeToLock(this.adminComponent,
								1);	// at least 1 ms time to lock

						this.devicePolicyManager.lockNow();
						this.prefs.setDeviceLocked(true);
						result = 200;
					} else {
						this.devicePolicyManager.lockNow();
						this.prefs.setDeviceLocked(true);
						result = 703;
					}
				} else {
					this.devicePolicyManager.lockNow();
					result = 706;
				}
			}
		}
		return result;
	}

	public final void lockNow() {
		if(this.adminComponent != null) {
			if (this.devicePolicyManager != null) {
				// A timeout of 0 removes this admin's limit before locking, so the 1 ms limit left
				// by lockWithPassword is lifted.
				this.devicePolicyManager.setMaximumTimeToLock(this.adminComponent, 0);
				this.devicePolicyManager.lockNow();
			}
		}
	}

	/**
	 * Acts only on API 11 to 13, while the admin is active and the stored flag is set. It raises
	 * the minimum length to 1 if no admin requires one. If the current password then falls short,
	 * it drops the minimum to 0 and resets the password twice to clear it. It returns true only
	 * when clearing throws SecurityException, which keeps the flag set for the next call;
	 * otherwise the flag is cleared and false is returned.
	 */
	public final boolean resetPasswordIfNeeded() {
		boolean has_password = false;

		final int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.HONEYCOMB && sdk <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (this.devicePolicyManager != null) {
				if (this.devicePolicyManager.isAdminActive(this.adminComponent)) {
					if (this.prefs.getHoneycombBug()) {
						// A null admin asks for the limit across all active admins.
						if (this.devicePolicyManager.getPasswordMinimumLength(null) <= 0) {
							this.devicePolicyManager.setPasswordMinimumLength(this.adminComponent, 1);
						}

						if (!this.devicePolicyManager.isActivePasswordSufficient()) {
							this.devicePolicyManager.setPasswordMinimumLength(this.adminComponent, 0);
							try {
								this.devicePolicyManager.resetPassword("0000", 0);
								this.devicePolicyManager.resetPassword("", 0);
							} catch (SecurityException ex) {
								// the password could not be cleared
								this.prefs.setHoneycombBug(true);
								return true;
							}
						}
						this.prefs.setHoneycombBug(false);
					}
				}
			}
		}
		return has_password;
	}

	public final void unlockDevice() {
		if (this.devicePolicyManager != null) {
			boolean isActive = this.devicePolicyManager.isAdminActive(this.adminComponent);
			boolean deviceLocked = this.prefs.isDeviceLocked();
			// Nothing happens unless the stored locked flag is set, so an unlock without a prior
			// lock leaves the password as it is.
			if (isActive && deviceLocked) {
				this.stopScreaming();
				this.devicePolicyManager.setMaximumTimeToLock(this.adminComponent,
						0);
				this.devicePolicyManager.setPasswordMinimumLength(this.adminComponent,
						0);
				boolean unlocked = false;
				try {
					unlocked = this.devicePolicyManager.resetPassword("", 0);
				} catch (Exception ex) {
					ReportLogger.logError("ATSDK - LockManager - unlockDevice: " + ex.toString());
				}
				// If the reset fails or throws, the flag stays true, so a later call tries again.
				this.prefs.setDeviceLocked(!unlocked);
			}
		}
	}

	/**
	 * start alarm sound
	 */
	final boolean startScreaming() {
		// Returns true when the alarm is playing or was already playing. It returns false when no
		// sound file is set or one of the caught exceptions occurs, and by then volume and speaker
		// may already have been changed.
		boolean result = false;
		try {
			if (this.audioManager == null) {
				this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			}
			if (this.audioManager != null) {
				int alarmMaxVol = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				int alarmCurrVol = this.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				boolean speakerState = this.audioManager.isSpeakerphoneOn();
				// While the alarm plays, the current volume is already the raised one.
				if (this.mediaPlayer == null) {
					this.prefs.setAlarmVolume(alarmCurrVol);
					this.prefs.setSpeakerState(speakerState);
				}
				// Normal ringer mode, speakerphone and maximum alarm volume are applied on every
				// call, even when a player is already running.
				this.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				this.audioManager.setSpeakerphoneOn(true);
				this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMaxVol, 0);
				if(this.mediaPlayer == null) {
					if (this.prefs.alarmSoundFile == null) {
						return false;
					}
					AssetFileDescriptor afd = this.context.getAssets().openFd(this.prefs.alarmSoundFile);				
					this.mediaPlayer = new MediaPlayer();
					try {
						this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						// The descriptor is closed whether or not setDataSource throws.
						afd.close();
					}
					this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					this.mediaPlayer.prepare();
					this.mediaPlayer.setLooping(true);
					this.mediaPlayer.start(); // we're done
				}
				result = true;
			}
		} catch(IllegalStateException ise) {
			// do nothing
		} catch(IOException ioe) {
			// do nothing as well
		} catch(IllegalArgumentException iae) {
			// do nothing as well
		}
		return result;
	}

	/**
	 * stop alarm sound and restore the saved alarm volume
	 */
	final void stopScreaming() {
		try {
			// Does nothing when no player was created. The speakerphone is switched off rather
			// than set back to the saved speaker state.
			if (this.mediaPlayer != null) {
				this.mediaPlayer.stop();
				this.mediaPlayer.release();
				this.mediaPlayer = null;
				if (this.audioManager == null) {
					this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
				}
				if (this.audioManager != null) {
					int oldVolume = this.prefs.getAlarmVolume();
					this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, AudioManager.FLAG_VIBRATE);
					this.audioManager.setSpeakerphoneOn(false);
				}
			}
		} catch(IllegalStateException ise) {
			ReportLogger.logError("ATSDK - LockManager - stopScreaming: " + ise.toString());
		}
	}
}
