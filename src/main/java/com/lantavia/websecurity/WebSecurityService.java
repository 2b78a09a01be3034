package com.lantavia.websecurity;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Browser;

import com.bd.android.shared.SdkException;
import com.bd.android.shared.SharedUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background service that follows browser history and scans the visited URLs. It uses content
 * observers, or a worker thread below SDK level 10. onBind returns null, so the service is driven
 * only through startService.
 */
public class WebSecurityService extends Service {

	// logcat commands
	public static final String[] clearLogCommand = { "logcat", "-c" };
	public static final String[] logFilterCommand = { "logcat",
			"ActivityManager:I PackageManager:W webkit:V browser:V SearchDialog:I *:S" };

	String chromePackage = "com.android.chrome";
	String browserPackage = "com.android.browser";

	// WhiteListDatabase - holds the already checked urls
	WhitelistDatabase database = null;

	// content resolvers
	ContentResolver contentResolver = null;

	// observers
	private HistoryObserver defaultObserver = null;
	private HistoryObserver chromeObserver = null;

	// logcat process - used to read the log for the given filter
	protected Process logcatProcess = null;

	// our web security working thread
	private Thread workerThread = null;

	/**
	 * Statuses handed out for URLs found in the whitelist. It holds the single value 1, which
	 * parseStatusCodes also returns for a clean response.
	 */
	ArrayList cleanStatuses = null;
	ProtectionSettings settings = null;

	// urls for history observer
	Uri chromeBookmarksUri = Uri.parse("content://"
			+ chromePackage + ".browser/bookmarks");
	Uri defaultBookmarksUri = Browser.BOOKMARKS_URI;
	
	Executor executor = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Implemented the normal onCreate method of every Service
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before onDestroy, which calls WebSecurityManager.getInstance() and would throw
		// without it.
		WebSecurityManager.initialize(this);

		/* Used for clean database entries */
		cleanStatuses = new ArrayList();
		cleanStatuses.add(1);
		this.settings = ProtectionSettings.getInstance(this);
		
		// A single thread, so history changes are scanned one at a time in the order they arrive.
		executor = Executors.newSingleThreadExecutor();
		
		browserPackage = WebSecurityUtils.getBrowserPackage(this);
	}

	@SuppressWarnings("deprecation")
	final void startWorkerThread() {
		// Only one worker is kept. releaseResources nulls the field so that a later call can start
		// a new one.
		if (workerThread == null) {
			workerThread = new Thread(new WorkerRunnable(this));
			workerThread.setName("WebSecurity");
			workerThread.start();
		}
	}

	/**
	 * Each call creates a new AsyncTask, since an AsyncTask instance can be executed only once.
	 */
	final synchronized void checkUrl(String url, String currentBrowserPackage) {
		new UrlCheckTask(this).execute(url,
				currentBrowserPackage);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = START_NOT_STICKY;
		if (intent == null) {
			stopSelf();
		} else {
			String action = intent.getAction();
			if (action == null) {
				stopSelf();
			} else if (action.equals("START_WEB_SECURITY")) {
				// WebSecurityManager created the instance during onCreate. Before
				// WhitelistDatabase.create has run, getInstance returns null.
				database = WhitelistDatabase.getInstance();
				database.purgeOldEntries();
				if (SharedUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					registerObservers();
				} else {
					startWorkerThread();
				}
			}
			// we need a restart command
			result = START_REDELIVER_INTENT;
		}
		return result;
	}

	/**
	 * Registers the ContentObservers for the stock browser and Chrome
	 * history content providers
	 */
	final void registerObservers() {
		contentResolver = getContentResolver();
		// The null checks keep a repeated START command from registering a second observer on the
		// same URI.
		if (defaultObserver == null) {
			if (WebSecurityUtils.hasStockBrowser(this)) {
				//don't register the content observer if no browser
				SharedUtils.logError("WebSecurityService", "LOG_GEO: MA INREGISTREZ CU OBSERVER DEFAULT");
				defaultObserver = new HistoryObserver(this, true);
				contentResolver
						.registerContentObserver(defaultBookmarksUri, true,
								defaultObserver);				
			}
		}
		
		// The Chrome observer is registered whether or not Chrome is installed.
		if(chromeObserver == null){
			chromeObserver = new HistoryObserver(this, false);
			SharedUtils.logError("WebSecurityService", "LOG_GEO: MA INREGISTREZ CU OBSERVER CHROME");
			
			contentResolver.registerContentObserver(
					chromeBookmarksUri, true, chromeObserver);	
		}
	}

	/**
	 * Deletes the ContentObserver(s) and log thread/process
	 */
	final void releaseResources() {
		// free the worker thread
		if (workerThread != null) {
			// Each field is nulled after release, so a second call does nothing and
			// registerObservers or startWorkerThread can recreate it.
			workerThread.interrupt();
			workerThread = null;
		}

		// free the log listener
		if (logcatProcess != null) {
			logcatProcess.destroy();
			logcatProcess = null;
		}

		// unregister the content observer
		if (contentResolver != null) {
			SharedUtils.logError("WebSecurityService", "LOG_GEO: UNREGISTER OBSERVER");
			if (defaultObserver != null) {
				contentResolver.unregisterContentObserver(defaultObserver);
				defaultObserver = null;
			}
			
			if(chromeObserver != null){
				contentResolver.unregisterContentObserver(chromeObserver);
				chromeObserver = null;
			}
			
			contentResolver = null;
		}
	}

	@Override
	public void onDestroy() {
		// While protection is enabled, destruction is answered by releasing resources and
		// requesting a fresh START, so the service comes back. super.onDestroy is reached only
		// when protection is off.
		try {
			// check the value of protection enabled from the Manager
			if (WebSecurityManager.getInstance().isProtectionEnabled()) {
				// if the protection is enabled we should restart
				// the service

				// if we have a thread running, release it's
				// context
				releaseResources();

				// send an intent to restart our service
				Intent startServiceIntent = new Intent(WebSecurityService.this,
						WebSecurityService.class);
				startServiceIntent
						.setAction("START_WEB_SECURITY");
				startService(startServiceIntent);

			} else {
				// let the super class destroy the service
				super.onDestroy();
				// if we have a thread running, release it's
				// context
				releaseResources();
			}
		} catch (SdkException e) {
			// this should never happen
		}
	}
}
