/*
 * Runs on its own thread. It waits for the log clear to finish, then reads the filtered log line
 * by line and passes each url it finds to the service's checkUrl, together with the service's
 * browser package.
 */
package com.lantavia.websecurity;

import com.bd.android.shared.ReportLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Below SDK level 10 there is no history observer: clears logcat, then reads it through the
 * service's filter and hands each http(s) url seen to the service.
 */
final class WorkerRunnable implements Runnable {

	final WebSecurityService service;

	WorkerRunnable(WebSecurityService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		try {
			Runtime.getRuntime().exec(WebSecurityService.clearLogCommand).waitFor();
			Process process = Runtime.getRuntime().exec(WebSecurityService.logFilterCommand);
			service.logcatProcess = process;
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// readLine blocks, so an interrupt is noticed only when the next line arrives or the
			// stream ends.
			while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
				int start = line.indexOf("http://");
				if (start == -1) {
					start = line.indexOf("https://");
				}
				if (start != -1) {
					int end = line.indexOf(' ', start);
					service.checkUrl(end == -1 ? line.substring(start) : line.substring(start, end),
							service.browserPackage);
				}
			}
		} catch (Exception e) {
			ReportLogger.logError("WebSecuritySDK - WorkerRunnable - run: " + e.toString());
		}
	}
}
