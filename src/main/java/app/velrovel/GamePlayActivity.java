/*
 * Runs one play session of a location-based step game. It loads the game's step list in the
 * background, builds a pager of step fragments whose page count follows the player's progress,
 * draws visited steps as map markers, and starts the game engine and network services. It listens
 * for distance, target-needed and target-reached broadcasts, and combines them with filtered
 * accelerometer and magnetometer readings to show the distance text and a direction arrow.
 * Progress lives in a TableToken saved through DatabaseHandler and is posted to the server as
 * JSON. currentPosition, steps, tk and the target lat/lon are the shared state every path reads
 * and advances.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.velrovel.APIResponse.APIResponseGameSelect;
import app.velrovel.bo.Step;
import app.velrovel.bo.StepMedia;
import app.velrovel.internet.Web;
import app.velrovel.library.SlidingUpPanelLayout;
import app.velrovel.library.Tools;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableResult;
import app.velrovel.sqlite.TableToken;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.maps.android.ui.IconGenerator;
import com.syteria.ppw.PointerPopupWindow;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity acts as the click listener for the GPS-off crouton, the
 * GPS status listener registered in onResume, and the sensor listener for the accelerometer and
 * magnetic field.
 */
public class GamePlayActivity extends ActionBarActivity implements View.OnClickListener, GpsStatus.Listener, SensorEventListener {
	/**
	 * Serves as both the pager page count (getCount returns it) and the index into steps of the
	 * step being played. Because a start step is inserted at index 0, a value of 1 means only the
	 * start page exists. success() increments it and stores it as KEY_CURRENT_RANK.
	 */
	int currentPosition;//this var is set to 1 because a view is hidden to the left of the view pager.
	private ViewPager mPager;
	private SlidingUpPanelLayout mSlidingLayer;
	private FrameLayout mOverlayFrameLayout;
	LocationManager manager;
	private Intent mMyNetworkServiceIntent;
	private Intent mStartGameEngineService;
	AlertDialog.Builder builder;

	boolean mHelperShown = false;
	int id;
	/**
	 * Zero means no token has been chosen yet. It is filled from db.getLastToken in onCreate, or
	 * by createGameToken when the step list arrives.
	 */
	int tkId = 0;

	TextView title;
	Crouton positionCrouton;

	ArrayList<Step> steps;

	ScreenSlidePagerAdapter mPagerAdapter;

	Chronometer mChronometer;
	SuperActivityToast superActivityToast;


	GoogleMap map;
	/**
	 * Anchor of the marker group being built in handleMapMarkers. Each redraw resets it to the
	 * first step's coordinates.
	 */
	float lastLat = 0, lastLon = 0;
	/**
	 * Makes notifyFragmentLocationRdy fire only once per step. success() and trackgeoPoint() clear
	 * it.
	 */
	boolean trigger_done = false;
	/**
	 * Becomes true on the first DISTANCE broadcast that carries a bearing, and nothing here sets
	 * it back to false. Until then the arrow stays hidden.
	 */
	boolean showDirection = false;
	String curS;
	double curBearing;
	double curLat;
	double curLng;
	double curAlt;
    /**
     * Used by lowPass as output += ALPHA * (input - output). For example, an output of 10 and an
     * input of 20 give 11, so each reading moves the smoothed value a tenth of the way.
     */
    static final float ALPHA = 0.1f; // if ALPHA = 1 OR 0, no filter applies.
    /**
     * Smoothed sensor vectors. They stay null until the first event of their sensor, and
     * updateIndication skips the arrow while either is null.
     */
    float[] mAccelerometerVal = null;
    float[] mMagneticFieldVal = null;

    SensorManager mSensorManager;
    Sensor mAccelerometer;
    Sensor mMagneticField;

    UpdateReceiver updateReceiver;

    /**
     * Static, so the notification built in notifyFragmentLocationRdy can be cancelled by id 2 from
     * onResume, onDestroy or success in any instance.
     */
    public static NotificationManager NotifyManager;
    public static NotificationCompat.Builder mBuilder;
    public static int mNotificationId = 2;
    // BDD
    DatabaseHandler db;
    /**
     * Set in onResume and cleared in onPause. success() only cancels the notification while the
     * screen is visible.
     */
    public static boolean activityIsVisible = false;
	Location here;
    TableToken tk;
    TableResult tr;

	public static Boolean mediaIsShowed = false;

