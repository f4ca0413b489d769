/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.Circle (not served by any
 * registry): a circle on the map, made by GoogleMap.addCircle.
 */
package com.google.android.gms.maps.model;

public final class Circle {
	private final CircleOptions mOptions;

	public Circle(CircleOptions options) {
		mOptions = options;
	}

	public LatLng getCenter() {
		return mOptions.getCenter();
	}

	public double getRadius() {
		return mOptions.getRadius();
	}

	public int getStrokeColor() {
		return mOptions.getStrokeColor();
	}

	public int getFillColor() {
		return mOptions.getFillColor();
	}
}
