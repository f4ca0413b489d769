/*
 * Stand-in for the Play services (API 6 and before) class
 * com.google.android.gms.location.LocationClient (not served by any registry): connect() is done
 * at once and calls onConnected; location updates are handed on to the platform LocationManager's
 * GPS provider on the main looper, every fix as it comes (no rate limit, so each simulated fix
 * reaches the listener).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Map<LocationListener, android.location.LocationListener> mRelays =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	/** The platform location service does not fail to connect, so failedListener is not called. */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		mCallbacks.onConnected(null);
	}

	/** Stops every update and leaves the connected state. */
	public void disconnect() {
		for (LocationListener listener : new ArrayList<LocationListener>(mRelays.keySet())) {
			removeLocationUpdates(listener);
		}
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * The request is ignored and the connected state is not checked; Play services' LocationClient
	 * throws IllegalStateException when updates are asked for before onConnected.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener relay = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mRelays.put(listener, relay);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, relay, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener relay = mRelays.remove(listener);
		if (relay != null) {
			mLocationManager.removeUpdates(relay);
		}
	}
}
