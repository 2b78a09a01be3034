/*
 * A single-method action that ClickGuard.authorize runs once access is granted.
 */
package com.syrito.security.antitheft;

/**
 * What ClickGuard runs once the anti-theft PIN is confirmed.
 */
public interface AntiTheftCallback
{
	void execute();
}
