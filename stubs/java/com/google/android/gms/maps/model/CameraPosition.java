/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.CameraPosition (not served by
 * any registry): where the camera looks (target), how near (zoom), its tilt and its bearing.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		/**
		 * A missing target gives a null target here, whereas Maps rejects a null camera target.
		 */
		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, 0, 0);
		}
	}
}
