/*
 * Stand-in for the map-utilities class com.google.maps.android.clustering.ClusterManager (the
 * served version needs map classes no registry serves): groups its items on a grid of screen
 * cells at the camera's whole zoom level, synchronously, and has the renderer put the groups on
 * the map. As the map's camera listener it groups again when the zoom level changes; as its
 * marker-click listener it hands a tap to the cluster or the item listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	/** Side of a grid cell in screen pixels; the world is 256 pixels wide at zoom 0. */
	private static final double CELL_PIXELS = 100;

	private final GoogleMap mMap;
	private final List<T> mItems = new ArrayList<T>();
	private DefaultClusterRenderer<T> mRenderer;
	private OnClusterClickListener<T> mClusterClickListener;
	private OnClusterItemClickListener<T> mClusterItemClickListener;
	/** Zoom level of the last grouping, -1 before the first. */
	private int mZoom = -1;

	public ClusterManager(Context context, GoogleMap map) {
		mMap = map;
		mRenderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		mRenderer = renderer;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		mClusterClickListener = listener;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		mClusterItemClickListener = listener;
	}

	public void addItem(T item) {
		mItems.add(item);
	}

	/** Groups the items whose places fall in the same grid cell and renders the groups. */
	public void cluster() {
		// The library's default algorithm grows a cluster around each item within a set distance,
		// so two near items on either side of a cell edge are split here but joined there. For
		// example, zoom 12.7 counts as 12, worldPixels = 256 × 4096 = 1,048,576, and a 100-pixel
		// cell spans about 0.034 degrees of longitude.
		mZoom = (int) mMap.getCameraPosition().zoom;
		double worldPixels = 256 * Math.pow(2, mZoom);
		Map<String, Group<T>> cells = new LinkedHashMap<String, Group<T>>();
		for (T item : mItems) {
			LatLng p = item.getPosition();
			// Mercator projection to pixels at this zoom.
			double x = (p.longitude + 180) / 360 * worldPixels;
			double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
			double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPixels;
			String cell = (long) Math.floor(x / CELL_PIXELS) + ":" + (long) Math.floor(y / CELL_PIXELS);
			Group<T> group = cells.get(cell);
			if (group == null) {
				group = new Group<T>();
				cells.put(cell, group);
			}
			group.mItems.add(item);
		}
		mRenderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(cells.values()));
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Only whole zoom levels are compared, so a move from 12.2 to 12.9 does not regroup; the
		// library compares the float zoom.
		if ((int) position.zoom != mZoom) {
			cluster();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Cluster<T> cluster = mRenderer.getCluster(marker);
		if (cluster != null) {
			return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
		}
		T item = mRenderer.getClusterItem(marker);
		if (item != null) {
			return mClusterItemClickListener != null && mClusterItemClickListener.onClusterItemClick(item);
		}
		return false;
	}

	/** Items of one grid cell; placed at the mean of their positions. */
	private static class Group<T extends ClusterItem> implements Cluster<T> {
		final List<T> mItems = new ArrayList<T>();

		@Override
		public LatLng getPosition() {
			double lat = 0;
			double lng = 0;
			for (T item : mItems) {
				lat += item.getPosition().latitude;
				lng += item.getPosition().longitude;
			}
			return new LatLng(lat / mItems.size(), lng / mItems.size());
		}

		@Override
		public Collection<T> getItems() {
			return mItems;
		}

		@Override
		public int getSize() {
			return mItems.size();
		}
	}
}
