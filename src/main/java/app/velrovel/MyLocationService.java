/*
 * Service that connects a Play services LocationClient when started and, once connected, requests
 * high-accuracy fixes, rebroadcasting each fix as a LOCATION_CHANGED intent with the Location
 * under "loc". The sequence is: onCreate builds the client, onStartCommand connects it,
 * onConnected subscribes, and onDestroy unsubscribes and disconnects. Only receivers holding
 * GamePlayService.EVENTS_PERMISSION get the broadcasts.
 */
package app.velrovel;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

//Le service de localisation émet des évènements en broadcast à chaque changement de position.
//Les activités enregistrées pour recevoir les broadcast seront immédiatement notifiées de cette maj.
public class MyLocationService extends Service implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * Action string that receivers filter on to get location updates.
	 */
	public static final String LOCATION_CHANGED = "app.velrovel.location.changed";
    LocationClient mLocationClient;
    
	public MyLocationService() {
		Log.i(getClass().toString(),"MyLocationService");
	}

	@Override
	public void onCreate() {
		Log.i(getClass().toString(),"onCreate");
		// This service serves as the client's connection callbacks, its failure listener and,
		// later, its location listener.
		mLocationClient = new LocationClient(this, this, this);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()	        
		Log.i(getClass().toString(),"onStartCommand");
		// Every startService call connects again; START_STICKY asks the system to recreate the
		// service after it is killed.
		mLocationClient.connect();
		return START_STICKY;
	}
	
	@Override
    public void onDestroy() {
		Log.i(getClass().toString(),"onDestroy service");
        super.onDestroy();
        // Updates are removed only on a connected client, since the subscription exists only after
        // onConnected.
        if (mLocationClient.isConnected()) {
        	//stop gps sensor
            mLocationClient.removeLocationUpdates(this);
        }
        // also ends a connection still under way
        mLocationClient.disconnect();
        Log.i(getClass().toString(),"fin onDestroy service");
    }
	

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so this service can only be used through startService.
		throw new UnsupportedOperationException("Not planned");
	}

	@Override
	public void onLocationChanged(Location loc) {		
		Log.i(getClass().toString(),"onLocationChanged");	
		Intent i1 = new Intent()
		.setAction(LOCATION_CHANGED)
        .putExtra("loc", loc);
		
	    // Sent with a permission, so only receivers holding GamePlayService.EVENTS_PERMISSION get
	    // the fix.
	    getBaseContext().sendBroadcast(i1, GamePlayService.EVENTS_PERMISSION);     
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		subscribeToLocationUpdates();		
	}
	

	@Override
	public void onDisconnected() {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}	
	
	private void subscribeToLocationUpdates() {
		Log.i(getClass().toString(),"subscribeToLocationUpdates");
		LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a fix about every 3000 ms but accepts them as often as every 1000 ms.
        locationRequest.setInterval(3000); 
        locationRequest.setFastestInterval(1000);        
        mLocationClient.requestLocationUpdates(locationRequest, this);
	}	
}
