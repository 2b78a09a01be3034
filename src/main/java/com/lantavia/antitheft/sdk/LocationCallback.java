/*
 * Called on the main thread once for each finished LocationTracker request.
 */
package com.lantavia.antitheft.sdk;

import android.location.Location;

/**
 * Receives the result of a LocationTracker request: the fix, or null when none was found.
 */
interface LocationCallback {
	void onLocationReceived(Location location);
}
