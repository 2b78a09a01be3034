/*
 * Runs on the service's single-thread executor for each history change. It normalizes the url,
 * drops non-http ones, and then either answers from the whitelist with a clean result or posts the
 * url to the scan server. Server replies are handled as in UrlCheckTask: clean, non-grey domains
 * are whitelisted and flagged urls are deleted from history. Every url that passes the checks
 * leads to exactly one broadcast.
 */
package com.lantavia.websecurity;

import android.content.ContentResolver;
import android.provider.Browser;

import com.bd.android.shared.HttpClientBuilder;
import com.bd.android.shared.HttpResponse;
import com.bd.android.shared.LicenseClient;
import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.ServerUrls;
import com.bd.android.shared.SharedUtils;

import org.json.JSONObject;

final class UrlScanTask implements Runnable {

	final WebSecurityService service;
	private String url = null;

	private String browserPackage = null;

	public UrlScanTask(WebSecurityService service, String url, String browserPackage) {
		this.service = service;
		this.url = url;
		this.browserPackage = browserPackage;
	}

	@Override
	public final void run() {
		// A null url returns without broadcasting anything.
		if (url != null) {
			String decodedUrl = WebSecurityUtils.normalizeUrl(url);
			// normalizeUrl returns null when decoding throws. isHttpUrl accepts plain and
			// percent-encoded http and https prefixes.
			if ((decodedUrl == null) || !WebSecurityUtils.isHttpUrl(decodedUrl)) {
				return;
			}

			String domain = WebSecurityUtils.extractDomain(decodedUrl);
			
			SharedUtils.logError("WebSecurityService", "LOG_GEO: DOMENIU DIN URL : " + decodedUrl + " ESTE : " + domain );
			
			// A url or domain match younger than 30 minutes counts as whitelisted. An older match
			// is deleted and counts as not whitelisted.
			if (!service.database.isWhitelisted(decodedUrl, domain)) {
				SharedUtils.logError("WebSecurityService", "LOG_GEO: DE TRIMIS URL LA SCANARE: " + decodedUrl);
				ScanResult result = new ScanResult();
				// On an exception, the result is still broadcast below with whatever fields were
				// set before the failure.
				try {
					LicenseClient client = new HttpClientBuilder().build();
					JSONObject request = new JSONObject();
					request.putOpt("url", decodedUrl);
					HttpResponse response = client.post(ServerUrls.URL_SCAN, request.toString());
					result.url = decodedUrl;
					result.browserPackage = this.browserPackage;

					if (200 != response.statusCode) {
						result.statusCode = response.statusCode;
					} else {
						result.statusCode = response.statusCode;
						result.statuses = WebSecurityUtils.parseStatusCodes(response.body);

						if (result.statuses.contains(1)) {
							// add clean domain to white list
							if (response.body.contains("\"domain_grey\":false")) {
								domain = WebSecurityUtils.extractDomain(decodedUrl);
								service.database.addToWhitelist(" ", domain, System.currentTimeMillis());
							}
						} else {
							// remove the unsafe URL from browser history
							ContentResolver contentResolver = service.getContentResolver();

							// The two checks are exclusive, so history loses the url both with and
							// without its trailing slash.
							if (decodedUrl.charAt(decodedUrl.length() - 1) == '/') {
								Browser.deleteFromHistory(contentResolver, decodedUrl);
								Browser.deleteFromHistory(contentResolver, decodedUrl.substring(0, decodedUrl.length() - 1));
							}

							if (decodedUrl.charAt(decodedUrl.length() - 1) != '/') {
								Browser.deleteFromHistory(contentResolver, decodedUrl);
								Browser.deleteFromHistory(contentResolver, decodedUrl + "/");
							}
						}
					}
				} catch (Exception e) {
					ReportLogger.logError("WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: " + e.toString());
				}
				WebSecurityUtils.broadcastResult(service, result);
			} else{
				SharedUtils.logError("WebSecurityService", "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: " + decodedUrl);
				// cleanStatuses holds only code 1, which is filled in by onCreate, so a cached
				// answer has the same shape as a clean server reply.
				ScanResult result = new ScanResult();
				result.statusCode = 200;
				result.url = decodedUrl;
				result.statuses = service.cleanStatuses;
				result.browserPackage = this.browserPackage;
				WebSecurityUtils.broadcastResult(service, result);
			}
		}
	}
}
