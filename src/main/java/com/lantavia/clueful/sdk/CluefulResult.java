/*
 * Plain mutable holder; it carries only the package name.
 */
package com.lantavia.clueful.sdk;

/**
 * The privacy (clueful) verdict for one package.
 */
public final class CluefulResult
{
	public String packageName;

	public CluefulResult(String packageName)
	{
		this.packageName = packageName;
	}
}
