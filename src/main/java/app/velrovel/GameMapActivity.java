/*
 * Shows games as clustered markers on a Google map. onCreate starts MyNetworkService with the
 * stored tracking setting and requests the game list through ApiCallGameList. When a non-null
 * result arrives, the activity keeps the products, prepares the map and runs DownloadImg to
 * request each game's image through Picasso. Only when that task finishes does setCluster install
 * the ClusterManager, add one item per game and draw them with GameRenderer. Tapping a cluster
 * zooms in on it, tapping a single game opens GameViewActivity, and onDestroy stops the service.
 */
package app.velrovel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.velrovel.APIResponse.APIResponseGameList;
import app.velrovel.APIResponse.ApiResponseGame;
import app.velrovel.ApiCall.ApiCallGameList;
import app.velrovel.map.GameCluster;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GameMapActivity extends ActionBarActivity implements ClusterManager.OnClusterItemClickListener<GameCluster>, ClusterManager.OnClusterClickListener<GameCluster> {
	GoogleMap mMap;
	SharedPreferences prefs;
	ArrayList<ApiResponseGame> products;
	int id;
	SupportMapFragment mSupport; 
	private Button map_sat;
	private ClusterManager<GameCluster> mClusterManager;
	private Intent mMyNetworkServiceIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_near_games);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		map_sat = (Button) findViewById(R.id.map_sat);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		mMyNetworkServiceIntent = new Intent(this, MyNetworkService.class);
		// Passes the tracking preference to the service, or off when it has never been set.
		mMyNetworkServiceIntent.putExtra("settings_tracking", prefs.getString("settings_tracking", "off"));
		this.startService(mMyNetworkServiceIntent);

		ApiCallGameList.ResultListener rs = new ApiCallGameList.ResultListener() {
			@Override
			public void onPostExecute(final APIResponseGameList result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null result leaves the map empty: products stays null and no
						// clustering happens.
						if (result != null) {
							products = result.products;
							setUpMapIfNeeded();
							new DownloadImg().execute();
						}
					}
				});
			}
		};

		new ApiCallGameList(rs, this).execute();
		
		map_sat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any map type other than normal counts as hybrid here and switches back to
				// normal. The button is semi-opaque (alpha 220) dark green while hybrid and white
				// while normal.
				if (getMap().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					map_sat.setBackgroundColor(Color.argb(220, 0, 100, 0));
				}
				else {
					map_sat.setBackgroundColor(Color.argb(220, 255, 255, 255));
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
        	mSupport = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.near_map));
        	// Runs once; later calls see mMap set and return at once, which lets getMap() be
        	// called freely.
        	mMap = mSupport.getMap();
        	// Reserves 125 pixels at the top, so the map's controls and camera centre sit below
        	// that band.
        	mMap.setPadding(0, 125, 0, 0);
			mMap.setMyLocationEnabled(true);

			// Getting LocationManager object from System Service LOCATION_SERVICE
			LocationManager lm = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
											
			// Getting last known location, if not, getting last location by network
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// With no last known fix from either provider, the camera stays where the map opened.
			if (location != null) {
				// Getting longitude of the current location
				double longitude = location.getLongitude();
				// Getting latitude of the current location
				double latitude = location.getLatitude();
				// Creating a LatLng object for the current location
				LatLng ll = new LatLng(latitude, longitude);
				CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.target(ll) // Sets the center of the map to the current location
		    	.zoom(8)    // Sets the zoom
		    	.build();       // Creates a CameraPosition from the builder
		
				mMap.animateCamera( CameraUpdateFactory.newCameraPosition(cameraPosition) );
				
			}
			
		    // Cleared here; setCluster later hands camera changes to the ClusterManager so it can
		    // recluster as the zoom changes.
		    mMap.setOnCameraChangeListener(null);
        }
    }

	public GoogleMap getMap() {
		setUpMapIfNeeded();
        return mMap;
	}
		
	@Override
	public boolean onClusterClick(Cluster<GameCluster> cluster) {
		// Centres on the cluster and zooms two levels closer, for example from zoom 8 to 10, which
		// can split it into smaller clusters or single markers.
		getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(cluster.getPosition().latitude, cluster.getPosition().longitude), 
		        getMap().getCameraPosition().zoom + 2));
		return false;
	}

	@Override
	public boolean onClusterItemClick(GameCluster item) {
		id = item.id;
		Intent i = new Intent(this , GameViewActivity.class);
		i.putExtra("game_id", id);
		startActivity(i);
		return false;
	}
	
	/**
	 * Needs products to be set and the map to exist. DownloadImg's onPostExecute calls it, and
	 * that task only starts after both are in place. The renderer and listeners go in before
	 * addItems and cluster(), so the first drawing already uses GameRenderer.
	 */
	protected void setCluster() {
		mClusterManager = new ClusterManager<GameCluster>(this, getMap());
		mClusterManager.setRenderer(new GameRenderer());
		getMap().setOnCameraChangeListener(mClusterManager);
		getMap().setOnMarkerClickListener(mClusterManager);
		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);
		addItems();
		mClusterManager.cluster();
	}
	
	private void addItems() {
		int i=0;
		ApiResponseGame p;
		for (i=0; i<products.size(); i++) {
			p=products.get(i);
			double lat = p.latitude;
			double lon = p.longitude;
			// The web title is passed as both the second and the last argument. The id is what
			// onClusterItemClick later uses to open the game.
			mClusterManager.addItem(new GameCluster(new LatLng(lat, lon), p.webtitle, p.id, p.webdescription, p.webtitle));
		}
	}
	
	/**
	 * Builds a marker view, not yet drawn, with the title over the game's image. Picasso fills the
	 * ImageView asynchronously, so a snapshot taken at once shows the image only if Picasso can
	 * supply it immediately; otherwise it shows the placeholder.
	 */
	public View createBitmapFromLayout(String txt, int id) {
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.map_marker, null);
		
		TextView tv = (TextView) layout.findViewById(R.id.map_marker_txt);
		tv.setText(txt);	
		ImageView im = (ImageView) layout.findViewById(R.id.map_marker_im);
		Picasso.with(getApplicationContext())
			.load(UtilitiesFunctions.getUrlBase(getApplicationContext()) + "/static/images/games/"+id+"_260_174.jpg")
			.placeholder(R.drawable.placeholder)
			.into(im);
		
		return layout;
	}
	
	private class GameRenderer extends DefaultClusterRenderer<GameCluster> {
		private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
		private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
		public View v = new View(getApplicationContext());
		
		public GameRenderer() {
			super(getApplicationContext(), getMap(), mClusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(GameCluster gameCluster, MarkerOptions markerOptions) {
			int id = gameCluster.id;
			String name = gameCluster.name;
			// An empty title is replaced with a fixed label; a null one is passed on unchanged.
			if (name!=null && name.equals("")) name="title unavailable";
			mIconGenerator.setContentView(createBitmapFromLayout(name, id));
			// makeIcon draws the view as it stands into a bitmap, so images that load into it
			// later do not change this marker.
			Bitmap icon = mIconGenerator.makeIcon();
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<GameCluster> cluster, MarkerOptions markerOptions) {
			mClusterIconGenerator.setContentPadding(60,60,60,60);
			// Cluster markers show only the item count, for example 7 for seven games, padded by
			// 60 pixels on each side.
			Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Two or more games close enough to merge are drawn as one cluster; a lone game gets
			// its own image marker.
			return cluster.getSize() > 1;
		}
	}

	private class DownloadImg extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// fetch() requests each game's image without displaying it; the markers built
			// afterwards load the same URLs.
			for (int i=0; i<products.size(); i++) {
				int id = products.get(i).id;
				Picasso.with(getApplicationContext())
				.load(UtilitiesFunctions.getUrlBase(getApplicationContext()) + "/static/images/games/"+id+"_260_174.jpg")
				.fetch();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the loop has issued every fetch request; the downloads
			// themselves may still be in progress.
			setCluster();
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Ends the service started in onCreate, using the same intent.
	    stopService(mMyNetworkServiceIntent);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
	            Intent myIntent = new Intent(GameMapActivity.this, SettingsActivity.class);
	            myIntent.putExtra("caller", "MapActivity");
	            startActivity(myIntent);
                break;
            case R.id.requirements:
				Intent i = new Intent(this , RequirementsActivity.class);
				startActivity(i);
				break;
            default:
                break;
        }
        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
