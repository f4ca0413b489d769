package app.velrovel;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.velrovel.internet.Web;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.stubserver.AppServer;

import com.github.johnpersano.supertoasts.SuperActivityToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of a run under Robolectric: the app's server stand-in on this machine with the
 * app pointed at it, sounds that play, a GPS that is on, and a way to wait for background work.
 */
public class Phone {
	public static AppServer server;

	/**
	 * A fresh phone: the static state that an earlier test left (the database and cookie
	 * singletons, the game page's button, the message queues) goes; then the server stand-in starts
	 * on a free port and settings_url_base points at it.
	 */
	public static AppServer setUp() throws Exception {
		clear(DatabaseHandler.class, "sInstance");
		clear(Web.class, "s_cookieManager");
		GameViewActivity.buttonGameStart = null;
		MainActivity.croutonShowed = 0;
		Crouton.cancelAllCroutons();
		SuperActivityToast.cancelAllSuperActivityToasts();
		server = AppServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("settings_url_base", "http://127.0.0.1:" + server.port()).commit();
		// Gives every media data source a 300 ms duration and no preparation delay, so any sound
		// the app plays can be prepared under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return server;
	}

	/**
	 * Writes null into a static field, private or not; if the field is renamed,
	 * NoSuchFieldException makes setUp fail.
	 */
	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	public static void tearDown() {
		// The null check makes a second call a no-op, so a test that stops the server itself still
		// ends cleanly in @After.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix, as the phone's receiver would give it. */
	public static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Accuracy is 5 m, and both the wall-clock and the elapsed-realtime stamps are set to now;
		// idle() then delivers the simulated fix to listeners.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (background tasks post their results there);
	 * a condition that throws has not come true yet.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is 20 s of real time. Each pass first runs the main looper, then checks the
		// condition, then sleeps 20 ms so background threads can post.
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				// A null result unboxes into a NullPointerException, which is caught and kept like
				// any other exception.
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The last exception, if any, becomes the cause, so a condition that kept throwing shows
		// its reason in the failure.
		throw new AssertionError("timed out waiting", last);
	}
}
