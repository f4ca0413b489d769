/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.CameraUpdate (not served by any
 * registry): a camera move, made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {
	}

	/** The camera position after this move, starting from current. */
	abstract CameraPosition apply(CameraPosition current);
}
