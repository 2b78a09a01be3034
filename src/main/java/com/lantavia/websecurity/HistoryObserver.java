/*
 * Watches a browser's history provider and, on each change, checks that the license is valid and
 * protection is on, stopping the service if either is not. It then reads the newest history row
 * and queues its url on the service's executor as a UrlScanTask. The useDefaultBookmarks flag
 * selects the provider and browser package. A query error tears down the service's listeners and
 * rebuilds them.
 */
package com.lantavia.websecurity;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.provider.Browser;

import com.bd.android.shared.SharedUtils;

final class HistoryObserver extends ContentObserver {

	final WebSecurityService service;
	private boolean useDefaultBookmarks = true;
	
	public HistoryObserver(WebSecurityService service, boolean useDefaultBookmarks) {
		// No Handler is passed, so onChange is not posted to a Looper thread.
		super(null);
		this.service = service;
		this.useDefaultBookmarks = useDefaultBookmarks;
	}

	@Override
	public final void onChange(boolean selfChange) {
		
		// On failure, checkServiceAvailable has already broadcast a result carrying the license
		// status.
		if (!WebSecurityUtils.checkServiceAvailable(service)){
			service.stopSelf();
			return;
		}
		
		if (!service.settings.isEnabled()){
			service.stopSelf();
			return;
		}
		
		// True reads the stock browser provider and tags scans with service.browserPackage; false
		// reads the Chrome provider with service.chromePackage.
		if(useDefaultBookmarks){
			// Rows are sorted by date ascending, so moveToLast takes the most recent entry.
			// Column 1 is read as the url. The cursor is closed on every path.
			try (Cursor cursor = service.contentResolver.query(
						service.defaultBookmarksUri, Browser.HISTORY_PROJECTION, "date < " + System.currentTimeMillis(),
						null, "date")) {
				if (cursor != null) {
					
					if (cursor.getCount() > 0) {
						if (cursor.moveToLast()) {
							String url = cursor.getString(1);
						
							service.executor.execute(new UrlScanTask(service, url, service.browserPackage));
						}
					}
				}
			} catch (Exception e) {
				// releaseResources unregisters both observers, so they are registered again here,
				// or the worker thread is started below GINGERBREAD_MR1, matching onStartCommand.
				service.releaseResources();
				if (SharedUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					service.registerObservers();
				} else {
					service.startWorkerThread();
				}
			}
		}else{
			// Same query and newest-row pick as above, against the Chrome provider.
			try (Cursor cursor = service.contentResolver.query(
						service.chromeBookmarksUri, Browser.HISTORY_PROJECTION, "date < " + System.currentTimeMillis(),
						null, "date")) {
				if (cursor != null) {
					
					if (cursor.getCount() > 0) {
						if (cursor.moveToLast()) {
							String url = cursor.getString(1);
						
							service.executor.execute(new UrlScanTask(service, url, service.chromePackage));
						}
					}
				}
			} catch (Exception e) {
				service.releaseResources();
				if (SharedUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					service.registerObservers();
				} else {
					service.startWorkerThread();
				}
			}
		}
	}
}
