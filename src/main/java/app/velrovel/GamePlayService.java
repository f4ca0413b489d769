/*
 * Runs a started service that follows the player's position and reports how it relates to a target
 * point, all through broadcasts sent and received under EVENTS_PERMISSION. onStartCommand reads
 * the intent extras, starts MyLocationService when location is enabled, and posts an ongoing
 * notification that reopens GamePlayActivity. UpdateReceiver takes LOCATION_CHANGED fixes and
 * TARGET_UPDATE coordinates and stores them in mLatestLocation and mTargetLat/mTargetLng.
 * updateNotif reads those fields to broadcast TARGET_NEEDED, TARGET_REACHED or DISTANCE. Fixes are
 * also stored through DatabaseHandler when the tracking setting allows it.
 */
package app.velrovel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.velrovel.library.Tools;
import app.velrovel.sqlite.DatabaseHandler;

public class GamePlayService extends Service {
    public static final String DISTANCE = "app.velrovel.distance";
    private int id;
    /**
     * Set again on every start command from "settings_tracking": "local" sets the first flag and
     * "db" sets the second. Any other value, such as "off", leaves both false, so
     * onLocationChanged stores nothing.
     */
    public static Boolean sendToLocalDbIsOk, sendToServIsOk;
    UpdateReceiver updateReceiver;
    /**
     * Stays null until the first LOCATION_CHANGED arrives. A TARGET_UPDATE received before that
     * makes updateNotif return without broadcasting anything.
     */
    Location mLatestLocation = null;
    public static final String TARGET_NEEDED = "app.velrovel.target.needed";
    public static final String TARGET_UPDATE = "app.velrovel.target.update";
    public static final String TARGET_REACHED = "app.velrovel.target.reached";
    /** Held by this app alone (signature level): the game's broadcasts are sent and taken with it. */
    public static final String EVENTS_PERMISSION = "app.velrovel.permission.GAME_EVENTS";
    
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager NotifyManager;
    public static int mNotificationId = 1;
    
    /**
     * Zero means no target. updateNotif treats either coordinate being 0 as unset and answers with
     * TARGET_NEEDED.
     */
    double mTargetLat = 0, mTargetLng = 0;
    /**
     * Compared against the distance in meters. For example, a fix 15.3 m from the target is below
     * 20 and sends TARGET_REACHED.
     */
    int VALEUR_RAYON_DECLENCH = 20; //Number of meters for the alarm to go off.

    private Intent mMyLocationServiceIntent;
    private boolean mUseLocation;
    private Intent mActivityIntent;

    public GamePlayService(){}

    @Override
    public void onCreate() {
        super.onCreate();
        mMyLocationServiceIntent = new Intent(this, MyLocationService.class);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MyLocationService.LOCATION_CHANGED);
        filter.addAction(TARGET_UPDATE);
        updateReceiver = new UpdateReceiver();
        // Only broadcasts from senders holding EVENTS_PERMISSION are delivered. The receiver is
        // unregistered in onDestroy.
        registerReceiver(updateReceiver, filter, EVENTS_PERMISSION, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mActivityIntent = intent;

        mUseLocation = intent.getBooleanExtra("useLocation", true);
        // Falls back to the current id, so a start intent without "id" keeps the previous game.
        id = intent.getIntExtra("id", id);
        if (mUseLocation) {
            startLocation();
        }

        sendToLocalDbIsOk = intent.getStringExtra("settings_tracking").equals("local");

        sendToServIsOk = intent.getStringExtra("settings_tracking").equals("db");

        // The builder and the manager are kept in static fields, so other code in the process can
        // reach the same notification through mNotificationId.
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Velrovel")
                .setOngoing(true)
                .setContentText(getString(R.string.notif_info));

//Pending intent to back to GamePlayActivity
        Intent resultIntent = new Intent(this, GamePlayActivity.class);
        resultIntent.putExtra("id",id);

        // Request code 0 with FLAG_UPDATE_CURRENT makes a later start replace the extras of the
        // existing PendingIntent, so tapping the notification opens the current id.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

//Get notification manager
        NotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Build the notification and display it
        NotifyManager.notify(mNotificationId, mBuilder.build());
        // If the process is killed, the system restarts the service with the last intent, so the
        // extras read above are present again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(this.getClass().toString(), "Destroying");
        super.onDestroy();
        // Stops MyLocationService before unregistering. The null check guards the case where
        // onStartCommand never set NotifyManager.
        stopLocation();
        
        unregisterReceiver(updateReceiver);
        
        if (NotifyManager != null) {
            NotifyManager.cancel(mNotificationId);
        }
    }

   
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void startLocation() {
        Log.i("", "Game Engine Starting Location");
        startService(mMyLocationServiceIntent);
    }

