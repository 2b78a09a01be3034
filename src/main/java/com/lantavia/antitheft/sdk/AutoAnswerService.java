/*
 * Runs as a started service that registers one call-state listener on its first valid start and
 * removes it in onDestroy. Two stored flags carry the call through: AUTO_ANSWER_ENABLED marks a
 * call still awaited, and AUTO_ANSWER_ACTIVE marks one in progress. A start with any other action
 * stops the service at once.
 */
package com.lantavia.antitheft.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

/**
 * Started by the CALLME command: once the call is up it turns the speaker on, and when the call
 * ends it goes home and locks the device again.
 */
public class AutoAnswerService extends Service {
	SettingsManager settings = null;
	private Handler handler = null;
	private TelephonyManager telephony = null;

	final PhoneStateListener callListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The enabled flag is cleared as the active flag is set, so a later off-hook event is
			// ignored. PreferencesCommitter is posted to run one second later on the main thread.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && settings.isAutoAnswerEnabled()) {
				settings.setAutoAnswerEnabled(false);
				settings.setAutoAnswerActive(true);
				handler.postDelayed(new PreferencesCommitter(settings), DateUtils.SECOND_IN_MILLIS);
			} else if (state == TelephonyManager.CALL_STATE_IDLE && settings.isAutoAnswerActive()) {
				// The stopper is posted before stopSelf, so it still runs on the main thread after
				// onDestroy removes the listener.
				handler.post(new AutoAnswerStopper(AutoAnswerService.this));
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || !"com.lantavia.antitheft.sdk.intent.action.SET_SPEAKER_ON".equals(intent.getAction())) {
			stopSelf();
			return START_NOT_STICKY;
		}
		settings = SettingsManager.getInstance(this);
		handler = new Handler(getMainLooper());
		// Registers the listener only once, even when the service is started again.
		if (telephony == null) {
			telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (telephony != null) {
			telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}
}
