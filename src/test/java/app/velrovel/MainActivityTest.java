/*
 * Starts the main screen with a known SIM number and checks four things: the version label, that
 * the number never reaches the log, where the two buttons and two menu items lead, and that the
 * connect button settles on the login label.
 */
package app.velrovel;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	public void opensWithVersionButtonsAndMenu() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadowed TelephonyManager reports this number to any code that asks for the line
		// number.
		shadowOf(tm).setLine1Number("+33612345678");
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) a.findViewById(R.id.versionInfo)).getText().toString());
		// the SIM's number stays out of the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Searching for the digits after the country code catches the number whether it is
			// logged with or without its prefix.
			assertFalse(item.msg, item.msg.contains("612345678"));
		}

		((Button) a.findViewById(R.id.mygames)).performClick();
		assertEquals(GameListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		((Button) a.findViewById(R.id.neargames)).performClick();
		assertEquals(GameMapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The connect button's label follows a server check answered on the main looper; after the
		// fresh state from Phone.setUp, nobody is logged in.
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.btn_connect.getText().toString().equals(a.getString(R.string.login));
			}
		});

		shadowOf(a).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen learns which screen opened it through the caller extra.
		assertEquals("MainActivity", settings.getStringExtra("caller"));
		shadowOf(a).clickMenuItem(R.id.requirements);
		assertEquals(RequirementsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
