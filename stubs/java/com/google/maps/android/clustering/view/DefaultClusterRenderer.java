/*
 * Stand-in for the map-utilities class com.google.maps.android.clustering.view.DefaultClusterRenderer
 * (the served version needs map classes no registry serves): puts the groups of a ClusterManager
 * on the map, replacing its earlier markers. A group for which shouldRenderAsCluster is true gets
 * one cluster marker, otherwise each of its items gets an item marker. getCluster(marker) and
 * getClusterItem(marker) tell what a marker stands for.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
	private final GoogleMap mMap;
	private final IconGenerator mIconGenerator;
	private final Map<Marker, Cluster<T>> mClusterMarkers = new HashMap<Marker, Cluster<T>>();
	private final Map<Marker, T> mItemMarkers = new HashMap<Marker, T>();

	/** The manager hands its groups to onClustersChanged once it is given this renderer. */
	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		mMap = map;
		mIconGenerator = new IconGenerator(context);
	}

	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker marker : mClusterMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : mItemMarkers.keySet()) {
			marker.remove();
		}
		mClusterMarkers.clear();
		mItemMarkers.clear();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				mClusterMarkers.put(mMap.addMarker(options), cluster);
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					mItemMarkers.put(mMap.addMarker(options), item);
				}
			}
		}
	}

	/** The cluster a marker stands for, or null. */
	public Cluster<T> getCluster(Marker marker) {
		return mClusterMarkers.get(marker);
	}

	/** The item a marker stands for, or null. */
	public T getClusterItem(Marker marker) {
		return mItemMarkers.get(marker);
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > 1;
	}

	/** An item keeps the default marker unless a subclass sets an icon. */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	/** A cluster shows the number of its items. */
	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
	}
}
