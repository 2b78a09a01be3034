/*
 * Scans one url on an AsyncTask and broadcasts the ScanResult from onPostExecute. scanUrl posts
 * the url as JSON to the scan server and turns the reply into status codes. A clean reply whose
 * body has "domain_grey":false adds the domain to the whitelist. Any other 200 reply deletes the
 * url from browser history.
 */
package com.lantavia.websecurity;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.provider.Browser;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.LicenseClient;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.ServerUrls;

import org.json.JSONObject;

final class UrlCheckTask extends AsyncTask {

	final WebSecurityService service;

	UrlCheckTask(WebSecurityService service) {
		super();
		
		this.service = service;
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		String[] strings = (String[]) objects;
		return scanUrl(strings);
	}

	/*
	 * Once the Asynch Task will finish it's task call this
	 * method to inform the listeners
	 */
	@Override
	protected final void onPostExecute(Object object) {
		ScanResult result = (ScanResult) object;

		WebSecurityUtils.broadcastResult(service, result);
	}

	private ScanResult scanUrl(String... urls) {

		// The first argument is the url and the second is the browser package.
		String decodedUrl = urls[0];
		String browser = urls[1];

		// A null url yields status -1000 with no url or browser set, and that result is still
		// broadcast.
		if (decodedUrl == null) {
			ScanResult result = new ScanResult();
			result.statusCode = -1000;
			return result;
		}

		final ScanResult result = new ScanResult();

		// If anything throws, the partly filled result is returned and broadcast as it stands.
		try {
			LicenseClient client = new HttpClientBuilder().build();
			
			JSONObject request = new JSONObject();
			request.putOpt("url", decodedUrl);
			
			HttpResponse response = client.post(
					ServerUrls.URL_SCAN,
					request.toString());

			result.url = decodedUrl;
			result.browserPackage = browser;

			// A non-200 reply keeps only the HTTP code; statuses stays unset.
			if (200 != response.statusCode) {
				result.statusCode = response.statusCode;
			} else {
				result.statusCode = response.statusCode;
				// parseStatusCodes gives [1] for server status_code 0, threat codes such as 4 for
				// "malware" for status_code 1, and an empty list when the body cannot be read.
				result.statuses = WebSecurityUtils.parseStatusCodes(response.body);

				if (result.statuses.contains(1)) {
					// add clean domain to white list
					if (response.body.contains("\"domain_grey\":false")) {
						String domain = WebSecurityUtils.extractDomain(decodedUrl);
						// The entry stores the domain with a one-space URL. isWhitelisted matches
						// on URL or DOMAIN, so later urls on this domain skip the server for 30
						// minutes.
						service.database.addToWhitelist(" ", domain, System.currentTimeMillis());
					}
				} else {
					// remove the unsafe URL from browser history
					ContentResolver contentResolver = service.getContentResolver();
					
					if (decodedUrl.charAt(decodedUrl.length() - 1) == '/') {
						Browser.deleteFromHistory(contentResolver, decodedUrl);
						Browser.deleteFromHistory(
										contentResolver, decodedUrl.substring(0, decodedUrl.length() - 1));
					}

					if (decodedUrl.charAt(decodedUrl.length() - 1) != '/') {
						Browser.deleteFromHistory(contentResolver, decodedUrl);
						Browser.deleteFromHistory(contentResolver, decodedUrl + '/');
					}
				}
			}
		} catch (Exception e) {
			ReportLogger.logError("WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: " + e.toString());
		}
		return result;
	}
}
