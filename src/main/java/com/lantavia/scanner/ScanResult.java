/*
 * Plain mutable holder whose two public fields are set by the constructor.
 */
package com.lantavia.scanner;

/**
 * The scan verdict for one package; a threat type of 0 means clean.
 */
public final class ScanResult
{
	public String packageName;
	public int threatType;

	public ScanResult(String packageName, int threatType)
	{
		this.packageName = packageName;
		this.threatType = threatType;
	}
}
