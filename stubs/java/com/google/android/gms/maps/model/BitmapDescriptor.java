/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.model.BitmapDescriptor (not served
 * by any registry): the image of a marker. getBitmap() lets tests look at it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
