/*
 * Serializable holder for the outcome of one url scan, so that it can travel inside a broadcast
 * Intent as an extra.
 */
package com.lantavia.websecurity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of one url scan, broadcast as the URL_RESULT extra of URL_SCAN_RESULT.
 */
public final class ScanResult implements Serializable {

	public int statusCode;
	public ArrayList statuses = null;
	public String url = null;
	public String browserPackage = null;
}
