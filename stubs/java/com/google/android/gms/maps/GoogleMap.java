/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.GoogleMap (not served by any
 * registry): the map as plain state. Nothing is drawn; markers, circles, camera and map type are
 * kept, and the listeners the app sets are called. Tests read getMarkers(), getCircles(),
 * getCameraPosition() and getMapType(), and tap a marker with clickMarker(marker).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	// The whole world in view, as a map starts.
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		return circle;
	}

	/** Removes every marker and circle. */
	public void clear() {
		mMarkers.clear();
		mCircles.clear();
	}

	/** Moves the camera and tells the camera-change listener. */
	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		// The listener runs before moveCamera returns, so a ClusterManager set as listener
		// regroups within this call; Google Maps instead notifies it afterwards, from the main
		// thread.
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
	}

	/** Nothing is drawn, so the camera is at the end of the animation at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** Nothing is drawn, so there are no controls for the padding to move. */
	public void setPadding(int left, int top, int right, int bottom) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/** The markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** The circles now on the map, in the order they were added. */
	public List<Circle> getCircles() {
		return new ArrayList<Circle>(mCircles);
	}

	/**
	 * A tap on the marker: the marker-click listener gets it if the marker is on the map. Returns
	 * what the listener returns (false without a listener or for a marker no longer on the map).
	 */
	public boolean clickMarker(Marker marker) {
		return mMarkers.contains(marker) && mMarkerClickListener != null
				&& mMarkerClickListener.onMarkerClick(marker);
	}
}
