/*
 * Clears the log buffer, then starts logcat, stores that process on the watcher and feeds each
 * output line to the watcher. Reading stops at end of stream or on interrupt. Failing to start,
 * read or close calls restartWatcher.
 */
package com.lantavia.antitheft.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Clears the log, then reads logcat output and passes each line to the UninstallWatcher.
 */
final class UninstallReader implements Runnable {
	final UninstallWatcher watcher;

	UninstallReader(UninstallWatcher watcher) {
		this.watcher = watcher;
	}

	public void run() {
		BufferedReader reader = null;
		try {
			watcher.logcatProcess = Runtime.getRuntime().exec(UninstallWatcher.CLEAR_LOG_COMMAND);
			// This replaces the clear process, so the watcher ends up holding only the logcat
			// process.
			watcher.logcatProcess = Runtime.getRuntime().exec(UninstallWatcher.LOGCAT_COMMAND);
		} catch (IOException e) {
			watcher.restartWatcher();
			return;
		}
		
		try {
			String line;
			reader =
					new BufferedReader(
							new InputStreamReader(watcher.logcatProcess.getInputStream()),
							1024);
			while ((line = reader.readLine()) != null) {
				// Thread.interrupted also clears the flag, so one interrupt ends this loop.
				if (!Thread.interrupted()) {
					watcher.handleLogLine(line);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			watcher.restartWatcher();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				watcher.restartWatcher();
			}
		}
	}
}
