/*
 * Gives SDK code a single name for the lock screen layout id.
 */
package com.lantavia.antitheft.sdk;

import com.syrito.security.R;

/**
 * Layout ids of the SDK.
 */
final class Layouts {
	static final int lockScreen = R.layout.at_lock_screen;
}
