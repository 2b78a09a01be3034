package com.bd.android.shared;

/**
 * {@link ReportLogger#logError logError}
 */
enum LogLevel {

	ERROR,
	WARNING,
	/**
	 * Logged as ERROR, but without the full stack trace appended.
	 */
	ERROR_NO_STACKTRACE
}
