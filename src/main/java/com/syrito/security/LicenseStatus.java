/*
 * The two results that LicenseManager.getLicenseStatus can return.
 */
package com.syrito.security;

public enum LicenseStatus
{
	BD_LICENSE_EXPIRED,
	BD_LICENSE_ACTIVE
}