    public void stopLocation() {
        Log.i(this.getClass().toString(), "Stopping Location");
        stopService(mMyLocationServiceIntent);
    }

    //callback function from MyLocationService
    public void onLocationChanged(Location loc) {
        mLatestLocation = loc;
        if (this.mUseLocation) {
            if (sendToLocalDbIsOk || sendToServIsOk) {
                DatabaseHandler db = DatabaseHandler.getInstance(this);
                db.addLocation(loc, this);
            }
            updateNotif(loc);
        } else {
            stopLocation();
        }
    }

    //Broadcast the distance and bearing to the current target
    public void updateNotif(Location here) {
        // Callers pass either mLatestLocation or the fix just assigned to it, so this check also
        // covers the parameter.
        if (mLatestLocation == null) {
            Log.i(this.getClass().toString(), "updateNotif: mLatestLocation == null");
            return;
        }
        if (mTargetLat == 0 || mTargetLng == 0){
    		Log.i(this.getClass().toString(),"updateNotif: mTargetLat == 0 || mTargetLng == 0");
    		Intent i = new Intent();
            i.setAction(TARGET_NEEDED);    			
            getBaseContext().sendBroadcast(i, EVENTS_PERMISSION);
        	return;
        }
        float init_bearing = 0;
        boolean found_bearing = false;
        double lat = here.getLatitude();
        double lng = here.getLongitude();
        double alt = here.getAltitude();

        float[] result = new float[]{0, 0, 0};
        //Compute result[0] = distance
        //Compute result[1] = initial bearing
        //Compute result[2] = final bearing
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                mTargetLat, mTargetLng,
                result);
        
        // Sent on every fix inside the radius, not just the first, and always followed by the
        // DISTANCE broadcast.
        if (result[0] < VALEUR_RAYON_DECLENCH){
			Intent i = new Intent();
			i.putExtra("lat", mTargetLat);
	        i.putExtra("lng", mTargetLng);
	        i.setAction(TARGET_REACHED);    			
	        getBaseContext().sendBroadcast(i, EVENTS_PERMISSION);
        }
        //Get bearing
        if (result.length > 1) {
            found_bearing = true;
            init_bearing = result[1];
        }

        Intent i = new Intent();
        i.setAction(DISTANCE);
        i.putExtra("found_bearing", found_bearing);
        if (found_bearing) {
            i.putExtra("init_bearing", init_bearing);
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            i.putExtra("alt", alt);
        } else {
        	Log.i(this.getClass().toString(),"updateNotif: found_bearing false");
        }
        // The distance is sent as text formatted by Tools.distToString, whatever the bearing
        // outcome.
        i.putExtra("distance",Tools.distToString(result[0]));
        
        getBaseContext().sendBroadcast(i, EVENTS_PERMISSION);
        Log.i(this.getClass().toString(),"updateNotif: end of method");
    }

    /**
     * Registered with a null handler, so onReceive runs on the main thread, the same thread as the
     * other callbacks that touch the location and target fields.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        	Log.i(this.getClass().getName(),"Receiving something");
            if (intent.getAction().contentEquals(TARGET_UPDATE)) {	// if the target event
            	// Missing extras default to 0, which updateNotif reads as "no target" and answers
            	// with TARGET_NEEDED.
            	mTargetLat = intent.getExtras().getDouble("lat",0);
                mTargetLng = intent.getExtras().getDouble("lng",0);
                
                updateNotif(mLatestLocation);
            }
            if (intent.getAction().contentEquals(MyLocationService.LOCATION_CHANGED)) {	// if the location event
            	Location loc = (Location) intent.getExtras().get("loc");
            	onLocationChanged(loc);
            }
        }
    }
}
