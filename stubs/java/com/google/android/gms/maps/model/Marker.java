/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.Marker (not served by any
 * registry): a marker on the map, made by GoogleMap.addMarker. remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final List<Marker> mOwner;

	/** Called by GoogleMap.addMarker; owner is the map's marker list. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		mPosition = options.getPosition();
		mIcon = options.getIcon();
		mOwner = owner;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
