/*
 * Checks three parts of the app against shadowed phone state. The settings screen must save its
 * toggles and its tracking, media and server choices, then reopen showing them. The requirements
 * screen must colour each row from the network, GPS, sound, vibrator and sensors, and step the
 * music volume. AppIntentService must relay its input as an ordered broadcast. The phone helper
 * sets the shadowed services the requirements screen reads, so it runs before the screen is built
 * or refreshed.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.velrovel.intent_service.AppIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRequirementsTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	public void settingsSaveShowNoticeUnlockTestServerAndRestartTheList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With the tracking default on, choosing local tracking shows the notice; accepting the
		// notice clears the default.
		prefs.edit().putBoolean("settings_tracking_default", true).commit();
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// Opening settings from the list finishes the list and passes its name as caller;
		// validating settings later starts a new list.
		shadowOf(list).clickMenuItem(R.id.settings);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("GameListActivity", open.getStringExtra("caller"));
		assertTrue(list.isFinishing());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

		int[] toggles = { R.id.switch_vibration, R.id.switch_sons, R.id.switch_declenchement, R.id.step_notif, R.id.step_sons, R.id.step_vibrations };
		// Each toggle is flipped from whatever it showed, so the later check holds whatever the
		// defaults are.
		boolean[] was = new boolean[toggles.length];
		for (int i = 0; i < toggles.length; i++) {
			CompoundButton b = (CompoundButton) settings.findViewById(toggles[i]);
			was[i] = b.isChecked();
			b.setChecked(!was[i]);
		}
		((CompoundButton) settings.findViewById(R.id.media_play_never)).setChecked(true);
		// the tracking notice until it is accepted
		((CompoundButton) settings.findViewById(R.id.local)).setChecked(true);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.settings_warning_tracking), shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(prefs.getBoolean("settings_tracking_default", true));
		((CompoundButton) settings.findViewById(R.id.off)).setChecked(true);
		// Once accepted, the notice is not shown again: choosing off leaves the same dialog as the
		// latest one.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		// the test-server box after six taps
		View url = settings.findViewById(R.id.url_test);
		// Five taps leave the test-server option hidden; the sixth makes it visible.
		for (int i = 0; i < 5; i++) {
			settings.findViewById(R.id.deblock_hidden).performClick();
		}
		assertEquals(View.GONE, url.getVisibility());
		settings.findViewById(R.id.deblock_hidden).performClick();
		assertEquals(View.VISIBLE, url.getVisibility());
		((CompoundButton) url).setChecked(true);

		settings.findViewById(R.id.valid_settings).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(GameListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("off", prefs.getString("settings_tracking", null));
		assertEquals("never", prefs.getString("settings_media_play", null));
		assertEquals("https://test.games.example", prefs.getString("settings_url_base", null));

		// A new screen from the same intent reads the saved preferences, so every toggle must be
		// the opposite of its first value.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		for (int i = 0; i < toggles.length; i++) {
			assertEquals(!was[i], ((CompoundButton) again.findViewById(toggles[i])).isChecked());
		}
		assertTrue(((CompoundButton) again.findViewById(R.id.off)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.media_play_never)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.url_test)).isChecked());
	}

	/**
	 * Row colours are compared as exact ARGB values; rows() writes ? for any other colour.
	 */
	private static final int OK = 0xFF00BB00, NOK = 0xFFFF8844;

	/** The colour and text of each row: wifi, mobile, GPS, sound, vibrator, compass, accelerometer. */
	private static String rows(RequirementsActivity a) {
		int[][] rows = { { R.id.state_wifi, R.id.wifi }, { R.id.state_3g_wifi, R.id.wifi_3g }, { R.id.state_gps, R.id.gps },
				{ R.id.state_output, R.id.output }, { R.id.state_vibrator, R.id.vibrator }, { R.id.state_compass, R.id.compass },
				{ R.id.state_accel, R.id.accel } };
		StringBuilder sb = new StringBuilder();
		for (int[] row : rows) {
			// Each state view's background must be a ColorDrawable, or the cast throws
			// ClassCastException.
			int colour = ((ColorDrawable) a.findViewById(row[0]).getBackground()).getColor();
			// For example, a wifi row with the OK colour and the text Wi-Fi connecté gives the
			// line "ok Wi-Fi connecté".
			sb.append(colour == OK ? "ok " : colour == NOK ? "nok " : "? ").append(((TextView) a.findViewById(row[1])).getText()).append('\n');
		}
		return sb.toString();
	}

	private void phone(int network, boolean gps, boolean vibrator, int sensor) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected network of the given ConnectivityManager type the only active one, so
		// the wifi and mobile rows never both read ok.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(vibrator);
		// Sensors are only ever added. After the second call, both the magnetic-field sensor and
		// the accelerometer exist, which is why the compass row stays ok.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(sensor));
	}

	@Test
	public void requirementRowsFollowThePhoneAndVolumeKeysStepTheMusic() {
		for (String feature : new String[] { PackageManager.FEATURE_WIFI, PackageManager.FEATURE_LOCATION_GPS,
				PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_ACCELEROMETER }) {
			shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		}
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A music volume of 4 is expected to read as too low in both checks.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		phone(ConnectivityManager.TYPE_WIFI, false, true, Sensor.TYPE_MAGNETIC_FIELD);
		RequirementsActivity a = Robolectric.buildActivity(RequirementsActivity.class).setup().get();
		assertEquals("ok Wi-Fi connecté\nnok Données mobiles non connectées\nnok GPS désactivé\nnok Volume trop faible\n"
				+ "ok " + a.getString(R.string.required_vibrator_ok) + "\nok Boussole disponible\nnok Pas d'accéléromètre\n", rows(a));

		phone(ConnectivityManager.TYPE_MOBILE, true, false, Sensor.TYPE_ACCELEROMETER);
		// Refresh re-reads the phone state on the same screen, without rebuilding it.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertEquals("nok Wi-Fi non connecté\nok Données mobiles connectées\nok GPS activé\nnok Volume trop faible\n"
				+ "nok Pas de vibreur\nok Boussole disponible\nok Accéléromètre disponible\n", rows(a));

		// onKeyDown must report the key as handled. Each key press moves the music volume by 2
		// here: 4 to 6, then back to 4.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// output_enable sets the volume to 10, after which the sound row reads as on and ok.
		a.findViewById(R.id.output_enable).performClick();
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(rows(a).contains("ok Son activé\n"));
	}

	@Test
	public void intentServiceRelaysAsOrderedBroadcastToTheTarget() {
		final List<Intent> got = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(AppIntentService.ACTION_FOR_FRAG);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Ordered broadcasts reach higher priorities first, so the receiver at 2 runs before the
		// one at 1.
		filter.setPriority(2);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
				abortBroadcast();
			}
		}, filter);
		// The copy keeps the action, category and priority; its priority is then lowered to 1.
		IntentFilter later = new IntentFilter(filter);
		later.setPriority(1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, later);

		// Only the target, sender and DATA2 are given. DATA1 and DATA3 come back as -1, not the 0
		// default the reads below pass to getIntExtra, so the service sets them.
		Intent in = new Intent(app, AppIntentService.class).putExtra(AppIntentService.EXTRA_KEY_TARGET, AppIntentService.ACTION_FOR_FRAG)
				.putExtra(AppIntentService.EXTRA_KEY_SENDER, "step").putExtra(AppIntentService.EXTRA_KEY_DATA2, 42);
		// handleIntent runs the service's work on the test thread; idle() then delivers the
		// broadcast to the receivers.
		Robolectric.buildIntentService(AppIntentService.class, in).create().handleIntent();
		Phone.idle();
		// the first receiver ends the ordered broadcast: the second never gets it
		assertEquals(1, got.size());
		Intent out = got.get(0);
		assertEquals("step", out.getStringExtra(AppIntentService.EXTRA_KEY_SENDER));
		assertEquals(-1, out.getIntExtra(AppIntentService.EXTRA_KEY_DATA1, 0));
		assertEquals(42, out.getIntExtra(AppIntentService.EXTRA_KEY_DATA2, 0));
		assertEquals(-1, out.getIntExtra(AppIntentService.EXTRA_KEY_DATA3, 0));
	}
}
