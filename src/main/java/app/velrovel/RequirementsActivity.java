/*
 * Shows a checklist of device capabilities (Wi-Fi, mobile data, GPS, audio output, vibrator,
 * compass and accelerometer) as rows whose background colour tells whether each is missing,
 * present but not ready, or ready. onCreate binds every view through getUI and then calls
 * RefreshUI, which runs one Adapt method per capability; each sets its row's colour and text, an
 * expand/collapse handler and, where one applies, an enable button that opens a settings screen or
 * raises the volume. The same refresh runs again on resume and from the refresh menu item. A
 * nested UpdateReceiver, registered in onCreate and unregistered in onDestroy, reruns only the
 * affected Adapt method on Wi-Fi, network, location-provider and volume broadcasts. Hardware
 * volume keys are intercepted to step the music stream by two.
 */
package app.velrovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

public class RequirementsActivity extends ActionBarActivity {

    /**
     * Application context, used for system services, the mobile-data, Wi-Fi and GPS checks, and
     * the refresh toast.
     */
    private Context context;
    /**
     * Used only for hasSystemFeature checks, which decide whether a row falls into the red "not
     * available" state.
     */
    private PackageManager packageManager;

    /**
     * Kept in a field so onDestroy can unregister the very instance that onCreate registered.
     */
    private UpdateReceiver updateReceiver;

    private Button back;

    // Listed elements on screen
    private RelativeLayout wifi_state;
    /**
     * Each capability uses the same five views: a clickable coloured state row, its label, an
     * enable button, an info panel the row toggles, and an icon that shows whether that panel is
     * open.
     */
    private TextView wifi;
    private TextView wifi_enable;
    private RelativeLayout wifi_info;
    private ImageView wifi_plus;

    private RelativeLayout wifi_3g_state;
    private TextView wifi_3g;
    private TextView wifi_3g_enable;
    private RelativeLayout wifi_3g_info;
    private ImageView wifi_3g_plus;

    private RelativeLayout gps_state;
    private TextView gps;
    private TextView gps_enable;
    private RelativeLayout gps_info;
    private ImageView gps_plus;

    private RelativeLayout compass_state;
    private TextView compass;
    private TextView compass_enable;
    private RelativeLayout compass_info;
    private ImageView compass_plus;

    private RelativeLayout output_state;
    private TextView output;
    private TextView output_enable;
    private RelativeLayout output_info;
    private ImageView output_plus;

    private RelativeLayout accel_state;
    private TextView accel;
    private TextView accel_enable;
    private RelativeLayout accel_info;
    private ImageView accel_plus;

    private RelativeLayout vibrator_state;
    private TextView vibrator;
    private TextView vibrator_enable;
    private RelativeLayout vibrator_info;
    private ImageView vibrator_plus;

    // Different background colors
    private int bg_no = -0x450000; // red
    private int bg_nok = -0x77BC; // orange
    /**
     * These three values are passed to setBackgroundColor, and each Adapt method paints both the
     * state row and its info panel with the same one so they always match.
     */
    private int bg_ok = -0xFF4500; // green

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getUI, otherwise findViewById would find nothing and every
        // view field would be null.
        setContentView(R.layout.activity_requirements);

        context = getApplicationContext();
        packageManager = context.getPackageManager();

        // The Up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Add return parent activity

