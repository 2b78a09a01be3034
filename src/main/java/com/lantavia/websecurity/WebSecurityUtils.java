package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.ReportLogger;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

final class WebSecurityUtils {
	
	/**
	 * @param serverResponse
	 * @return an array with all the status codes parsed from the server response
	 */
	final static ArrayList parseStatusCodes(String serverResponse) {
		// The result is never null. It is empty when the response has no status_code, has a code
		// other than 0 or 1, or cannot be parsed.
		ArrayList statuses = new ArrayList();
		try {
			JSONObject root = (JSONObject) new JSONTokener(serverResponse).nextValue();
			if (root.has("status_code")){
				switch(root.getInt("status_code")) {
				//status_message is expected only if status_code is 1
				case 1:{
					
					// One message can give several statuses, e.g. "malware phishing" gives [4, 5].
					// The order follows these checks, not the message.
					String status_message = root.optString("status_message", null);
					if (status_message != null){
						if(status_message.contains("fraud"))
							statuses.add(6);
						if(status_message.contains("malware"))
							statuses.add(4);
						if(status_message.contains("phishing"))
							statuses.add(5);
						if(status_message.contains("untrusted"))
							statuses.add(3);
						if(status_message.contains("spam"))
							statuses.add(7);
					}
					break;
				}
				// 0 maps to 1, the value callers test with contains(1) to treat a URL as clean.
				case 0:
					statuses.add(1);
					break;
				}
			}
		} catch (Exception e) {
			//this should not happen
			ReportLogger.logError("WebSecuritySDK - Utils - GetStatusUrl: " + e.toString());
		}
		return statuses;
	}

	/**
	 * used by the manager and service to check if we have a valid service
	 * @param context the associated context
	 * @return true if the service is enabled, false otherwise
	 */
	static boolean checkServiceAvailable(Context context) {
		LicenseActivator2 licenseManager = LicenseActivator2.getInstance(context);
		
		int status;
		if (licenseManager == null) {
			// -1000 marks a missing license manager. It is not 200, so it is reported as
			// unavailable.
			status = -1000;
		} else {
			status = licenseManager.getStatus(103);
		}
		
		// Any status other than 200 is broadcast with no url or statuses before returning false.
		if (200 != status) {
			ScanResult result = new ScanResult();
			result.statusCode = status;
			result.statuses = null;
			result.url = null;
			
			broadcastResult(context, result);
			
			return false;
		}
		
		return true;
	}

	/**
	 * broadcast the given result to all listeners
	 * @param result
	 */
	static synchronized void broadcastResult(Context context, ScanResult result) {
		Intent intent = new Intent("com.lantavia.websecurity.URL_SCAN_RESULT");
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("URL_RESULT", result);
		context.sendBroadcast(intent);
	}

	/**
	 * tells if the given url is a http based url
	 * @param url
	 * @return true if http url, false otherwise
	 */
	static boolean isHttpUrl(String url) {
		// Percent-encoded prefixes are also accepted, e.g. "http%3A%2F%2Fa.com". A null url
		// throws.
		return url.startsWith("http://") || url.startsWith("https://")
				|| url.startsWith("http%3A%2F%2F")
				|| url.startsWith("https%3A%2F%2F");
	}

	/**
	 * Normalizes the given string by decoding url encoded characters and
	 * replacing any spaces with the character '+'
	 * 
	 * @param url
	 *            url to normalize
	 * @return decoded encoded url
	 */
	static String normalizeUrl(String url) {
		String decodedUrl = null;
		try {
			// The encode/decode round trip leaves the characters as they were, so existing escapes
			// stay escaped. For example, "a b'c" becomes "a+b%27c". Returns null on failure, and
			// callers must check for it.
			String encodedUrl = Uri.encode(url);
			decodedUrl = URLDecoder.decode(encodedUrl);
			decodedUrl = decodedUrl.replace(" ", "+");
			decodedUrl = decodedUrl.replace("'", "%27");
		} catch (Exception e) {
			ReportLogger.logError("WebSecuritySDK - Utils - decodeString: " + url + ". Error: " + e.toString());
		}
		return decodedUrl;
	}

	/**
	 * extracts the domain from the given url
	 * 
	 * @param url
	 * @return the domain of the url or empty string if errors
	 */
	static String extractDomain(String url) {
		String domain = "";
		try {
			int i = 0;
			if ((i = url.indexOf("//www.")) != -1 && i == url.indexOf("//")) {
				domain = url.substring(i + 6);
				if ((i = domain.indexOf("/")) != -1) {
					domain = domain.substring(0, i);
				}
			} else if ((i = url.indexOf("//")) != -1) {
				domain = url.substring(i+2);
				if ((i = domain.indexOf("/")) != -1) {
					domain = domain.substring(0, i);
				}
			}
		} catch (Exception e) {
			// this should not happen
			ReportLogger.logError("WebSecuritySDK - Utils - getDomainFromUrl: " + e.toString());
			domain = "";
		}
		return domain;
	}

	static boolean hasStockBrowser(Context ctx)
	{
		// Either package counts. A missing package throws, the exception is swallowed, and that
		// flag stays false.
		boolean has = false;
		if(ctx == null)
			return  has;
		
		boolean google_browser = false;
		boolean stock_browser = false;
		try{
			google_browser = ctx.getPackageManager().getPackageInfo("com.google.android.browser", 0) != null;
		}catch(Exception ex)
		{
		}
		
		try{
			stock_browser = ctx.getPackageManager().getPackageInfo("com.android.browser", 0) != null;
		}catch(Exception ex)
		{
		}
		
		if(google_browser || stock_browser)
			has = true;
		
		return has;
	}
	
	static String getBrowserPackage(Context ctx){
		// Prefers com.google.android.browser when it is installed. Otherwise it returns
		// com.android.browser even if that is absent.
		String packageName = "com.android.browser";
		if(ctx == null)
			return packageName;
		
		try{
			if(ctx.getPackageManager().getPackageInfo("com.google.android.browser", 0) != null)
				packageName = "com.google.android.browser";
		}catch(Exception ex)
		{
		}
		
		return packageName;
		
	}
}
