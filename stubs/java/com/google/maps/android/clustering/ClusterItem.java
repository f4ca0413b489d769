/*
 * Stand-in for the map-utilities interface com.google.maps.android.clustering.ClusterItem (the
 * served version needs map classes no registry serves): an item placed on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
