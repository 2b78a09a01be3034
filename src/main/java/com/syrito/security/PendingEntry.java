/*
 * One package's pending results; timestamp is set at creation, never updated, and starts the
 * 30-second wait.
 */
package com.syrito.security;

import com.lantavia.clueful.sdk.CluefulResult;
import com.lantavia.scanner.ScanResult;

final class PendingEntry
{
	public String packageName;
	public ScanResult scanResult;
	public CluefulResult cluefulResult;
	protected boolean notified;
	protected long timestamp;
	
	public PendingEntry()
	{
		this.timestamp = System.currentTimeMillis();
	}
}
