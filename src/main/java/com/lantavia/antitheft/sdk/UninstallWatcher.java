/*
 * Keeps a background thread running an UninstallReader on systems older than Jelly Bean, and turns
 * logcat lines about deleting this package into an UNINSTALL broadcast for UninstallReceiver. On
 * Jelly Bean or newer, the service stops itself on create and on each start. On older systems it
 * asks to be restarted as sticky. When it is destroyed while device admin is active, it starts a
 * new copy of itself instead of finishing.
 */
package com.lantavia.antitheft.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bd.android.shared.SharedUtils;

public class UninstallWatcher extends Service {
	Process logcatProcess = null;
	/**
	 * Logcat filter specs: ActivityManager at info level, PackageManager at warning level, and
	 * every other tag silenced.
	 */
	final static String[] LOGCAT_COMMAND = {
		"logcat",
		"ActivityManager:I PackageManager:W *:S"
	};

	final static String[] CLEAR_LOG_COMMAND = { "logcat", "-c" };
	private volatile Thread watcherThread = null;

	public UninstallWatcher () {
		super();
	}

	/**
	 * stops the watcher and starts a new one
	 */
	final void restartWatcher () {
		stopWatcher();
		startWatcher();
	}

	/**
	 * checks a logcat line for an uninstall attempt of this package
	 */
	final void handleLogLine (String line) {
		// A delete request for this package reports from_market false; the package manager
		// refusing removal because of the active admin reports true. The delete check is tried
		// first.
		if (line.contains("act=android.intent.action.DELETE dat=package:" + getPackageName())) {
			sendUninstallBroadcast(false);
		} else if (line.contains("Not removing package " + getPackageName() + ": has active device admin")) {
			sendUninstallBroadcast(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (LauncherUtils.isJellyBeanOrNewer()) {
			stopSelf();
		} else {
			startWatcher();
		}
	}

	@Override
	public void onDestroy() {
		if (SharedUtils.debugEnabled) {
			Log.d("BDAPP", "uninstall destroy");
		}
		if (LauncherUtils.isJellyBeanOrNewer()) {
			stopWatcher();
			super.onDestroy();
		} else {
		    AntiTheftManager atMgr = null;
		    try {
		        atMgr = AntiTheftManager.getInstance();
		    } catch (Exception ex) {
		        // do nothing
		    }
		    // getInstance throws until the manager is initialized, which leaves atMgr null and
		    // takes the plain shutdown path.
		    if((atMgr != null) && (atMgr.isDeviceAdminActive())) {
		    	// device admin active, try to prevent termination; the new instance starts its own reader
		    	stopWatcher();
		    	startService(new Intent(this, UninstallWatcher.class));
		    } else {
		    	// device admin not active, just die
		    	super.onDestroy();
		        stopWatcher();
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startMode;

		if (LauncherUtils.isJellyBeanOrNewer()) {
			startMode = START_NOT_STICKY;
			stopSelf();
		} else {
			startMode = START_STICKY;
		}
		return startMode;
	}

	final void startWatcher () {
		// Only one reader thread runs at a time; stopWatcher clears the reference so that the next
		// start makes a new one.
		if (watcherThread == null) {
			watcherThread = new Thread(new UninstallReader(this));
			watcherThread.setName("UninstallService");
			watcherThread.start();
		}
	}

	final void stopWatcher () {
		if (watcherThread != null) {
			watcherThread.interrupt();
			watcherThread = null;
		}
		if (logcatProcess != null) {
			logcatProcess.destroy();
			logcatProcess = null;
		}
	}

	final void sendUninstallBroadcast (boolean fromMarket) {
		Intent intent = new Intent("com.lantavia.antitheft.sdk.action.UNINSTALL");
		intent.putExtra("from_market", fromMarket);
		// Limiting the broadcast to this package keeps it from reaching other apps' receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
