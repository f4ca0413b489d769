/*
 * Uploads stored locations not yet sent, one POST per row, and marks a row sent when the server
 * answers success 1. A main-thread Handler fires mR 30 s after each start. Each firing starts a
 * worker thread that does the network work and then reposts mR, so a pass is scheduled only after
 * the previous one ends. The static sendToServerIsOk, set from the start intent, decides whether
 * any upload happens. onDestroy clears mR and runs one last pass that does not loop.
 */
package app.velrovel;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import app.velrovel.library.JSONParser;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//Le service réseau envoi les infos de localisation enregistrées en base de données vers le serveur
//et les marque comme envoyées.
public class MyNetworkService extends Service {

	Handler mH;
	/**
	 * Volatile because the worker thread reads it after onDestroy may have set it to null on the
	 * main thread; null stops the loop.
	 */
	volatile Runnable mR;
	/**
	 * Milliseconds between the end of one pass and the next.
	 */
	int delay = 30 * 1000;
	/**
	 * Static, so it is shared across the process; it stays true until a start intent carries a
	 * tracking value other than "db".
	 */
	public static Boolean sendToServerIsOk = true;

	@Override
	public void onCreate() {
		Log.i(getClass().toString(), "onCreate");
		mH = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, or a missing extra leaves the flag unchanged; for
		// example, "off" sets it to false.
		if (intent != null) {
			String tracking = intent.getStringExtra("settings_tracking");

			if (tracking != null)
				sendToServerIsOk = tracking.equals("db");
		}
		// The service is starting, due to a call to startService()
		Log.i(getClass().toString(), "onStartCommand");

		// A new start replaces the loop rather than adding one.
		mH.removeCallbacks(mR);
		mR = new Runnable() {
			@Override
			public void run() {
				sendData(true);
			}
		};
		// The first pass runs after the delay, not immediately.
		mH.postDelayed(mR, delay);

		return START_STICKY; // relance le service s'il est arrêté
	}

	@Override
	public void onDestroy() {
		Log.i(getClass().toString(), "onDestroy");
		super.onDestroy();
		// mR is removed and nulled before the final send, so that worker sees null and does not
		// reschedule.
		mH.removeCallbacks(mR);
		mR = null;
		// envoyer les données restantes en base
		sendData(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not planned");
	}

	/**
	 * loop is true from the timer and false from onDestroy.
	 */
	private void sendData(final boolean loop) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DatabaseHandler db = DatabaseHandler
							.getInstance(MyNetworkService.this.getBaseContext());

					// si l'option est cochée
					if (sendToServerIsOk) {

						// récupération des localisations non envoyées
						ArrayList<TableLocation> results = db
								.getUnsentLocations();

						// A row whose response is null, lacks success or is not 1 stays unsent and
						// is retried on the next pass; an exception ends the remaining rows for
						// this pass.
						for (TableLocation res : results) {
							JSONParser jsonParser = new JSONParser();
							String url_get = UtilitiesFunctions.getUrlBase(MyNetworkService.this
									.getApplicationContext()) + "/appandroid/location/get";

							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("pos_date", Long
									.toString(res.mPosDate)));
							params.add(new BasicNameValuePair("lat",
									Double.toString(res.mLat)));
							params.add(new BasicNameValuePair("lng",
									Double.toString(res.mLng)));
							params.add(new BasicNameValuePair("radius",
									Double.toString(res.mAccuracy)));
							params.add(new BasicNameValuePair("android_id",
									Settings.Secure
											.getString(MyNetworkService.this.getBaseContext().getContentResolver(),
													Settings.Secure.ANDROID_ID)));

							Log.d("",
									"Sending location #"
											+ res.mId
											+ " pos_date: "
											+ Long.toString(res.mPosDate)
											+ " / " + res.mPosDate);
							// sending location through http request (POST)
							JSONObject json = jsonParser.makeHttpRequest(
									url_get, "POST", params,
									MyNetworkService.this.getApplicationContext());

							// check json success tag

							if (json != null && json.has("success")) {
								String json_res = json.getString("success");
								// A non-numeric success value throws NumberFormatException, which
								// is caught below and ends this pass.
								if (Integer.parseInt(json_res) == 1) {
									db.setLocationSent(res);
								}
							}
						}
					}

				} catch (Exception e) {
					// On affiche les erreurs
					e.printStackTrace();
				}
				Runnable r = mR; // null une fois le service détruit : plus de boucle
				if (loop && r != null) {
					// Posting from the worker thread works because mH belongs to the main looper;
					// removing first keeps a single pending copy of r.
					mH.removeCallbacks(r);
					mH.postDelayed(r, delay); // le thread boucle juste après
												// avoir été lancé une première
												// fois
				}
			}
		});

		thread.start();
	}
}