        // getUI has to run first because every Adapt method called by RefreshUI dereferences the
        // view fields it fills.
        getUI();
        RefreshUI();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whatever activity started it.
                finish();
            }
        });

        // Add broadcastreceiver to change UI dynamically
        IntentFilter intentFilter = new IntentFilter();
        // Wi-Fi state and network state changes both lead to AdaptWIFI, and the provider change
        // leads to AdaptGPS.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The volume action is given as a plain string, and UpdateReceiver matches it with the
        // same literal, so both places must stay identical.
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        // Create broadcastreceiver
        updateReceiver = new UpdateReceiver();
        // Registered for the whole life of the activity rather than only while resumed; the
        // matching unregister is in onDestroy.
        registerReceiver(updateReceiver, intentFilter);

    }

    // Get the UI view elements
    public void getUI(){
        // Each id must exist in activity_requirements; findViewById returns null for an id that is
        // not in the inflated layout.
        back = (Button) findViewById(R.id.back_button);

        wifi_state = (RelativeLayout) findViewById(R.id.state_wifi);
        wifi = (TextView) findViewById(R.id.wifi);
        wifi_enable = (TextView) findViewById(R.id.wifi_enable);
        wifi_info = (RelativeLayout) findViewById(R.id.wifi_info);
        wifi_plus = (ImageView) findViewById(R.id.wifi_plus);

        wifi_3g_state = (RelativeLayout) findViewById(R.id.state_3g_wifi);
        wifi_3g = (TextView) findViewById(R.id.wifi_3g);
        wifi_3g_enable = (TextView) findViewById(R.id.wifi_3g_enable);
        wifi_3g_info = (RelativeLayout) findViewById(R.id.wifi_3g_info);
        wifi_3g_plus = (ImageView) findViewById(R.id.wifi_3g_plus);

        gps_state = (RelativeLayout) findViewById(R.id.state_gps);
        gps = (TextView) findViewById(R.id.gps);
        gps_enable = (TextView) findViewById(R.id.gps_enable);
        gps_info = (RelativeLayout) findViewById(R.id.gps_info);
        gps_plus = (ImageView) findViewById(R.id.gps_plus);

        vibrator_state = (RelativeLayout) findViewById(R.id.state_vibrator);
        vibrator = (TextView) findViewById(R.id.vibrator);
        vibrator_enable = (TextView) findViewById(R.id.vibrator_enable);
        vibrator_info = (RelativeLayout) findViewById(R.id.vibrator_info);
        vibrator_plus = (ImageView) findViewById(R.id.vibrator_plus);

        output_state = (RelativeLayout) findViewById(R.id.state_output);
        output = (TextView) findViewById(R.id.output);
        output_enable = (TextView) findViewById(R.id.output_enable);
        output_info = (RelativeLayout) findViewById(R.id.output_info);
        output_plus = (ImageView) findViewById(R.id.output_plus);

        compass_state = (RelativeLayout) findViewById(R.id.state_compass);
        compass = (TextView) findViewById(R.id.compass);
        compass_enable = (TextView) findViewById(R.id.compass_enable);
        compass_info = (RelativeLayout) findViewById(R.id.compass_info);
        compass_plus = (ImageView) findViewById(R.id.compass_plus);

        accel_state = (RelativeLayout) findViewById(R.id.state_accel);
        accel = (TextView) findViewById(R.id.accel);
        accel_enable = (TextView) findViewById(R.id.accel_enable);
        accel_info = (RelativeLayout) findViewById(R.id.accel_info);
        accel_plus = (ImageView) findViewById(R.id.accel_plus);

    }

    /* *****************************************************************************************************
     *                                   WIFI adaption
     *
     * For the 2 wifi : if hasSystemFeature -> check if connected
     * 3 states : not available -> color red
     *            not enabled but wifi available -> color orange and show the enable button
     *            enabled and available -> color green
     */
    public void AdaptWIFI(){

        // The toggle listener is set again on every refresh, replacing the previous one, so
        // repeated calls do not pile up handlers.
        wifi_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only VISIBLE counts as open; a panel that is GONE or INVISIBLE is opened, and
                // the icon swaps to match the new state.
                if(wifi_info.getVisibility() == View.VISIBLE){
                    wifi_info.setVisibility(View.GONE);
                    wifi_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    wifi_info.setVisibility(View.VISIBLE);
                    wifi_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });

        wifi_3g_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wifi_3g_info.getVisibility() == View.VISIBLE){
                    wifi_3g_info.setVisibility(View.GONE);
                    wifi_3g_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    wifi_3g_info.setVisibility(View.VISIBLE);
                    wifi_3g_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });

        // Both the Wi-Fi row and the mobile-data row depend on this single feature check, so a
        // device without Wi-Fi shows both in red.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            Boolean isWifi = UtilitiesFunctions.isConnectedWifi(context);
            Boolean is3G = UtilitiesFunctions.isConnectedMobile(context);

            // The four branches cover every combination of the two flags, so exactly one runs. A
            // connected link gets green with its enable button hidden, a disconnected one gets
            // orange with the button shown; for example, Wi-Fi on and mobile off takes the second
            // branch, giving a green Wi-Fi row and an orange mobile row.
            if(isWifi && is3G){ // Connected to both
                wifi_state.setBackgroundColor(bg_ok);
                wifi_3g_state.setBackgroundColor(bg_ok);
                wifi_info.setBackgroundColor(bg_ok);
                wifi_3g_info.setBackgroundColor(bg_ok);
                wifi.setText(getString(R.string.require_wifi_ok));
                wifi_3g.setText(getString(R.string.require_3g_ok));
                wifi_enable.setVisibility(View.GONE);
                wifi_3g_enable.setVisibility(View.GONE);
            }else if(isWifi && !is3G){
                wifi_state.setBackgroundColor(bg_ok);
                wifi_info.setBackgroundColor(bg_ok);
                wifi.setText(getString(R.string.require_wifi_ok));
                wifi_enable.setVisibility(View.GONE);

                wifi_3g_state.setBackgroundColor(bg_nok);
                wifi_3g_info.setBackgroundColor(bg_nok);
                wifi_3g.setText(getString(R.string.require_3g_nok));
                wifi_3g_enable.setVisibility(View.VISIBLE);
            }else if(!isWifi && is3G){
                wifi_state.setBackgroundColor(bg_nok);
                wifi_info.setBackgroundColor(bg_nok);
                wifi.setText(getString(R.string.require_wifi_nok));
                wifi_enable.setVisibility(View.VISIBLE);

                wifi_3g_state.setBackgroundColor(bg_ok);
                wifi_3g_info.setBackgroundColor(bg_ok);
                wifi_3g.setText(getString(R.string.require_3g_ok));
                wifi_3g_enable.setVisibility(View.GONE);
            }else if(!isWifi && !is3G){
                wifi_state.setBackgroundColor(bg_nok);
                wifi_info.setBackgroundColor(bg_nok);
                wifi.setText(getString(R.string.require_wifi_nok));
                wifi_enable.setVisibility(View.VISIBLE);

                wifi_3g_state.setBackgroundColor(bg_nok);
                wifi_3g_info.setBackgroundColor(bg_nok);
                wifi_3g.setText(getString(R.string.require_3g_nok));
                wifi_3g_enable.setVisibility(View.VISIBLE);
            }

            // The enable listeners are attached whatever the connection state; when a button is
            // hidden it simply cannot be clicked.
            wifi_enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

            wifi_3g_enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mobile-data row's button opens the data roaming settings screen.
                    startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                }
            });

        }else{
            // In the red case only the backgrounds change, so the labels and enable buttons keep
            // whatever the layout or an earlier refresh left in them.
            wifi_state.setBackgroundColor(bg_no);
            wifi_3g_state.setBackgroundColor(bg_no);
            wifi_3g_info.setBackgroundColor(bg_no);
            wifi_info.setBackgroundColor(bg_no);
        }



    }


    /* *****************************************************************************************************
     *                                   GPS adaption
     *
     * 3 states : not available -> color red
     *            not enabled -> color orange and show the enable button
     *            enabled -> color green
     */
    public void AdaptGPS(){

        gps_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gps_info.getVisibility() == View.VISIBLE){
                    gps_info.setVisibility(View.GONE);
                    gps_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    gps_info.setVisibility(View.VISIBLE);
                    gps_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });

        // Without the GPS feature the row is red; with it, the current enabled state picks green
        // or orange.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {

            // isGPSEnabled is queried once for this test and again in the else-if, so both
            // branches read live state.
            if(UtilitiesFunctions.isGPSEnabled(context)){ // Enabled
                gps.setText(getString(R.string.require_gps_ok));
                gps_state.setBackgroundColor(bg_ok);
                gps_info.setBackgroundColor(bg_ok);
                // Hiding the button is enough in the green case; a listener set during an earlier
                // orange pass stays attached but cannot be reached.
                gps_enable.setVisibility(View.GONE);

            }else if(!UtilitiesFunctions.isGPSEnabled(context)){ // Not enable = nok
                gps.setText(getString(R.string.require_gps_nok));
                gps_state.setBackgroundColor(bg_nok);
                gps_info.setBackgroundColor(bg_nok);
                gps_enable.setVisibility(View.VISIBLE);

                gps_enable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system location settings; when the user returns, onResume
                        // refreshes the row, and the provider broadcast can also update it first.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                });
            }

        }else{
            gps_state.setBackgroundColor(bg_no);
            gps_info.setBackgroundColor(bg_no);
        }

    }

    /* ********************************************************************************************
     *                                  Vibrator adaption
     *
     * Check if vibrator available
     */

    public void AdaptVibrator(){

        vibrator_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vibrator_info.getVisibility() == View.VISIBLE){
                    vibrator_info.setVisibility(View.GONE);
                    vibrator_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    vibrator_info.setVisibility(View.VISIBLE);
                    vibrator_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });

        // Unlike the other hardware rows, the red state here comes from the service lookup
        // returning null and not from a hasSystemFeature check.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // Create vibrator object

        if(v != null){
           // A vibrator service that reports no vibrator gives orange with the enable button
           // shown.
           if(v.hasVibrator()){ // Vibrator available
               vibrator.setText(getString(R.string.required_vibrator_ok));
               vibrator_state.setBackgroundColor(bg_ok);
               vibrator_info.setBackgroundColor(bg_ok);
               vibrator_enable.setVisibility(View.GONE);
            }else{
                vibrator.setText(getString(R.string.require_vibrator_nok));
                vibrator_state.setBackgroundColor(bg_nok);
                vibrator_info.setBackgroundColor(bg_nok);
                 vibrator_enable.setVisibility(View.VISIBLE);
            }
        }else{
            vibrator_state.setBackgroundColor(bg_no);
            vibrator_info.setBackgroundColor(bg_no);
       }

    }

    /* ***********************************************************************************************
     *       AdaptOutput()
     *
     * Check if audio output is available
     */
    public void AdaptOutput(){
        output_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(output_info.getVisibility() == View.VISIBLE){
                    output_info.setVisibility(View.GONE);
                    output_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    output_info.setVisibility(View.VISIBLE);
                    output_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });


        // Declared final so the anonymous enable listener below can capture it and change the
        // volume later.
        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(audio != null){
            // Only the music stream is read, the same stream onKeyDown adjusts.
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // The threshold is strict: a volume of 5 shows orange and 6 shows green.
            if(volume > 5){
                output_state.setBackgroundColor(bg_ok);
                output_info.setBackgroundColor(bg_ok);
                output.setText(getString(R.string.require_output_ok));
                output_enable.setVisibility(View.GONE);
            }else{
                output_state.setBackgroundColor(bg_nok);
                output_info.setBackgroundColor(bg_nok);
                output_enable.setVisibility(View.VISIBLE);
                output.setText(getString(R.string.require_output_nok));

                // The listener is set only on the orange path, and a later green pass hides the
                // button instead of removing it.
                output_enable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the music volume to 10 and plays a feedback sound. RefreshUI then
                        // repaints every row, so the output row turns green if the stream now
                        // holds a value above 5.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, AudioManager.FLAG_PLAY_SOUND);
                        RefreshUI();
                    }
                });
            }
        }else{
            output_state.setBackgroundColor(bg_no);
            output_info.setBackgroundColor(bg_no);
        }

    }

    /* ********************************************************************************************
     *      AdaptCompass
     *
     * Check if compass available
     */
    public void AdaptCompass(){
        compass_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(compass_info.getVisibility() == View.VISIBLE){
                    compass_info.setVisibility(View.GONE);
                    compass_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    compass_info.setVisibility(View.VISIBLE);
                    compass_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });
        // Two levels: no compass feature gives red, a declared feature with no default
        // magnetic-field sensor gives orange, and a sensor found gives green.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)){
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor returns null when no sensor of that type exists, which is what the
            // check below relies on.
            Sensor magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            if (magnetometerSensor != null) {
                compass.setText(getString(R.string.require_compass_ok));
                compass_state.setBackgroundColor(bg_ok);
                compass_info.setBackgroundColor(bg_ok);
                compass_enable.setVisibility(View.GONE);
            }else{
                compass.setText(getString(R.string.require_compass_nok));
                compass_state.setBackgroundColor(bg_nok);
                compass_info.setBackgroundColor(bg_nok);
                compass_enable.setVisibility(View.VISIBLE);
            }
        }else{
            compass_state.setBackgroundColor(bg_no);
            compass_info.setBackgroundColor(bg_no);
        }
    }

    /* *********************************************************************************************
     *      AdaptAccelerometer
     *
     *  Check if accelerometer available
     */
    public void AdaptAccelerometer(){
        accel_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(accel_info.getVisibility() == View.VISIBLE){
                    accel_info.setVisibility(View.GONE);
                    accel_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_neg));
                }else{
                    accel_info.setVisibility(View.VISIBLE);
                    accel_plus.setImageDrawable(getResources().getDrawable(R.mipmap.loupe_moins_neg));
                }
            }
        });
        // Same three-way logic as the compass row: the feature flag decides red, and a null
        // default accelerometer sensor decides orange over green.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)){
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(accelerometerSensor != null){
                accel.setText(getString(R.string.require_accel_ok));
                accel_state.setBackgroundColor(bg_ok);
                accel_info.setBackgroundColor(bg_ok);
                accel_enable.setVisibility(View.GONE);
            }else{
                accel.setText(getString(R.string.require_accel_nok));
                accel_state.setBackgroundColor(bg_nok);
                accel_info.setBackgroundColor(bg_nok);
                accel_enable.setVisibility(View.VISIBLE);
            }
        }else{
            accel_state.setBackgroundColor(bg_no);
            accel_info.setBackgroundColor(bg_no);
        }
    }

    /* **********************************************************************************************
    *                   RefreshUI()
    *
    * Method to refresh the all UI (state, info, colors of the elements)
    */
    public void RefreshUI(){
        // Each Adapt method touches only its own capability's views, so the order of these calls
        // does not change the result.
        AdaptWIFI();
        AdaptGPS();
        AdaptOutput();
        AdaptVibrator();
        AdaptCompass();
        AdaptAccelerometer();
    }

    // Refresh UI when coming back to the activity
    @Override
    protected void onResume(){
        super.onResume();
        // Runs after returning from a settings screen opened by an enable button, so changes made
        // there show at once. On first start it runs right after the RefreshUI in onCreate, so the
        // rows are painted twice.
        RefreshUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_requirement, menu);
        // Returning true makes the menu, including the refresh item handled below, appear in the
        // action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here (Home/Up button and refresh).
        switch (item.getItemId()){
            case android.R.id.home:
                // Same effect as the back button: the activity closes.
                finish();
                break;
            case R.id.refresh:
                // Repaints every row and then shows a very short fly-in toast confirming the
                // refresh.
                RefreshUI();
                SuperToast t = new SuperToast(context);
                t.setAnimations(SuperToast.Animations.FLYIN);
                t.setBackground(SuperToast.Background.BLUE);
                t.setDuration(SuperToast.Duration.VERY_SHORT);
                t.setText(getString(R.string.action_refreshed));
                t.show();
                break;
        }

        // Both handled items still fall through to the superclass, so the method returns the
        // superclass result and not true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two calls must stay together.
        unregisterReceiver(updateReceiver);
    }


    /**
     * A non-static inner class, so it can call this activity's Adapt methods and update its views
     * directly.
     */
    public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){ // Refresh automatically the UI on wifi, location and volume changes

            // Each action reruns only the Adapt method for the capability it concerns, instead of
            // a full RefreshUI; any action not listed falls through and does nothing.
            if(intent.getAction().contentEquals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                AdaptWIFI();
            }else if(intent.getAction().contentEquals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){ // for enable/disable 3G
                // Network state changes also cover mobile data going up or down, which is why they
                // repaint the Wi-Fi and mobile rows too.
                AdaptWIFI();
            }else if(intent.getAction().contentEquals(LocationManager.PROVIDERS_CHANGED_ACTION)){
                AdaptGPS();
            }else if(intent.getAction().contentEquals("android.media.VOLUME_CHANGED_ACTION")){
                // Picks up volume changes made by the keys in onKeyDown, by the output enable
                // button, or from outside the app.
                AdaptOutput();
            }
        }
    }

    // Trap up/down key pressed and change only multimedia volume and don't show UI
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Looked up on each key press; only the two volume keys use the result.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Raises the music stream by two steps, for example from 4 to 6, which takes the
                // output row above its threshold of 5 once AdaptOutput runs again. FLAG_SHOW_UI is
                // not passed, so the system volume panel stays hidden.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 2, AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Lowers the music stream by two steps, for example from 6 to 4, which would turn
                // the output row orange on the next AdaptOutput.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 2, AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                // Every other key gets the default activity handling.
                return super.onKeyDown(keyCode, event);

        }
        // Returning true consumes the volume key, so the system does not also apply its own volume
        // change.
        return true;
    }

}
