/*
 * A main-thread singleton. getLocation posts a request that registers on every enabled provider
 * and arms a timeout. Whichever comes first, a provider fix or the timeout's newest last known
 * fix, goes through deliver, which cancels the timeout, unregisters all providers, clears
 * requesting and notifies every callback.
 */
package com.lantavia.antitheft.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Finds the device's location through LocationManager and hands it to the LocationCallbacks. A
 * request takes the first fix of an enabled provider; when none comes in time, the newest last
 * known fix is answered, or null when there is none.
 */
final class LocationTracker implements LocationListener {
	private static LocationTracker instance = null;
	/**
	 * Two minutes by default. It is not final, so it can be changed before a request arms the
	 * timeout.
	 */
	static long timeoutMs = 2 * 60 * 1000;

	private final Vector<LocationCallback> listeners = new Vector<LocationCallback>();
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only on the main thread, via the handler or the main looper, so it needs no
	 * lock.
	 */
	private boolean requesting = false;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			deliver(getLastKnownLocation());
		}
	};

	private LocationTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	static synchronized LocationTracker getInstance() {
		if (instance == null) {
			// Assumes SettingsManager was already created with a context, because
			// getInstance(null) answers null before that.
			instance = new LocationTracker(SettingsManager.getInstance(null).getContext());
		}
		return instance;
	}

	final void addListener(LocationCallback callback) {
		if (!listeners.contains(callback)) {
			listeners.add(callback);
		}
	}

	final void removeListener(LocationCallback callback) {
		listeners.remove(callback);
	}

	final boolean isLocationEnabled() {
		return locationManager != null && !getEnabledProviders().isEmpty();
	}

	private List<String> getEnabledProviders() {
		return locationManager.getProviders(true);
	}

	/** Starts a request; the listeners get the result on the main thread. */
	final void getLocation() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A request already in flight covers this caller too, and it gets that request's
				// result.
				if (requesting) {
					return;
				}
				if (locationManager == null || !isLocationEnabled()) {
					// With no enabled provider the answer comes at once: the newest last known
					// fix, or null.
					deliver(locationManager == null ? null : getLastKnownLocation());
					return;
				}
				requesting = true;
				for (String provider : getEnabledProviders()) {
					try {
						// A minTime and minDistance of 0 ask for fixes as soon as possible; the
						// first fix from any provider ends the request.
						locationManager.requestLocationUpdates(provider, 0, 0, LocationTracker.this, Looper.getMainLooper());
					} catch (SecurityException e) {
						// provider not permitted, try the others
					}
				}
				handler.postDelayed(timeout, timeoutMs);
			}
		});
	}

	private Location getLastKnownLocation() {
		Location best = null;
		// Checks all providers, disabled ones included, and keeps the fix with the largest time,
		// e.g. a fix at 1000 beats one at 900.
		for (String provider : locationManager.getProviders(false)) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// not permitted
			}
		}
		return best;
	}

	private void deliver(Location location) {
		handler.removeCallbacks(timeout);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		requesting = false;
		// Notifies from a copy, so a callback may remove itself while being called.
		for (LocationCallback callback : new Vector<LocationCallback>(listeners)) {
			callback.onLocationReceived(location);
		}
	}

	static String getMapsUrl(Location location) {
		return String.format(Locale.US, "https://maps.google.com/maps?q=%.6f,%.6f",
				location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive after deliver are dropped, because requesting is then false.
		if (requesting) {
			deliver(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
