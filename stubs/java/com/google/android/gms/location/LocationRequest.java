/*
 * Stand-in for the Play services (API 6 and before) class
 * com.google.android.gms.location.LocationRequest (not served by any registry): the wanted
 * accuracy and update rates, kept as plain state (LocationClient hands every fix on).
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int mPriority = PRIORITY_HIGH_ACCURACY;
	private long mInterval;
	private long mFastestInterval;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Any value is kept here, unlike Play services, which throws IllegalArgumentException for an
	 * unknown priority.
	 */
	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}
}
