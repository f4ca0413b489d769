package app.velrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.velrovel.APIResponse.APIResponseGameSelect;
import app.velrovel.ApiCall.ApiCallUserLoggedIn;
import app.velrovel.ApiCall.ApiCallUserLogin;
import app.velrovel.internet.MyCookieStore;
import app.velrovel.internet.Web;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableCookie;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's calls to its server end to end, from its own screens, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	private static final String DEMO = "demo@velrovel.example";

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	public void startShowsMessageSendsHeaderAndSetsConnectButton() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForText(a.btn_connect, a.getString(R.string.login));
		// The start-up message and the request header both come from background calls, so the test
		// waits for the dialog and for exactly one recorded header.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && Phone.server.getHeaders().size() == 1;
			}
		});
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Only the length is checked, so any real message passes but an empty or very short text
		// does not.
		assertTrue(message, message.length() >= 30);
		// The recorded header is JSON text whose header object carries the device fields;
		// deviceModel must match Build.MODEL.
		JSONObject header = new JSONObject(Phone.server.getHeaders().get(0)).getJSONObject("header");
		assertEquals(Build.MODEL, header.getString("deviceModel"));

		logIn(DEMO, "demo1234");
		// A screen built after logIn finds the session and shows the logout label and a welcome
		// line with the user's full name.
		final MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForText(b.btn_connect, b.getString(R.string.logout));
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(b.findViewById(R.id.layout_main), b.getString(R.string.welcome) + " Camille Martin !");
			}
		});
	}

	@Test
	public void infoMessageActionCloseOrStore() {
		Phone.server.setInfoAction(1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		messageAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(a.isFinishing());

		Phone.server.setInfoAction(2);
		// The first dialog remains the latest until the second screen shows its own, so
		// messageAfter waits for a different one.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		messageAfter(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(b.isFinishing());
		assertEquals("market://details?id=app.velrovel", shadowOf(b).getNextStartedActivity().getDataString());
	}

	/** The server's message dialog that comes after the one given. */
	private static AlertDialog messageAfter(final AlertDialog before) {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Dialogs are compared by identity; with null, any dialog ends the wait.
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void logInWithPasswordKeepsTheSession() {
		UserLoginManagerActivity a = openLogin();
		((EditText) a.findViewById(R.id.login_email)).setText(DEMO);
		((EditText) a.findViewById(R.id.login_password)).setText("demo1234");
		a.findViewById(R.id.login_password_button).performClick();
		waitForFinish(a);

		// The login screen reports success with Config.REQUEST_OK, while the register screen
		// further down uses Activity.RESULT_OK.
		assertEquals(Config.REQUEST_OK, shadowOf(a).getResultCode());
		SharedPreferences prefs = prefs();
		assertEquals("Camille", prefs.getString("user_firstname", null));
		assertEquals("Martin", prefs.getString("user_lastname", null));
		assertEquals(ApiCallUserLoggedIn.Result.LOGGED_IN, Web.userIsLoggedIn(ctx()));
		assertNotNull(TableCookie.get(DatabaseHandler.getInstance(ctx()), "127.0.0.1", "authlite_default_autologin"));
	}

	@Test
	public void logInErrorsAreAnswered() {
		// One screen takes every attempt in turn. Each expected message differs, so each wait can
		// only be ended by its own attempt's answer.
		UserLoginManagerActivity a = openLogin();
		tryLogIn(a, "nobody@velrovel.example", "demo1234", R.string.login_wrong_email);
		tryLogIn(a, DEMO, "wrong", R.string.login_wrong_password);
		tryLogIn(a, DEMO, "", R.string.login_empty_parameter);
		Phone.tearDown();
		tryLogIn(a, DEMO, "demo1234", R.string.no_internet);
		assertFalse(a.isFinishing());
	}

	@Test
	public void logInWithFacebook() {
		UserLoginManagerActivity a = openLogin();
		// The button opens a dialog whose content view is an EditText for an id; confirming with
		// this id is expected to sign in as the same user as the password login.
		a.findViewById(R.id.login_facebook_button).performClick();
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(signIn).getView()).setText("1000001");
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForFinish(a);

		assertEquals(Config.REQUEST_OK, shadowOf(a).getResultCode());
		assertEquals("Camille", prefs().getString("user_firstname", null));
		assertEquals(ApiCallUserLoggedIn.Result.LOGGED_IN, Web.userIsLoggedIn(ctx()));
	}

	@Test
	public void logOutFromTheConnectButton() {
		logIn(DEMO, "demo1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForText(main.btn_connect, main.getString(R.string.logout));
		// While logged in, the connect button opens the login screen instead of logging out
		// directly; that screen finishes once the logout is done.
		main.btn_connect.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UserLoginManagerActivity.class.getName(), next.getComponent().getClassName());

		waitForFinish(Robolectric.buildActivity(UserLoginManagerActivity.class, next).setup().get());
		assertEquals(ApiCallUserLoggedIn.Result.NOT_LOGGED_IN, Web.userIsLoggedIn(ctx()));
		assertEquals(0, Phone.server.sessionCount());
		assertNull(prefs().getString("user_firstname", null));
	}

	@Test
	public void registerRefusesATakenEmailThenRegistersAndLogsIn() {
		final UserRegisterActivity a = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		fillRegister(a, DEMO);
		Phone.idle();
		// The taken email must produce its message, and reg_confirm stays GONE so the flow cannot
		// go on.
		assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.reg_email_not_free)));
		assertEquals(View.GONE, a.findViewById(R.id.reg_confirm).getVisibility());

		fillRegister(a, "lou.durand@velrovel.example");
		// The confirm button appears once the account exists; userId then proves this with a
		// positive id.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.reg_confirm).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(Phone.server.userId("lou.durand@velrovel.example") > 0);
		a.findViewById(R.id.reg_confirm).performClick();
		waitForFinish(a);
		// Registration finishes with Activity.RESULT_OK and leaves the new user logged in.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(ApiCallUserLoggedIn.Result.LOGGED_IN, Web.userIsLoggedIn(ctx()));
		assertEquals("Lou", prefs().getString("user_firstname", null));
	}

	@Test
	public void gameListPageAndStepsThenKeptCopiesOffline() throws Exception {
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// The list fills from a background call and must have exactly three rows; the raw answer
		// is also written to the app's game_list file.
		final ListView rows = waitForRows(list, 3);
		assertTrue(read(ctx().openFileInput("game_list")).contains("\"products\""));
		// no known position: title order, so the first row is the Croix-Rousse game
		rows.performItemClick(null, 0, 0);
		Intent page = shadowOf(list).getNextStartedActivity();
		// Each row passes its game id in the game_id extra; the 0 default would mean no id was
		// set.
		assertEquals(3, page.getIntExtra("game_id", 0));

		final GameViewActivity view = Robolectric.buildActivity(GameViewActivity.class, page).setup().get();
		// The start button exists only once the game page has loaded, so its presence marks the
		// page as ready.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.findViewById(R.id.buttonGameStart) != null;
			}
		});
		assertTrue(shows(view.findViewById(R.id.game_view_activity), "Croix-Rousse, la colline des canuts"));

		String steps = read(Web.loadGameFromUrlCacheToSdAndGetInputStream(1, ctx()));
		assertEquals(6, new Gson().fromJson(steps, APIResponseGameSelect.class).steps.size());

		Phone.tearDown();
		waitForRows(Robolectric.buildActivity(GameListActivity.class).setup().get(), 3);
		assertEquals(steps, read(Web.loadGameFromUrlCacheToSdAndGetInputStream(1, ctx())));
	}

	@Test
	public void playStartUploadsTheResults() throws Exception {
		logIn(DEMO, "demo1234");
		final GameViewActivity view = Robolectric.buildActivity(GameViewActivity.class,
				new Intent(ctx(), GameViewActivity.class).putExtra("game_id", 1)).setup().get();
		// The test waits for both the button and its play label before clicking.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView start = (TextView) view.findViewById(R.id.buttonGameStart);
				return start != null && start.getText().toString().equals(view.getString(R.string.game_view_play));
			}
		});
		view.findViewById(R.id.buttonGameStart).performClick();
		Robolectric.buildActivity(GamePlayActivity.class, shadowOf(view).getNextStartedActivity()).create();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.server.getTokenBodies().size() > 0;
			}
		});
		JSONObject body = new JSONObject(Phone.server.getTokenBodies().get(0));
		JSONObject token = body.getJSONObject("token");
		assertEquals(1, token.getInt("GAME_ID"));
		// The result row refers back to its token through KEY_TOKEN_ID, which must equal the
		// token's KEY_ID.
		assertEquals(token.getInt("KEY_ID"), body.getJSONArray("result").getJSONObject(0).getInt("KEY_TOKEN_ID"));
	}

	@Test
	public void unsentLocationsUploadedAndMarkedSentOnlyOnSuccess() throws Exception {
		final DatabaseHandler db = DatabaseHandler.getInstance(ctx());
		// a fix off the globe, which the server refuses
		db.addLocation(location(95, 4.8), ctx());
		db.addLocation(location(45.7606, 4.8275), ctx());
		db.addLocation(location(45.7620, 4.8276), ctx());
		// The service runs with its settings_tracking extra set to db, and start id 1.
		ServiceController<MyNetworkService> service = Robolectric.buildService(MyNetworkService.class,
				new Intent().putExtra("settings_tracking", "db")).create().startCommand(0, 1);
		// started again by the next screen: still one loop, so each fix goes once
		service.startCommand(0, 2);
		// the service sends every 30 s
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two fixes must be accepted and the off-globe one left unsent, so a refused fix
				// is never marked as sent.
				return Phone.server.getLocations().size() == 2 && db.getUnsentLocations().size() == 1;
			}
		});
		// The pause gives a second loop, if there were one, time to send again; the count must
		// still be 2.
		Thread.sleep(300);
		assertEquals(2, Phone.server.getLocations().size());
		assertEquals(95, db.getUnsentLocations().get(0).mLat, 0);

		// destroyed while a round is under way: that round is the last
		db.addLocation(location(45.7630, 4.8280), ctx());
		// Advancing 31 s starts a new round, and the service is destroyed right after. The wait
		// shows that round still completes and marks the new fix sent, leaving only the refused
		// one.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		service.destroy();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.getUnsentLocations().size() == 1;
			}
		});
		db.addLocation(location(45.7640, 4.8290), ctx());
		// A fix added after destroy is never sent: after another 31 s, the unsent count is 2, the
		// refused fix plus this one.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertEquals(2, db.getUnsentLocations().size());
	}

	@Test
	public void cookieKeptForItsMaxAgeAndDeletedSessionDropped() throws Exception {
		DatabaseHandler db = DatabaseHandler.getInstance(ctx());
		URI uri = new URI(Phone.server.baseUrl() + "/");
		new MyCookieStore(ctx()).add(uri, cookie("abc"));
		// 100 s later
		db.getWritableDatabase().execSQL("UPDATE cookie SET max_age = max_age - 100000");
		// The cookie is still far inside its max age, so its value comes back.
		assertEquals("abc", valueOf(TableCookie.get(db, uri), "session"));

		// Adding a session cookie whose value is deleted removes the stored session instead of
		// storing that value.
		new MyCookieStore(ctx()).add(uri, cookie("deleted"));
		assertNull(valueOf(TableCookie.get(db, uri), "session"));
	}

	// ---- helpers ----

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	private static void logIn(String email, String password) {
		// The one-element array lets the anonymous listener hand out its result; it stays null
		// until the callback runs on the main looper.
		final ApiCallUserLogin.Result[] result = new ApiCallUserLogin.Result[1];
		new ApiCallUserLogin(email, password, new ApiCallUserLogin.ResultListener() {
			public void onApiCallUserLoginPostExecute(ApiCallUserLogin.Result r) {
				result[0] = r;
			}
		}, ctx()).execute();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		// Any other result fails the calling test here, before it builds screens that expect a
		// session.
		assertEquals(ApiCallUserLogin.Result.LOGGED_IN, result[0]);
	}

	private static UserLoginManagerActivity openLogin() {
		final UserLoginManagerActivity a = Robolectric.buildActivity(UserLoginManagerActivity.class).setup().get();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the password form and the Facebook button must be in place before a test
				// fills or clicks them.
				return a.findViewById(R.id.login_email) != null && a.findViewById(R.id.login_facebook_button) != null;
			}
		});
		return a;
	}

	private static void tryLogIn(UserLoginManagerActivity a, String email, String password, int message) {
		((EditText) a.findViewById(R.id.login_email)).setText(email);
		((EditText) a.findViewById(R.id.login_password)).setText(password);
		a.findViewById(R.id.login_password_button).performClick();
		// The wait ends only on the exact expected text in login_password_message.
		waitForText((TextView) a.findViewById(R.id.login_password_message), a.getString(message));
	}

	private static void fillRegister(UserRegisterActivity a, String email) {
		((EditText) a.findViewById(R.id.register_lastname)).setText("Durand");
		((EditText) a.findViewById(R.id.register_firstname)).setText("Lou");
		((EditText) a.findViewById(R.id.register_email)).setText(email);
		((EditText) a.findViewById(R.id.register_password)).setText("secret12");
		((EditText) a.findViewById(R.id.register_password2)).setText("secret12");
		a.findViewById(R.id.register_ok).performClick();
	}

	private static ListView waitForRows(Activity a, final int count) {
		final ListView rows = (ListView) a.findViewById(android.R.id.list);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count must be exact, so a list that is still empty or holds a different
				// number of rows keeps the wait going.
				return rows.getAdapter() != null && rows.getAdapter().getCount() == count;
			}
		});
		return rows;
	}

	private static void waitForText(final TextView view, final String text) {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		});
	}

	private static void waitForFinish(final Activity a) {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Whether a TextView under root shows the text. */
	private static boolean shows(View root, String text) {
		// Searches depth-first over the whole tree; only a TextView whose entire text equals the
		// given string counts.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String read(InputStream in) {
		// The \A delimiter makes the whole stream a single token; an empty stream gives the empty
		// string.
		Scanner s = new Scanner(new InputStreamReader(in)).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static HttpCookie cookie(String value) {
		HttpCookie c = new HttpCookie("session", value);
		c.setDomain("127.0.0.1");
		c.setPath("/");
		c.setMaxAge(86400);
		return c;
	}

	private static String valueOf(List<HttpCookie> cookies, String name) {
		for (HttpCookie c : cookies) {
			// Returns the value of the first cookie with that name, or null if none has it.
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	private static Location location(double lat, double lng) {
		// A fix for the location table, with accuracy 8 and the current wall-clock time.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