	/**
	 * Current target coordinates, written by setTarget. handleMapMarkers sends them to the service
	 * as TARGET_UPDATE, and TARGET_REACHED broadcasts are matched against them.
	 */
	double lat;
	double lon;

	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		/**
		 * Position 0 is the centred page and ±1 a full page away. Scale is 1 - |position| with a
		 * floor of 0.85. For example, position 0.1 gives scale 0.9 and alpha 0.5 + (0.05/0.15)*0.5
		 * ≈ 0.67, while position 0.5 already hits the floor, giving scale 0.85 and alpha 0.5.
		 */
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// These are half of the space freed by shrinking. A scale of 0.9 on a 1000 px wide
				// page gives horzMargin 50.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					// Shifts a shrunken page back toward the centre so that neighbours overlap
					// less of the gap. Pages on the left move right and pages on the right move
					// left.
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) /
						(1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	//broadcast receiver for the distance and target broadcasts.
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(this.getClass().getName(),"Received broadcast");
            if (intent.getAction().contentEquals(GamePlayService.DISTANCE)){
            	// Falls back to "..." when the service sent no distance string.
            	String d = intent.getExtras().getString("distance","...");
            	// When a bearing is present, the sender's position and altitude come with it, so
            	// updateIndication can correct for magnetic declination at that spot.
            	if ( intent.getExtras().getBoolean("found_bearing")) {
            		float bearing = intent.getExtras().getFloat("init_bearing");
            		double lat = intent.getExtras().getDouble("lat");
            		double lng = intent.getExtras().getDouble("lng");
            		double alt = intent.getExtras().getDouble("alt");
            		Log.v(getClass().getName(),"Received broadcast distance d["+d+"] with bearing["+bearing+"] lat["+lat+"] lng["+lng+"] alt["+alt+"]");
            		setindication(d, bearing, lat, lng, alt );
            	}
            	else {
            		Log.v(getClass().getName(),"Received broadcast distance d["+d+"] no bearing");
            		setindication(d);
            	}
            }
            else if (intent.getAction().contentEquals(GamePlayService.TARGET_REACHED)) {
        		Log.v(this.getClass().getName(),"Received broadcast TARGET_REACHED");
        		double reachedLat = intent.getDoubleExtra("lat",0);
        		double reachedLng = intent.getDoubleExtra("lng",0);
                // Both coordinates are rounded to five decimals before comparing. For example,
                // 46.123456 and 46.123459 both become 4612346 and count as the same target. A
                // broadcast for an earlier target therefore does not advance the current step.
                final double factor = 100000d;
        		long	lat1 = Math.round(reachedLat*factor),
        				lat2 = Math.round(lat*factor),
        				lng1 = Math.round(reachedLng*factor),
        				lng2 = Math.round(lon*factor);
        		if ( lat1 == lat2 && lng1 == lng2) {
                    // While a quiz is open the arrival is only logged. The step advances later,
                    // through trackgeoPoint or the menu.
                    if ( ! tk.isInQuiz() ) {
                        notifyFragmentLocationRdy();
                    }
                    else {
                        Log.w(this.getClass().getName(),"TARGET_REACHED: tk.isInQuiz(");
                    }
        		}
        		else {
        			Log.w( this.getClass().getName(),"TARGET_REACHED: reachedLat" + lat1 + " == lat" + lat2 +
        					" && reachedLng" + reachedLng + " == lng1" + lng2);
        		}
            }
            else if (intent.getAction().contentEquals(GamePlayService.TARGET_NEEDED)) {
        		Log.v(this.getClass().getName(),"Received broadcast TARGET_NEEDED");
                // The service has no target. handleMapMarkers rebroadcasts the current lat/lon as
                // TARGET_UPDATE.
                handleMapMarkers();
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		//cancel notification listener for distance.
		if (NotifyManager != null){
			NotifyManager.cancel(mNotificationId);
		}
		//stop services on exit.
		if (mMyNetworkServiceIntent != null){
			this.stopService(mMyNetworkServiceIntent);
		}
		if (mStartGameEngineService != null){
			this.stopService(mStartGameEngineService);
		}
		//unregister receiver
		unregisterReceiver(updateReceiver);
		GameViewActivity.buttonGameStart.setText(R.string.game_view_play);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The button shows the wait label for as long as this activity lives. onDestroy restores
		// it.
		GameViewActivity.buttonGameStart.setText(getString(R.string.game_view_wait));
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		//start background service
		mMyNetworkServiceIntent = new Intent(this, MyNetworkService.class);
		// Forwards the tracking preference to the network service, defaulting to "off".
		this.mMyNetworkServiceIntent.putExtra("settings_tracking",prefs.getString("settings_tracking","off"));
		startService(mMyNetworkServiceIntent);
		// The game id is a required extra. A value of 0 skips the database and download, so steps
		// and tk stay null.
		id = getIntent().getExtras().getInt("id");

		Log.i(this.toString(),"onCreate() with id["+id+"]");

		// The inflated layout sits inside a FrameLayout root. Croutons are attached to
		// R.id.stepacti inside it.
		mOverlayFrameLayout = new FrameLayout(getApplicationContext());
		setContentView(mOverlayFrameLayout);

		View view = getLayoutInflater().inflate(R.layout.activity_step, mOverlayFrameLayout, false);
		mOverlayFrameLayout.addView(view);

		getOverflowMenu();

        // Get an instance of the SensorManager
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		mChronometer = (Chronometer)findViewById(R.id.chronometer);

		builder = new AlertDialog.Builder(this);

		// Get a handle to the Map Fragment
		map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setMyLocationEnabled(true);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Starts with a single page, the start step that DownloadStepList inserts at index 0.
		currentPosition = 1;

		mPager = (ViewPager) findViewById(R.id.pager);

		title = (TextView) findViewById(R.id.header);


		// Resumes the last stored token for this game if there is one. Otherwise tkId stays 0 and
		// DownloadStepList creates a token.
		if ( id != 0) {
			// Create object for DatabaseHandler
			db = DatabaseHandler.getInstance(this);
			// check if there is a gaming token (partial progress) stored on the device
			if ( db.getLastToken(id) != 0 ) {
				tkId = db.getLastToken(id);
			}
			// Runs asynchronously, so steps, tk and mPagerAdapter are only set once onPostExecute
			// has run.
			new DownloadStepList().execute();
		}

		mSlidingLayer = (SlidingUpPanelLayout)findViewById(R.id.slidingLayer1);
		mSlidingLayer.setDragView(findViewById(R.id.drag));

		final View header = findViewById(R.id.bottom_layout);
		ViewTreeObserver vto = header.getViewTreeObserver();

		// Keeps the collapsed panel exactly as tall as the bottom header. The listener is never
		// removed, so it runs on every layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				mSlidingLayer.setPanelHeight(header.getHeight());
			}
		});

		// Receiver to listen for broadcast message for the state of the service
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GamePlayService.DISTANCE);
		intentFilter.addAction(GamePlayService.TARGET_NEEDED);
		intentFilter.addAction(GamePlayService.TARGET_REACHED);
		updateReceiver = new UpdateReceiver();
		// Passing the permission means only broadcasters holding EVENTS_PERMISSION are delivered
		// to this receiver. It is unregistered in onDestroy.
		registerReceiver(updateReceiver, intentFilter, GamePlayService.EVENTS_PERMISSION, null);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case AlertDialog.BUTTON_POSITIVE:
					// Yes button clicked
					showHelp();
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};
		// Offers the help popups only on a fresh start, not when the activity is recreated with
		// saved state.
		if (savedInstanceState == null) {
			new AlertDialog.Builder(this).setMessage(R.string.showcase_ask)
					.setPositiveButton("Oui", dialogClickListener).setNegativeButton("Non", dialogClickListener).show();
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}

	/**
	 * Returns null without showing anything when the anchor view is not found. The popup is 90% of
	 * the display width, so a 1080 px wide screen gives 972 px.
	 */
	private  PointerPopupWindow createPopup(View tv, String helptext) {
        PointerPopupWindow pw = null;
        if ( tv != null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = (int) (size.x * 0.9);

            pw = new PointerPopupWindow(this, width);

            TextView textView = new TextView(this);
            textView.setGravity(Gravity.CENTER);
            textView.setText(helptext);
            textView.setTextSize(20);
            textView.setTextColor(0xffffffff);
            pw.setContentView(textView);

            pw.setPointerImageRes(R.drawable.pointer);
            pw.setAlignMode(PointerPopupWindow.AlignMode.AUTO_OFFSET);
            pw.setMarginScreen(30);
            pw.setBackgroundDrawable(new ColorDrawable(0xb3111213));
            pw.setOutsideTouchable(false);
            pw.setTouchable(true);

            pw.showAsPointer(tv);
        }
        return pw;
    }

	public void showHelp() {
        // Anchors one popup to the next-step menu item's view and one to the map toggle button.
        createPopup( findViewById(R.id.menu_go_next), getString(R.string.showcase_btn_next_title) + " : " + getString(R.string.showcase_btn_next));
        createPopup( findViewById(R.id.buttonOpen), getString(R.string.showcase_btn_map_title) +" : " + getString(R.string.showcase_btn_map));
	}

	@Override
	public void onResume() {
		super.onResume();

		activityIsVisible = true;
		if (NotifyManager != null){
			NotifyManager.cancel(mNotificationId);
		}
		Crouton.cancelAllCroutons();
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		manager.addGpsStatusListener(this);

		// Shows an infinite crouton when GPS is off. Tapping it runs onClick, which opens location
		// settings, and GPS events cancel it.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			positionCrouton = Crouton.makeText(this, R.string.no_gps, Style.ALERT, R.id.stepacti);
			positionCrouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
			positionCrouton.setOnClickListener(this);
			positionCrouton.show();
		}

		if ( id != 0 ) {
		}

		// Listeners for the sensors are registered in this callback so
        // that they can be unregistered in onPause().
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);

        ImageView maPos = (ImageView) findViewById(R.id.button_ma_position);
        maPos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Recentres on the current target at zoom 16, not on the device position.
            	LatLng ll = new LatLng(lat, lon);
            	CameraPosition cameraPosition = new CameraPosition.Builder().target(ll).zoom(16).build();
            	map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        final Button map_type = (Button)findViewById(R.id.map_sat);
        map_type.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Toggles between normal and hybrid maps. The button colour shows which one is
            	// active.
            	if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            		map_type.setBackgroundColor(Color.argb(220, 0, 100, 0));
            	}
            	else {
            		map_type.setBackgroundColor(Color.argb(220, 255, 255, 255));
            		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	}
            }
        });
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityIsVisible = false;
        // Unregister from sensor updates.
        mSensorManager.unregisterListener(this);
		manager.removeGpsStatusListener(this);

		if ( tk != null )
			updateToken(tk);
	}

	//indicate when there is a changed in the gps status.
	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_STOPPED) { 
			//when the GPS is lost.
			positionCrouton = Crouton.makeText(this, R.string.no_gps, Style.ALERT, R.id.stepacti)
					.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build())
					.setOnClickListener(this);
			positionCrouton.show();
		}
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX || event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
			//when the GPS is found.
            if (positionCrouton != null) {
			    positionCrouton.cancel();
            }
		}
		if (event == GpsStatus.GPS_EVENT_STARTED) {
            if (positionCrouton != null) {
                positionCrouton.cancel();
            }
		}
	}
	@Override
	public void onClick(View v)
	{
		positionCrouton.cancel();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_step, menu);
		return true;
	}

	/**
	 * Uses reflection to clear ViewConfiguration's permanent-menu-key flag so the action bar shows
	 * an overflow button. Any failure is only printed.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent myIntent;
		switch (item.getItemId()){
		case android.R.id.home:
			exit();
			break;
		case R.id.settings:
			myIntent = new Intent(this, SettingsActivity.class);
			myIntent.putExtra("caller", "GamePlayActivity");
			startActivity(myIntent);
			break;
		case R.id.requirements:
			Intent i = new Intent(this, RequirementsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_go_next:
			// Does nothing while the help popups flag is set.
			if (!mHelperShown) {
				// display an error dialog if quiz hasn't been answered
				if ( tk != null && tk.isInQuiz() ) {
					new AlertDialog.Builder(this).setMessage(R.string.operation_impossible_text)
			                .setTitle(R.string.operation_impossible)
			                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton){
			                    }
			            
			                })
			                .show();
				}

				else 
					notifyFragmentLocationRdy();
			}
			break;
		case R.id.menu_stop:
            // builder is a shared field also used by exit(). Each use sets the message, buttons
            // and title again before create().
            builder.setMessage(getResources().getString(R.string.stop_current));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    // set token to inactive
                    if (tk != null) {
                        tk.setKEY_IS_ACTIVE(0);
                        updateToken(tk);
                    }
					if (mStartGameEngineService != null){
						GamePlayActivity.this.stopService(mStartGameEngineService);
					}
                    Log.i("LOG ONDESTROY", "2");
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){

                }
            });
            builder.setTitle(getString(R.string.stop_parcours));
            AlertDialog alert = builder.create();
            alert.show();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only finishes the activity. The token stays active, so onCreate resumes it through
	 * getLastToken next time.
	 */
	private void exit() {
        builder.setMessage(getResources().getString(R.string.leave_current));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
            }
        });
        builder.setTitle(getString(R.string.leave));
        AlertDialog alert = builder.create();
        alert.show();
	}

	protected void updateCurrentPosition(int val) {
	    Log.i(this.getClass().getName(), "updating currentlyDisplayedStep position val["+val+"]");
	    currentPosition = val;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Config.LOGIN_REQUEST) {
			if (resultCode == Config.REQUEST_OK) { // user has logged in
				   new DownloadStepList().execute();
			}
		}

		if (resultCode == RESULT_OK) {
			String qrContents = data.getStringExtra("SCAN_RESULT");
			// A step with id 42 matches the scanned text "42".
			if (qrContents.contentEquals(""+steps.get(currentPosition).id)) {
				updateCurrentPosition(currentPosition + 1);
					ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
					mPager.setAdapter(mPagerAdapter);
					// The new adapter is installed at once, but the scroll to the new page waits
					// 2000 ms.
					Handler handlerTimer = new Handler();
					handlerTimer.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPager.setCurrentItem(currentPosition, true);
						}
					}, 2000);
			} else {
				Crouton.makeText(this, "PERDU!", Style.ALERT).show();
			}
		}
	}

	/**
	 * Toggles the sliding map panel open or closed.
	 */
	public void buttonClicked(View v){
		switch(v.getId()){
		case R.id.buttonOpen:
			if(!mSlidingLayer.isExpanded()){
				mSlidingLayer.expandPane();
			}
			else {
				mSlidingLayer.collapsePane();
			}
			break;
		}
	}

	//in order to close the sliding main layer before finishing the activity.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(mSlidingLayer.isExpanded()){
				mSlidingLayer.collapsePane();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Completes the current step. The token time is saved and results for the finished step are
	 * sent before currentPosition moves on. The position is then incremented, stored in the token,
	 * and the pager is rebuilt with one more page.
	 */
	public void success() {
		mediaIsShowed = false;
		if ( NotifyManager != null && activityIsVisible) {
			NotifyManager.cancel(mNotificationId);
		}
		updateToken(tk);

		if (Tools.isInternet(this, 1)) {
			// The task captures currentPosition when it is constructed, before the increment
			// below, so it reports the step just finished.
			SendStepResultToServer send = new SendStepResultToServer(tk);
			send.execute((Void)null);
		}

		if (superActivityToast != null)
			superActivityToast.dismiss();

		if ( steps != null ) {
			this.tk.setKEY_TRIALS(0);
			trigger_done = false;
			updateCurrentPosition(this.currentPosition + 1);	
			this.tk.setKEY_CURRENT_RANK(this.currentPosition);

			// The chronometer starts from zero when position 3 is reached. DownloadStepList
			// resumes it from the stored time for saved games at 3 or beyond.
			if (currentPosition == 3) startTimer(0);

			// Once currentPosition reaches steps.size() there is no next target, so the timer
			// stops instead of the markers being redrawn.
			if (currentPosition < steps.size() ) { handleMapMarkers(); } 
			else { 
				stopTimer();
			}
			// Setting the adapter again makes the pager read the larger getCount.
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(currentPosition, true);

			mPagerAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Rank 0 gets the start label. Any other rank is shown as its number.
     */
    public String getMapIconText(int rank) {
        if (rank == 0)
            return getString(R.string.depart);
        else
            return ""+rank;
    }

	/**
	 * Walks the reached steps (indices below currentPosition) and merges consecutive steps at
	 * identical coordinates into one marker with comma-joined labels. For example, with labels
	 * S,1,2 at points A,A,B, the first two build "S,1". Step 2 then emits the A marker "S,1",
	 * emits the B marker "2", and restarts the group at B.
	 */
	public void handleMapMarkers() {
		String text = "";
		boolean change = false;
        IconGenerator mIconGenerator = new IconGenerator(this);

		lastLat = steps.get(0).gps_lat;
		lastLon = steps.get(0).gps_long;

		// Requires currentPosition to be at most steps.size(), since subList throws past the end.
		if (steps != null && currentPosition <= steps.size() ){
			map.clear();
			for (Step aStep : steps.subList(0, currentPosition)) {
				if (aStep.gps_lat == lastLat && aStep.gps_long == lastLon) { 
				    change = false;
					text += (text.contentEquals("")? "" : ",")+getMapIconText(aStep.rank);
                }
				else {
                    // Each time the location changes, the finished group is flushed and a marker
                    // is added for the new step's own spot.
                    change = true;
                    Bitmap bmp = mIconGenerator.makeIcon(text);
                    map.addMarker(new MarkerOptions().position(new LatLng(lastLat,lastLon)).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    bmp = mIconGenerator.makeIcon(getMapIconText(aStep.rank));

					// A step whose rank equals its previous rank is labelled START. The background
					// set here only affects icons generated after it.
					if (aStep.rank == aStep.rank_previous){
						Log.e("", "handle markers ----------------------- START =");
						bmp = mIconGenerator.makeIcon("START");
						mIconGenerator.setBackground(getResources().getDrawable(R.drawable.button_bg));
					}

					// A step with no next rank gets the end label instead.
					if (aStep.rank_next==0)
						bmp = mIconGenerator.makeIcon(getString(R.string.fin));
					map.addMarker(new MarkerOptions().position(new LatLng(aStep.gps_lat,aStep.gps_long)).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    lastLat = aStep.gps_lat;
					lastLon = aStep.gps_long;
                    text = ""+aStep.rank;
				}
			}

			// When the loop ended inside a group, that group's marker has not been drawn yet and
			// is added here.
			if (!change) {
                Bitmap bmp = mIconGenerator.makeIcon(""+text);
                map.addMarker(new MarkerOptions().position(new LatLng(lastLat,lastLon)).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
            }

			// Marks the current target with a 10 m green circle and moves the camera to it at zoom
			// 16.
			map.addCircle(new CircleOptions().center(new LatLng(lat, lon)).radius(10)
					.strokeColor(Color.DKGRAY).fillColor(Color.GREEN));

			// Moves the camera to the current target.
			CameraUpdate cu = CameraUpdateFactory.newCameraPosition( new CameraPosition( new LatLng(lat, lon), 16, 0, 0));
			map.moveCamera(cu);
	        Log.i(this.getClass().getName(),"sending new target lat["+lat+"] lng["+lon+"]");
	        // Tells GamePlayService which point to watch. It answers with DISTANCE and
	        // TARGET_REACHED broadcasts.
	        Intent intent = new Intent();
	        intent.setAction(GamePlayService.TARGET_UPDATE);
	        intent.putExtra("lat",lat);
	        intent.putExtra("lng",lon);
	        sendBroadcast(intent, GamePlayService.EVENTS_PERMISSION);
		}
	}

	/**
	 * Saves the target to preferences as floats, makes it the live target, and redraws and
	 * rebroadcasts it through handleMapMarkers.
	 */
	private void setTarget(float lastLat, float lastLon) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("lat",lastLat);
        editor.putFloat("lon",lastLon);
		editor.commit();
		lat = lastLat;
		lon = lastLon;
		handleMapMarkers();
	}
	
	/**
	 * Updates only the text. Arrow visibility and bearing keep the values from the last bearing
	 * broadcast.
	 */
	public void setindication(String s) {
		this.curS = s;
		updateIndication();
	}

	/**
	 * Gets the device azimuth from the rotation matrix and adds magnetic declination at the last
	 * reported position to turn it into a true heading. It then subtracts the bearing to the
	 * target. For example, azimuth 30°, declination 2° and bearing 90° give direction -58, so the
	 * arrow turns 58° clockwise.
	 */
	protected void updateIndication() {
        if (showDirection) {
            if ( mAccelerometerVal != null && mMagneticFieldVal != null ) {
        		float[] Rot = new float[9];
        		float[] I = null;
        		float[] values = new float[3];
        		// getRotationMatrix returns false when the readings cannot give an orientation.
        		// The arrow then keeps its previous rotation.
        		boolean success = mSensorManager.getRotationMatrix(Rot, I, mAccelerometerVal, mMagneticFieldVal);					
        		if (success) {
        			mSensorManager.getOrientation(Rot, values);
        			double azimuth = values[0];
        			azimuth = Math.toDegrees(azimuth);// degrees
        
        			GeomagneticField geoField = new GeomagneticField(
        					(float)curLat,
        					(float)curLng,
        					(float) curAlt,
        					System.currentTimeMillis());
        			azimuth += geoField.getDeclination();
        			double direction = azimuth - curBearing;
        
        			ImageView imageView = (ImageView) findViewById(R.id.direction_arrow);
        			imageView.setRotation((float)-direction); //Invert the direction, else it's wrong
        			imageView.setVisibility(View.VISIBLE);
        		}
            }
		}	else{
			ImageView imageView = (ImageView)findViewById(R.id.direction_arrow);
			imageView.setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.indication)).setText(curS);
	}




    /**
     * On the first reading, output is null and the raw array becomes the state. Later readings
     * update that same array in place and return it.
     */
    protected float[] lowPass( float[] input, float[] output ) {
         if ( output == null ) return input; 
         for ( int i=0; i<input.length; i++ ) {
             output[i] = output[i] + ALPHA * (input[i] - output[i]);
         }
         return output;
     }
	
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
		updateIndication();
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Locks on the activity while a sensor vector is replaced and read.
		synchronized (this) {
			if (event.sensor == mMagneticField) {
				mMagneticFieldVal = lowPass(event.values.clone(), mMagneticFieldVal);	
			} else if (event.sensor == mAccelerometer){
				mAccelerometerVal = lowPass(event.values.clone(), mAccelerometerVal);
			}
			updateIndication();
		}
	}



	/**
	 * Stores the bearing and the position of the broadcast, and switches the arrow on for the rest
	 * of the session.
	 */
	public void setindication(String s, double init_bearing, double lat, double lng, double alt) {
		this.curS = s;
		this.showDirection = true;
		this.curBearing = init_bearing;
		this.curLat = lat;
		this.curLng = lng;
		this.curAlt = alt;
		updateIndication();
	}

	// base == chronometer start time
	// returns number of milliseconds elapsed since start of chronometer.
	private long getElapsedTime() {
		return SystemClock.elapsedRealtime() - mChronometer.getBase();
	}

	/**
	 * Adopts the given token as the current one, stores whole seconds of chronometer time, and
	 * writes it to the database. For example, 125400 ms elapsed is stored as 125. A null token is
	 * ignored.
	 */
	public void updateToken(TableToken tk) {
		if ( tk != null) {
			this.tk = tk;
			int time = (int)(getElapsedTime()/1000);
			tk.setKEY_TIME_COURSE( time );
            Log.e(this.getClass().toString(), "updateToken time : "+time);
			db.updateGameToken(tk);
		}
	}

	public void saveResult(TableResult tr) {
		this.tr = tr;
		db.insertResult(tr);
	}

	/**
	 * Results are scoped to the current token, so a replay of the same game does not return
	 * results from an earlier token.
	 */
	public ArrayList<TableResult> getListResult(int stId) {
		return db.getOneStepResult(stId, tkId);
	}

	public ArrayList<TableResult> getListAllResult() {
		return db.getAllResult(tkId);
	}

	/**
	 * Backdates the chronometer base so that it shows secs already elapsed. For example, 90 shows
	 * 01:30 straight away.
	 */
	public void startTimer( long secs) {
		mChronometer.setBase(SystemClock.elapsedRealtime() - (secs*1000));
		mChronometer.start();
	}

	public void stopTimer() {
		mChronometer.stop();
	}

	/**
	 * Called when a quiz ends. It clears the quiz flag and the trigger, then targets the step at
	 * currentPosition if one exists. setTarget already redraws the markers, and the call below
	 * draws them once more.
	 */
	public void trackgeoPoint() {
		if ( tk != null ) {
			tk.setInQuiz( false );
			trigger_done = false;
			if (currentPosition < steps.size() ) { 
				float lat = steps.get(currentPosition).gps_lat;
				float lon = steps.get(currentPosition).gps_long;
				setTarget(lat,lon);
			}
			handleMapMarkers();
		}
	}

	/**
	 * Builds the tag under which FragmentPagerAdapter stores its fragments. Index 2 on the pager
	 * gives "android:switcher:<pager id>:2".
	 */
	public static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index; //note: this might not work on a later update of android
	}

	/**
	 * Finds the fragment on the visible pager page by its adapter tag. It acts only if that
	 * fragment has a view, is the current step, has not triggered yet, and the token is active.
	 * The player then gets vibration, sound and notification feedback as the fragment's static
	 * flags allow.
	 */
	public void notifyFragmentLocationRdy() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			GamePlayStepFragment f = (GamePlayStepFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, mPager.getCurrentItem()));
			if (f != null) {

				if (f.getView() != null && f.getIsCurrent() && !trigger_done) {
					if ( tk.getKEY_IS_ACTIVE() != 0) {
                        trigger_done = true;
                        if(GamePlayStepFragment.isStepVibration) {
                            // Vibrates for twice the fragment's configured duration.
                            GamePlayStepFragment.v.vibrate(2 * GamePlayStepFragment.vibrate_duration);
                        }
                        if(GamePlayStepFragment.isStepSound) {
                            GamePlayStepFragment.mp_bell.start();
                        }
                        if(GamePlayStepFragment.isStepNotif) {
                            mBuilder =
                                    new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.circle_next)
                                            .setContentTitle("Velrovel")
													.setContentText(getString(R.string.next_step));
                            // Creates an explicit intent for an Activity in our app
                            Intent resultIntent = new Intent(this, GamePlayActivity.class);
                            // Tapping the notification reopens this activity for the same game.
                            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending
                            // intent.
                            resultIntent.putExtra("id", id);
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getActivity(this,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            NotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // mNotificationId allows you to update the notification later on.
                            NotifyManager.notify(mNotificationId, mBuilder.build());
                        }

                        // With the preference at its default of false, the player confirms with
                        // the GO button on the toast, which calls the fragment's success. True
                        // advances automatically.
                        if(!prefs.getBoolean("settings_declenchement",false)) {
                            superActivityToast = new SuperActivityToast(this, SuperToast.Type.BUTTON);
                            superActivityToast.setIndeterminate(true);
                            superActivityToast.setText(getString(R.string.next_step));
                            superActivityToast.setButtonIcon(R.drawable.circle_next, "GO !");
                            superActivityToast.setButtonTextSize(25);
                            superActivityToast.setButtonTextColor(Color.parseColor("#2980B9"));
                            superActivityToast.setOnClickWrapper(new OnClickWrapper("superactivitytoast", new SuperToast.OnClickListener() {
                                @Override
                                public void onClick(View view, Parcelable token) {
                                    f.success();
                                }
                            }
                            ));
                            superActivityToast.show();
                            f.goNext();
                        }
                        else {
                            // Automatic mode resets the trial count and marks the fragment as no
                            // longer the latest step before advancing.
                            this.tk.setKEY_TRIALS(0);
                            f.currentlyDisplayedStepIsLatestGameStep = false;
                            success();
                        }
					}
				}
			}
	}

	/**
	 * Downloads one image and stores it in the app's private files under the name with '/'
	 * replaced by '_'.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        String name;
        ImageView bmImage;
        int gid;
        
        public DownloadImageTask(ImageView bmImage, String imageName, int id) {
            this.name = imageName;
            this.bmImage = bmImage;
            this.gid = id;
        }

        /**
         * Any network or decode error is logged and gives null. onPostExecute then writes nothing.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bm = null;
            try{
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                bm = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
            }catch(Exception e){
                Log.e("Error cache", e.toString());
                e.printStackTrace();
            }
            return bm;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
			if (result != null) {
				loadImageToCache(result, name, gid);
			}
        }
	}

    /**
     * Checks the cache by opening the private file derived from the URL, so "img/a.png" becomes
     * "img_a.png". Only a missing file starts a download, so images already cached are not fetched
     * again.
     */
    public void GetMediaForCache(int id, Context applicationContext, String type, String url) {
        if ( type.equals("image")) {
            String name = url.replace('/', '_');
            try {
                applicationContext.openFileInput(name).close();
            } catch (FileNotFoundException e) {
                ImageView image = new ImageView(applicationContext);
                Log.i("CACHE IMAGE", url);
                // not cached yet: download the image in the background and store it in the cache
                new DownloadImageTask(image, url, id).execute(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ( type.equals("sound") ) {
        } else if ( type.equals("video")) {
        }
    }
    
    /**
     * Re-encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect.
     * The file is written in private mode, replacing any earlier copy.
     */
    public void loadImageToCache(Bitmap bm, String name, int gid) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try {
            String filename = name.replace('/', '_');
            FileOutputStream fos = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                fos.write(byteArray);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Creates fresh fragments on request. Pages only exist for steps up to currentPosition.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			GamePlayStepFragment f = new GamePlayStepFragment();
			// The last page, where position + 1 equals currentPosition, is the one marked current.
			// A position at or past the end of steps gets the whole list instead of a single step.
			if ( position < steps.size() )
			  f.setParams(tk, steps.get(position), position+1 == currentPosition );
			else 
			  f.setParams(tk, steps, true);
			return f;
		}

		@Override
		public int getCount() {
			// Growing currentPosition and resetting the adapter is what reveals the next step's
			// page.
			return currentPosition;
		}

	}

	private class DownloadStepList extends AsyncTask<String, Void, APIResponseGameSelect> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected APIResponseGameSelect doInBackground(String... input) {
			APIResponseGameSelect game_select = null;
			InputStream inputStream;
			try {
				// A missing game file ends the task with null, which onPostExecute skips.
				inputStream = Web.loadGameFromUrlCacheToSdAndGetInputStream(id, GamePlayActivity.this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			Gson gson = new Gson();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			try {
		        game_select = gson.fromJson(inputStreamReader, APIResponseGameSelect.class); 
			    // When the response has no user, login is started. Its result triggers a second
			    // download in onActivityResult, and the parsed game is still returned here.
			    if (game_select.user == null) {
			        Intent i = new Intent(GamePlayActivity.this, UserLoginManagerActivity.class);
			        startActivityForResult(i, Config.LOGIN_REQUEST);
			    }

		    }catch (JsonSyntaxException e) {
		        e.printStackTrace();
		    } finally {
		        try {
		            inputStreamReader.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
			return game_select;
		}

		@Override
		protected void onPostExecute(APIResponseGameSelect result) {
			
			//skip this step if server/client communication error encountered (api didnt return list of games)
			if ( result != null ){
                for ( Step s : result.steps ) {
                    for ( StepMedia sm : s.medias ) {
                        if ( sm != null)
                            GetMediaForCache(id, getApplicationContext(), sm.type, sm.url);
                    }
                }
        		steps = result.steps;

        		APIResponseGameSelect.Game game = result.game.get(0);

        		final ActionBar actionBar = getSupportActionBar();
        		if (actionBar != null) {
        			actionBar.setTitle(game.webtitle);
        		}
        		// Inserts a start step at the first real step's coordinates, so index n in steps
        		// holds the step of page n and the first target is where the course begins.
        		steps.add(0,new Step("Allez au point de départ", game.startpoint, steps.get(0).gps_lat, steps.get(0).gps_long));

        		final int [] previousPos = {0};
        		int game_id = result.game.get(0).id;
        		tk = new TableToken();
        		tr = new TableResult();

        		// A new token records an initial start-point result. A stored token restores the
        		// saved rank as currentPosition.
        		if ( tkId == 0 ) {
        			tkId = db.createGameToken(game_id);
        			tk = db.initializeTableTokenClassGetters(tkId);	        		
        			tr = new TableResult(0, tkId, game.startpoint, -1, 0, "dir");
        			saveResult(tr);
        		}
        		else {
        			tk = db.initializeTableTokenClassGetters(tkId);
                    previousPos[0] = tk.getKEY_CURRENT_RANK();
                    updateCurrentPosition(previousPos[0]);
        		}
		
        		// Sends the stored results for the restored position right away when the network
        		// is available.
        		if (Tools.isInternet(GamePlayActivity.this, 1)) {
        			SendStepResultToServer send = new SendStepResultToServer(tk);
        			send.execute((Void)null);
        		}

        		lastLat = steps.get(0).gps_lat;
        		lastLon = steps.get(0).gps_long;
		
        		handleMapMarkers();

        		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        		mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        		mPager.setAdapter(mPagerAdapter);

        		findViewById(R.id.goLeft).setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        			}
        		});
        		findViewById(R.id.goRight).setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        			}
        		});
        		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        			@Override
        			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        				// The total includes the inserted start step, so page 2 of five real steps
        				// reads " 2/6".
        				title.setText(" "+position+"/" + steps.size());
        				// The arrows hide at the first page and at the last page that has been
        				// reached.
        				findViewById(R.id.goLeft).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        				findViewById(R.id.goRight).setVisibility(position == mPagerAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        			}

        			@Override
        			public void onPageSelected(int position) {
        			}

        			@Override
        			public void onPageScrollStateChanged(int state) {
        			}
        		});
		
                // Keeps at least the start page visible when the token holds rank 0.
                if (currentPosition <= 0) {
                    updateCurrentPosition(1);
                }
        		mPager.setCurrentItem(currentPosition);
        		mPagerAdapter.notifyDataSetChanged();
		
        		// Resumes the chronometer from stored course time plus reflection time, matching
        		// the point where success() starts it.
        		if (currentPosition >= 3) {
                    long startTime = tk.getKEY_TIME_COURSE() + tk.getKEY_TIME_REFLEXION();
                    startTimer( startTime );
                }
		
        		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                
                Log.i(this.getClass().toString(),"About to start mStartGameEngineService");
                // The engine service starts only after the steps and token exist. Until then
                // nothing broadcasts DISTANCE or TARGET_REACHED for this game.
                mStartGameEngineService = new Intent(getApplicationContext(),GamePlayService.class);
                mStartGameEngineService.putExtra("useLocation",true);
                mStartGameEngineService.putExtra("id",id);
                mStartGameEngineService.putExtra("settings_tracking",prefs.getString("settings_tracking","off"));
                startService(mStartGameEngineService);
                
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}


	public class SendStepResultToServer extends AsyncTask<Void, Void, Boolean>  {

		private TableToken tk;
		/**
		 * Captured when the task is created, so later changes to currentPosition do not alter
		 * which step is reported.
		 */
		private int pos = currentPosition;

		public SendStepResultToServer(TableToken tk) {
			this.tk = tk;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			String url_result = UtilitiesFunctions.getUrlBase(getApplicationContext())+"/appandroid/token/get";
			ArrayList<TableResult> res = null;
			Log.e("","POS ----------------- "+pos);
			if (pos <= steps.size()) {
				// Position 0 is treated as 1. Position p reports the step at index p - 1, so p = 3
				// sends results for steps[2].
				if (pos == 0) pos = 1;
				Log.e("","STEP ID ----------------- "+steps.get(pos-1).id);
				res = db.getOneStepResult(steps.get(pos-1).id, tkId);
			}
			if ( res != null ) {
				// The payload has three parts: a result array with the step's stored attempts
				// tagged with the token id, a token object with game and step identifiers, and a
				// header with device id, time, model, OS release and ISO3 language.
				JSONObject jsonobj = new JSONObject();
				JSONArray results = new JSONArray();
				Log.e("","RES SIZE ----------------- "+res.size());
				try {
					String dateTime = Tools.getDate();
					for (int i = 0; i < res.size(); i++) {
						JSONObject result = new JSONObject();
						result.put("KEY_DATETIME", res.get(i).getKEY_DATETIME());
						result.put("KEY_ANSWER", res.get(i).getKEY_ANSWER());
						result.put("KEY_TRIALS", res.get(i).getKEY_TRIALS());
						result.put("KEY_RESULT", res.get(i).getKEY_RESULT());
						result.put("KEY_TOKEN_ID", tk.getKEY_ID());
						results.put(i, result);
						Log.e("JSON","------------------------------------ RESULT"+results);
					}

					jsonobj.put("result", results);

					JSONObject token = new JSONObject();
					token.put("KEY_ID", tk.getKEY_ID());
					token.put("KEY_IS_ACTIVE", tk.getKEY_IS_ACTIVE());
					token.put("GAME_ID", id);
					token.put("STEP_RANK", steps.get(pos-1).rank);
					token.put("KEY_STEP_ID", steps.get(pos-1).id);
					jsonobj.put("token", token);

					JSONObject header = new JSONObject();
					header.put("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					header.put("KEY_DATETIME", dateTime);
					header.put("deviceModel", Build.MODEL);
					header.put("deviceVersion", Build.VERSION.RELEASE);
					header.put("language", Locale.getDefault().getISO3Language());
					jsonobj.put("header", header);

				} catch (JSONException e) {
					Log.e("", "Error Occurred while building JSON");
					e.printStackTrace();
				}
				// A post is made only when results were loaded. The task returns true whatever
				// happens.
				Web.SendHttpPost(url_result, jsonobj);
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}
	}
}
