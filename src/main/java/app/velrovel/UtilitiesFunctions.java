/*
 * Static helpers that cache nothing: each call reads the base URL from the default shared
 * preferences again, and the network and GPS checks query the system services anew every time.
 */
package app.velrovel;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;

/**
 * Small static helpers: the server's base URL from the settings, the state of the network and of
 * the GPS, and the email check of the registration form.
 */
public class UtilitiesFunctions {

	/**
	 * Used when the setting "settings_url_base" is absent, so every endpoint is built on this base
	 * until the user changes it.
	 */
	public static final String DEFAULT_URL_BASE = "https://www.app-host.example";

	/**
	 * The base URL of the server, as kept in the setting "settings_url_base" (MainActivity.CheckPrefs
	 * writes the same default).
	 */
	public static String getUrlBase(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_url_base", DEFAULT_URL_BASE);
	}

	public static boolean isGPSEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing location service counts as GPS off.
		return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network; the three checks below
		// treat both cases as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnectedMobile(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isEmailValid(String email) {
		// Null gives false instead of an exception; the whole string must match
		// Patterns.EMAIL_ADDRESS, not just a part of it.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
