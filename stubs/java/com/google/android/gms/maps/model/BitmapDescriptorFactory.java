/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.BitmapDescriptorFactory (not
 * served by any registry): makes a marker image from a Bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
