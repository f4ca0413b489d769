package app.velrovel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Fills the form (last name, first name, email, password, again), sends it and reads the card it shows. */
	private static String register(UserRegisterActivity a, String... fields) {
		// The ids follow the order of the fields, so every call must pass at least five strings;
		// fewer throws ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.register_lastname, R.id.register_firstname, R.id.register_email, R.id.register_password, R.id.register_password2 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(fields[i]);
		}
		ViewGroup cards = (ViewGroup) a.findViewById(R.id.card_container);
		// Counting the cards before the click lets one screen be reused for many sends: each send
		// must add exactly one card, found at index before. For example, the third send on a
		// screen reads child 2.
		int before = cards.getChildCount();
		a.findViewById(R.id.register_ok).performClick();
		Phone.idle();
		assertEquals(before + 1, cards.getChildCount());
		// The card's text sits in the toast library's message view, so the returned string is the
		// message as the user sees it.
		return ((TextView) cards.getChildAt(before).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview)).getText().toString();
	}

	@Test
	public void loggedOutShowsBothWaysAndRegistrationChecksTheForm() throws Exception {
		final UserLoginManagerActivity login = Robolectric.buildActivity(UserLoginManagerActivity.class).setup().get();
		// The fragments are added only after a background check answers on the main looper, so the
		// test waits for both tags before asserting visibility.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD") != null
						&& login.getSupportFragmentManager().findFragmentByTag("TAG_FACEBOOK") != null;
			}
		});
		assertTrue(login.getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD").isVisible());
		assertTrue(login.getSupportFragmentManager().findFragmentByTag("TAG_FACEBOOK").isVisible());
		login.findViewById(R.id.login_register_button).performClick();
		// The click only records an intent; the register screen is then built from that same
		// intent, so it gets whatever the login screen put in it.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(UserRegisterActivity.class.getName(), next.getComponent().getClassName());
		UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class, next).setup().get();

		ConnectivityManager cm = (ConnectivityManager) reg.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network stands for no connection. The saved info is restored two lines
		// down so that the later cases get past the connection check and reach the form checks.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(reg.getString(R.string.reg_no_connection), register(reg, "Durand", "Léa", "lea@example.org", "pw123456", "pw123456"));
		shadowOf(cm).setActiveNetworkInfo(network);
		// A last name of 66 characters is expected to be refused as too long.
		char[] longName = new char[66];
		Arrays.fill(longName, 'a');
		assertEquals(reg.getString(R.string.reg_one_field_empty), register(reg, "Durand", "", "lea@example.org", "pw123456", "pw123456"));
		assertEquals(reg.getString(R.string.reg_too_long), register(reg, new String(longName), "Léa", "lea@example.org", "pw123456", "pw123456"));
		assertEquals(reg.getString(R.string.reg_not_same_pwd), register(reg, "Durand", "Léa", "lea@example.org", "pw123456", "pw654321"));
		assertEquals(reg.getString(R.string.reg_email_not_valid), register(reg, "Durand", "Léa", "lea@example", "pw123456", "pw123456"));
		assertEquals(reg.getString(R.string.reg_email_not_free), register(reg, "Durand", "Léa", "demo@velrovel.example", "pw123456", "pw123456"));

		// a server that takes the connection and never answers: the screen gives up within 4 s
		final ServerSocket silent = new ServerSocket(0);
		// The daemon timer closes the socket after 8 s even if an assertion fails first, and as a
		// daemon it does not keep the run alive.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					silent.close();
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}, 8000);
		// Only this preference points the app at the silent port. A fresh screen is built after
		// the change so that its send uses the new address.
		PreferenceManager.getDefaultSharedPreferences(reg).edit().putString("settings_url_base", "http://127.0.0.1:" + silent.getLocalPort()).commit();
		UserRegisterActivity slow = Robolectric.buildActivity(UserRegisterActivity.class, next).setup().get();
		long start = System.currentTimeMillis();
		assertEquals("erreur réseau", register(slow, "Durand", "Léa", "lea@example.org", "pw123456", "pw123456"));
		// The 6 s bound leaves 2 s of slack above the 4 s the screen is expected to wait, and
		// stays below the timer's 8 s close.
		assertTrue(System.currentTimeMillis() - start < 6000);
		silent.close();
	}

	@Test
	public void checkAnsweredAfterLeavingOrRotatingStillGivesTheForm() {
		// left, its state saved, before the server answers
		ActivityController<UserLoginManagerActivity> left = Robolectric.buildActivity(UserLoginManagerActivity.class).create().start().resume();
		// Pause, save and stop all run before any idling, so the check's answer arrives at a
		// stopped screen whose state has already been saved.
		left.pause().saveInstanceState(new Bundle()).stop();
		waitForForm(left.get());
		// turned before the server answers: the new screen has the form
		ActivityController<UserLoginManagerActivity> turned = Robolectric.buildActivity(UserLoginManagerActivity.class).create().start().resume();
		// recreate() takes the configuration-change path, destroying the first instance while its
		// check may still be pending; get() then returns the new instance.
		turned.recreate();
		waitForForm(turned.get());
	}

	private static void waitForForm(final UserLoginManagerActivity login) {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the password fragment is awaited, and only its presence is checked, not its
				// visibility.
				return login.getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD") != null;
			}
		});
	}
}
