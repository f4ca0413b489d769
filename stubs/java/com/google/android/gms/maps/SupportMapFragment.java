/*
 * Stand-in for the Maps v2 class com.google.android.gms.maps.SupportMapFragment (not served by
 * any registry): a support Fragment whose view is a plain FrameLayout and whose map is a
 * GoogleMap held as state. A layout names it with <fragment class="...SupportMapFragment">.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * This is never null here; Maps returns null from getMap until the fragment's view exists.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
