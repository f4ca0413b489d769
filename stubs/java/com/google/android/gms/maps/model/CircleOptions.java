/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.CircleOptions (not served by
 * any registry): centre, radius in metres and colours of a circle to add.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	private LatLng mCenter;
	private double mRadius;
	private int mStrokeColor = 0xff000000;
	private int mFillColor;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public int getFillColor() {
		return mFillColor;
	}
}
