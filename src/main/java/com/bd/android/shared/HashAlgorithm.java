package com.bd.android.shared;

/**
 * Available hash algorithms to be used for hashing a String
 */
public enum HashAlgorithm {

	/**
	 * Used for hashing the device identifier in SharedUtils.getDeviceId2.
	 */
	MD5,

	SHA1
}
