/*
 * Lets the user view and change app settings kept in the default SharedPreferences, then copies
 * the saved values into static flags on other classes. onCreate starts MyNetworkService and binds
 * the widgets with FillUI before AdaptUI loads the stored values into them. Only then does it
 * attach the listeners. The validate button runs SaveChangement, which writes every key, updates
 * the static flags and closes the screen according to the "caller" extra. Choosing a tracking mode
 * other than db while settings_tracking_default is still true raises a confirmation dialog.
 * Tapping a hidden view enough times reveals the test-server checkbox.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

public class SettingsActivity extends ActionBarActivity {
	
	Switch switch_vibrations;
	Switch switch_sons;
	RadioGroup tracking;
	RadioButton tracking_local;
	RadioButton tracking_db;
	RadioButton tracking_off;
	RadioGroup media_play;
	RadioButton media_play_wifi;
	RadioButton media_play_always;
	RadioButton media_play_never;
	Button valider;
	View deblock_hidden;
	Switch switch_declenchement;
	CheckBox step_notif;
	CheckBox step_vibration;
	CheckBox step_sons;
	CheckBox url_test;
	/**
	 * Last countdown toast, kept so that the next tap can cancel it.
	 */
	Toast t;
	SharedPreferences prefs;
	private Intent mMyNetworkServiceIntent;
	
	/**
	 * Taps on the hidden view since the activity was created; it is never reset, so every tap
	 * after the sixth shows "ok" again.
	 */
	private int compteur_clique = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		//Start Network Service
		mMyNetworkServiceIntent = new Intent(SettingsActivity.this, MyNetworkService.class);
		// The service receives the tracking mode as an extra, or "off" when the key was never
		// saved.
		mMyNetworkServiceIntent.putExtra("settings_tracking",  prefs.getString("settings_tracking","off"));
		startService(mMyNetworkServiceIntent);
		
		//Update ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Main Methods
		FillUI();
		// FillUI must run first, because AdaptUI dereferences the widget fields it assigns.
		AdaptUI();	
		
		//Listener for tracking; going back to db, as the notice's "Non" does, asks nothing
		tracking.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The listener is attached only after AdaptUI, so restoring the saved tracking
				// button does not raise the notice. Once the dialog's "Oui" clears the flag, later
				// changes ask nothing.
				if(prefs.getBoolean("settings_tracking_default", false) == true && checkedId != R.id.db){
					ShowNotice();
				}
			}
		});
		
		//Button Validation
		valider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveChangement();
			}
		});
		
		//Button Hidden
		deblock_hidden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				compteur_clique +=1;
				ToastManagement(compteur_clique);
			}
		});
	}
	
	public void FillUI(){

		switch_vibrations = (Switch) findViewById(R.id.switch_vibration);
		switch_sons = (Switch) findViewById(R.id.switch_sons);
		tracking = (RadioGroup) findViewById(R.id.tracking_box);
		tracking_off = (RadioButton) findViewById(R.id.off);
		tracking_local = (RadioButton) findViewById(R.id.local);
		tracking_db = (RadioButton) findViewById(R.id.db);
		media_play = (RadioGroup) findViewById(R.id.media_play);
		media_play_wifi = (RadioButton) findViewById(R.id.media_play_wifi);
		media_play_always = (RadioButton) findViewById(R.id.media_play_always);
		media_play_never = (RadioButton) findViewById(R.id.media_play_never);
		switch_declenchement = (Switch) findViewById(R.id.switch_declenchement);
		step_notif = (CheckBox) findViewById(R.id.step_notif);
		step_sons = (CheckBox) findViewById(R.id.step_sons);
		step_vibration = (CheckBox) findViewById(R.id.step_vibrations);
		url_test = (CheckBox) findViewById(R.id.url_test);
		valider = (Button) findViewById(R.id.valid_settings);
		deblock_hidden = findViewById(R.id.deblock_hidden);
	}
	
	public void AdaptUI(){
		switch_vibrations.setChecked(prefs.getBoolean("settings_vibration", true));
		switch_sons.setChecked(prefs.getBoolean("settings_sons", true));
		
		// The box is ticked only when the stored base URL is exactly the test URL; any other
		// stored value, or none, leaves it clear.
		url_test.setChecked(prefs.getString("settings_url_base", "https://www.games.example").equals("https://test.games.example"));
		
		switch_declenchement.setChecked(prefs.getBoolean("settings_declenchement", false));
		step_vibration.setChecked(prefs.getBoolean("settings_step_vibration", true));
		step_notif.setChecked(prefs.getBoolean("settings_step_notif", true));
		step_sons.setChecked(prefs.getBoolean("settings_step_sons", false));
		
		// A stored string that is none of the three values matches no branch, so no tracking
		// button is checked here; the same holds for media play below.
		String temp = prefs.getString("settings_tracking", "db");
		if(temp.equals("db")){
			tracking_db.setChecked(true);
		}else if(temp.equals("local")){
			tracking_local.setChecked(true);
		}else if(temp.equals("off")){
			tracking_off.setChecked(true);
		}
		
		temp = prefs.getString("settings_media_play", "wifi");
		if(temp.equals("wifi")){
			media_play_wifi.setChecked(true);
		}else if(temp.equals("never")){
			media_play_never.setChecked(true);
		}else if(temp.equals("always")){
			media_play_always.setChecked(true);
		}
				
	}
	
	/**
	 * Each key goes through its own editor and apply call, so the writes are queued asynchronously
	 * rather than committed at once.
	 */
	public void SaveChangement(){
		prefs.edit().putBoolean("settings_vibration", switch_vibrations.isChecked()).apply();
		prefs.edit().putBoolean("settings_sons", switch_sons.isChecked()).apply();
		prefs.edit().putBoolean("settings_declenchement", switch_declenchement.isChecked()).apply();
		prefs.edit().putBoolean("settings_step_vibration", step_vibration.isChecked()).apply();
		prefs.edit().putBoolean("settings_step_sons", step_sons.isChecked()).apply();
		prefs.edit().putBoolean("settings_step_notif", step_notif.isChecked()).apply();
		if(url_test.isChecked()){
			prefs.edit().putString("settings_url_base","https://test.games.example").apply();
		}else{
			prefs.edit().putString("settings_url_base","https://www.games.example").apply();
		}
		
		if(tracking_db.isChecked()){
			prefs.edit().putString("settings_tracking", "db").apply();
		}else if(tracking_local.isChecked()){
			prefs.edit().putString("settings_tracking", "local").apply();
		}else if(tracking_off.isChecked()){
			prefs.edit().putString("settings_tracking", "off").apply();
		}
		
		if(media_play_wifi.isChecked()){
			prefs.edit().putString("settings_media_play", "wifi").apply();
		}else if(media_play_always.isChecked()){
			prefs.edit().putString("settings_media_play", "always").apply();
		}else if(media_play_never.isChecked()){
			prefs.edit().putString("settings_media_play", "never").apply();
		}
		
		
		// Static fields on other classes are set from the same widgets, in step with the values
		// just written.
		GamePlayStepFragment.isSound = switch_sons.isChecked();
		GamePlayStepFragment.isVibrations = switch_vibrations.isChecked();
		GamePlayStepFragment.isStepNotif = step_notif.isChecked();
		GamePlayStepFragment.isStepVibration = step_vibration.isChecked();
		GamePlayStepFragment.isStepSound = step_sons.isChecked();		
		
		// Tracking sets three flags: off clears all of them, local sets only the local database
		// flag, and db sets all three. For example, choosing local gives false, true, false.
		if(tracking_off.isChecked()){
			MyNetworkService.sendToServerIsOk = false;
			GamePlayService.sendToLocalDbIsOk = false;
			GamePlayService.sendToServIsOk = false;
		}else if(tracking_local.isChecked()){
			MyNetworkService.sendToServerIsOk = false;
			GamePlayService.sendToLocalDbIsOk = true;
			GamePlayService.sendToServIsOk = false;
		}else if(tracking_db.isChecked()){
			MyNetworkService.sendToServerIsOk = true;
			GamePlayService.sendToLocalDbIsOk = true;
			GamePlayService.sendToServIsOk = true;
		}
		
		Toast.makeText(getApplicationContext(), getString(R.string.settings_params_saved), Toast.LENGTH_SHORT).show();
		
		
		//retour vers la bonne page (Main ou jeu)
		Intent intent = getIntent();
		// The caller extra decides where the user lands. Main, GamePlay, GameView and Map callers
		// just finish back to themselves, while GameListActivity is finished and started anew; any
		// other caller leaves this screen open.
		Boolean isMain = intent.getStringExtra("caller").equals("MainActivity");
		Boolean isViewGames = intent.getStringExtra("caller").equals("GameListActivity");
		Boolean isStep = intent.getStringExtra("caller").equals("GamePlayActivity");
		Boolean isView = intent.getStringExtra("caller").equals("GameViewActivity");
		Boolean isMap = intent.getStringExtra("caller").equals("MapActivity");

		if(isMain || isStep || isView || isMap){
			finish();
		} else if (isViewGames){
			finish(); 
			Intent newIntent = new Intent(SettingsActivity.this, GameListActivity.class);
			startActivity(newIntent);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate finishes without saving, so unsaved widget changes are
		// lost.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only taps 2 to 5 show a countdown of 6 minus the tap count, so tap 2 shows "encore 4" and
	 * tap 5 shows "encore 1"; the first tap shows nothing. From the sixth tap on, any pending
	 * countdown is cancelled, "ok" is shown and url_test becomes visible.
	 */
	public void ToastManagement (int clique){
		if(clique ==2){
    		AfficheRestant(6-clique);
    	}
    	if(clique ==3){
    		AfficheRestant(6-clique);
    	}
    	if(clique ==4){
    		AfficheRestant(6-clique);
    	}
    	if(clique ==5){
    		AfficheRestant(6-clique);
    	}
    	if(clique > 5){
    		if (t != null){
    			t.cancel();
    		}

			Toast.makeText(getApplicationContext(), "ok", Toast.LENGTH_SHORT).show();
			url_test.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Cancels any countdown still on screen before showing the new one, so rapid taps replace the
	 * toast instead of queueing several.
	 */
	public void AfficheRestant(int num){
		if (t != null){
			t.cancel();
		}

		t = Toast.makeText(getApplicationContext(), "encore "+num, Toast.LENGTH_SHORT);
		t.show();
	}
	
	/* Show notice on tracking change */
    public void ShowNotice() {
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  builder.setTitle(getString(R.string.settings_tracking));
  	  builder.setMessage(getString(R.string.settings_warning_tracking));

  	  // "Oui" clears settings_tracking_default, so later tracking changes no longer open this
  	  // dialog; the chosen button stays checked.
  	  builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
  	    public void onClick(DialogInterface dialog, int which) {
  	    prefs.edit().putBoolean("settings_tracking_default",false).apply();
  	    }
  	  });           
  	  builder.setNegativeButton("Non", new DialogInterface.OnClickListener() { 
  	    public void onClick(DialogInterface dialog, int which) {
  	    	// Rechecking db fires the tracking listener again, but with the db id, so the dialog
  	    	// does not reopen.
  	    	tracking_db.setChecked(true);
  	    }
  	   });

  	    AlertDialog dialog = builder.create();
  	    dialog.show();
  	 }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the service started in onCreate, so the two calls pair over the activity's
		// lifetime.
		stopService(mMyNetworkServiceIntent);	
	}
}
