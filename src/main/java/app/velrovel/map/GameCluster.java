/*
 * Map marker item for the clustering library: it holds a fixed position returned by getPosition,
 * plus a name, an id and two web text fields, all set at construction.
 */
package app.velrovel.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class GameCluster implements ClusterItem {
	public final String name;
	private final LatLng mPosition;
	public int id;
	public String webdescription;
	public String webtitle;

	public GameCluster(LatLng latlng, String name, int id, String webd, String webt) {
		this.name = name;
		mPosition = latlng;
		this.id = id;
		this.webdescription = webd;
		this.webtitle = webt;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}
}
