/*
 * Home screen that seeds default preferences, starts the upload service with the tracking setting,
 * sends device details to the server once, and shows any server info message as a dialog. On every
 * resume it wires the three navigation buttons and asks the server whether the user is logged in,
 * then relabels or hides the connect button from the answer. Wifi state broadcasts repeat that
 * login check. Background results come back through listeners and are moved onto the UI thread
 * before any view is touched. onDestroy stops the service and unregisters the receiver that
 * onCreate set up, so those two steps must stay paired.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.velrovel.APIResponse.ApiResponseInfoMessage;
import app.velrovel.ApiCall.ApiCallInfoMessage;
import app.velrovel.ApiCall.ApiCallUserLoggedIn;
import app.velrovel.library.JSONParser;
import app.velrovel.library.Tools;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	Button btn_connect;
	Button btn_mygames;
	Button btn_nearme;
	/**
	 * Static, so it outlives this activity instance within the process; it is set to 1 after the
	 * first welcome crouton, so later logged-in results do not show the welcome again.
	 */
	public static int croutonShowed = 0;

	/**
	 * Kept so that onDestroy stops the same service that onCreate started.
	 */
	private Intent mMyNetworkServiceIntent;
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the tracking value is read below, so a first launch already finds "db"
		// there; apply() updates the in-memory preferences at once, which makes the "off" fallback
		// apply only if the key is missing.
		CheckPrefs();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mMyNetworkServiceIntent = new Intent(this, MyNetworkService.class);
		// The service enables uploads only when this extra equals "db", so "off" or any other
		// value turns them off.
		mMyNetworkServiceIntent.putExtra("settings_tracking", prefs.getString("settings_tracking", "off"));
		startService(mMyNetworkServiceIntent);

		setContentView(R.layout.activity_main);

		try {
			// On a NameNotFoundException for the app's own package, the label falls back to the
			// French "undefined version" text below.
			String version = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;

			((TextView) findViewById(R.id.versionInfo)).setText("v" + version);
		} catch (PackageManager.NameNotFoundException e) {
			((TextView) findViewById(R.id.versionInfo))
					.setText("version indéfinie");
		}
		
		// The header is sent only when Tools.isInternet(this, 1) returns true; the task's result
		// is ignored.
		if (Tools.isInternet(MainActivity.this, 1)) {
			SendHeaderToServer send = new SendHeaderToServer();
			send.execute((Void) null);
		}
		// The callback wraps its work in runOnUiThread so that DisplayMessage builds its dialog on
		// the main thread; a null result shows nothing.
		ApiCallInfoMessage.ResultListener resultListener = new ApiCallInfoMessage.ResultListener() {
			@Override
			public void onApiCallInfoMessagePostExecute(final ApiResponseInfoMessage result) {
				runOnUiThread(new Runnable() {
					  public void run() {
			if (result != null) {
				DisplayMessage(result);
			}	}
				});
			}
		};

		new ApiCallInfoMessage(resultListener, this).execute();
		TelephonyManager tm = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the presence of a number is logged, never the number itself.
		if (tm.getLine1Number() != null && !tm.getLine1Number().equals("")) {
			Log.i("NUMBER PHONE : ", "known");
		}
		// Both wifi actions lead to verifyLoginState in UpdateReceiver, so a connectivity change
		// refreshes the connect button.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");

		updateReceiver = new UpdateReceiver();
		registerReceiver(updateReceiver, intentFilter);

	}

	/**
	 * Writes a default only for keys that are absent, so values the user has chosen survive every
	 * launch. For example, a first launch stores tracking "db", media play "wifi" and the step
	 * sound off. This method also assigns the prefs field.
	 */
	public void CheckPrefs() {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (!prefs.contains("settings_vibration")) {
			prefs.edit().putBoolean("settings_vibration", true).apply();
		}
		if (!prefs.contains("settings_sons")) {
			prefs.edit().putBoolean("settings_sons", true).apply();
		}
		if (!prefs.contains("settings_tracking")) {
			prefs.edit().putString("settings_tracking", "db").apply();
		}
		if (!prefs.contains("settings_url_base")) {
			prefs.edit()
					.putString("settings_url_base", UtilitiesFunctions.DEFAULT_URL_BASE)
					.apply();
		}
		
		if (!prefs.contains("settings_tracking_default")) {
			prefs.edit()
					.putBoolean("settings_tracking_default", true)
					.apply();
		}
		if (!prefs.contains("settings_media_play")) {
			prefs.edit()
					.putString("settings_media_play","wifi")
					.apply();
		}
		
		if (!prefs.contains("settings_declenchement")) {
			prefs.edit()
			.putBoolean("settings_declenchement", false)
			.apply();
		}
		
		if (!prefs.contains("settings_step_notif")) {
			prefs.edit()
			.putBoolean("settings_step_notif", true)
			.apply();
		}
		
		if (!prefs.contains("settings_step_vibration")) {
			prefs.edit()
			.putBoolean("settings_step_vibration", true)
			.apply();
		}
		
		if (!prefs.contains("settings_step_sons")) {
			prefs.edit()
			.putBoolean("settings_step_sons", false)
			.apply();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views are looked up and listeners set on every resume rather than once; setting a
		// listener again replaces the earlier one.
		btn_connect = (Button) findViewById(R.id.btnShowConnect);
		btn_mygames = (Button) findViewById(R.id.mygames);
		btn_nearme = (Button) findViewById(R.id.neargames);
		btn_mygames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this,
						GameListActivity.class);
				startActivity(i);
			}
		});

		btn_nearme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this,
						GameMapActivity.class);
				startActivity(i);
			}
		});

		// Affectation de l'évènement lorsque l'on clique sur le bouton
		btn_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(MainActivity.this,
						UserLoginManagerActivity.class);
				startActivity(i);
			}
		});
		// showCrouton reads the user's first and last names from this instance.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		verifyLoginState();
	}
	
	/**
	 * Runs the logged-in check in the background. NOT_LOGGED_IN shows the button labelled login.
	 * LOGGED_IN shows it labelled logout, plus the one-time welcome. NO_INTERNET and CANCELLED
	 * hide the button. Any other result leaves it unchanged.
	 */
	public void verifyLoginState() {
		ApiCallUserLoggedIn.ResultListener resultListener = new ApiCallUserLoggedIn.ResultListener() {
			@Override
			public void onApiCallUserLoggedInPostExecute(final ApiCallUserLoggedIn.Result result) {
				runOnUiThread(new Runnable() {
					  public void run() {
			if (result == ApiCallUserLoggedIn.Result.NOT_LOGGED_IN) {
				// Changement du texte du bouton
				btn_connect.setText(R.string.login);
				btn_connect.setVisibility(View.VISIBLE);
			} else if (result == ApiCallUserLoggedIn.Result.LOGGED_IN) {
				// This check and the set below both run on the UI thread, so two results arriving
				// together still show at most one welcome.
				if (MainActivity.croutonShowed == 0) {
					showCrouton();
					MainActivity.croutonShowed = 1;
				}
				btn_connect.setText(R.string.logout);
				btn_connect.setVisibility(View.VISIBLE);
			} else if (result == ApiCallUserLoggedIn.Result.NO_INTERNET) {
				btn_connect.setVisibility(View.GONE);
			} else if (result == ApiCallUserLoggedIn.Result.CANCELLED) {
				btn_connect.setVisibility(View.GONE);
			}	}
				});
			}
		};

		new ApiCallUserLoggedIn(resultListener, this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent myIntent = new Intent(this, SettingsActivity.class);
			myIntent.putExtra("caller", "MainActivity");
			startActivity(myIntent);
			break;
		case R.id.requirements:
			Intent i = new Intent(this,RequirementsActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}

		// Returns the superclass result even for items handled here, rather than returning true.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Missing names become empty strings, so with no stored names the text is the welcome word,
	 * two spaces and " !". The crouton is attached to R.id.layout_main.
	 */
	public void showCrouton() {
		String welcome = getString(R.string.welcome) + " "
				+ prefs.getString("user_firstname", "") + " "
				+ prefs.getString("user_lastname", "") + " !";
		Style st = new Style.Builder()
				.setBackgroundColorValue(
						getResources().getColor(R.color.circleButton)).build();
		Crouton.makeText(this, welcome, st, R.id.layout_main).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the service triggers its onDestroy, which makes one last non-looping upload
		// pass.
		stopService(mMyNetworkServiceIntent);
		unregisterReceiver(updateReceiver);
		if (prefsListener != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		}
	}
	
    /**
     * Ignores messages that are null or shorter than 30 characters. Links in the text are made
     * clickable, and the Ok button acts on result.action: NONE does nothing, FINISH closes this
     * activity, and STORE opens this app's store page.
     */
    public void DisplayMessage (final ApiResponseInfoMessage result) {

		String s = result.message;
		if (s == null) return;
		Boolean VideOuTropPetit = s.equals("");
		// A 29-character message is dropped and a 30-character one is shown; an empty string is
		// covered by this check as well.
		if (s.length() < 30) VideOuTropPetit = true;
     if (!VideOuTropPetit) {
         final SpannableString msg = new SpannableString(s);  
         Linkify.addLinks(msg, Linkify.ALL);  // linkify plain text
         AlertDialog.Builder builder = new AlertDialog.Builder(this);    
         builder.setMessage(msg); 
         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 if (result.action == ApiResponseInfoMessage.NONE) {
            		// dont do anything
            	 } else {
            		if (result.action == ApiResponseInfoMessage.FINISH) {
            			// close the app
            			finish();
            		} else if (result.action == ApiResponseInfoMessage.STORE) {
            			// open app market on this app
                		String appPackageName = getPackageName(); 
                		try {
                		    // The market: scheme needs a store app; without a handler,
                		    // ActivityNotFoundException falls back to the https store page.
                		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                		} catch (ActivityNotFoundException anfe) {
                		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                		}
            		}
            	 }
             }
         });

         AlertDialog dialog = builder.create();
         // The link movement method is set after show() because the dialog's message TextView can
         // only be found once the dialog is shown.
         dialog.show();

         ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());    
     }
    }

	UpdateReceiver updateReceiver;

	/**
	 * Posts {"header":{...}} as the form field "data" to the base URL plus
	 * /appandroid/info/get_header. The response is discarded and the task always returns true. If
	 * building the JSON throws, whatever was built so far is still posted.
	 */
	public class SendHeaderToServer extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			String url_result = UtilitiesFunctions.getUrlBase(MainActivity.this.getApplicationContext()) + "/appandroid/info/get_header";
			// On construit le JSON en chaine de caractère à envoyer au serveur
			JSONObject jsonobj = new JSONObject();
			JSONObject header;
			try {
				header = new JSONObject();
				header.put("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				header.put("KEY_DATETIME", Tools.getDate());
				header.put("deviceModel", Build.MODEL);
				header.put("deviceVersion", Build.VERSION.RELEASE);
				header.put("language", Locale.getDefault().getISO3Language());

				jsonobj.put("header", header);

			} catch (JSONException ex) {
				Log.e("", "Error Occurred while building JSON");
				ex.printStackTrace();
			}

			// Create an instance for JSONParser Class
			JSONParser jsonParser = new JSONParser();
			// Send the post parameter
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			Log.e("JSON", "" + jsonobj);
			par.add(new BasicNameValuePair("data", jsonobj.toString()));

			jsonParser.makeHttpRequest(url_result, "POST", par, MainActivity.this.getApplicationContext());

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			return;
		}
	}

	/**
	 * Inner class, so it calls this activity's verifyLoginState; it is registered in onCreate for
	 * the two wifi actions, and both actions trigger the same recheck.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().contentEquals("android.net.wifi.WIFI_STATE_CHANGED")) {
				verifyLoginState();
			} else if (intent.getAction().contentEquals(
					"android.net.wifi.STATE_CHANGE")) {
				verifyLoginState();
			}
		}
	}
}
