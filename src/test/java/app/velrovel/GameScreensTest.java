/*
 * Robolectric tests that drive the game screens of the app end to end: the game list with its sort
 * menu, the row adapter's formatting, the clustered map with its satellite button, and the game
 * page's login, buy and play paths. Every test starts from Phone.setUp and ends with
 * Phone.tearDown, which together hold the shared state: the local server, the stored position and
 * the clock the waits run on. Screens are reached either by clicking through from MainActivity
 * with open, or built directly from an Intent. Views that fill in later are polled through
 * Phone.waitFor conditions before anything is asserted.
 */
package app.velrovel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.webkit.WebView;

import app.velrovel.APIResponse.ApiResponseGame;
import app.velrovel.adapter.ProductAdapter;
import app.velrovel.sqlite.DatabaseHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreensTest.PostingWebView.class)
public class GameScreensTest {

	/** The WebView as the phone's: it also keeps what postUrl was given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * URL of the most recent postUrl call; each call overwrites it, and it stays null until
		 * the page posts.
		 */
		String postedUrl;
		/**
		 * Body bytes of that same call, read back as UTF-8 by the purchase test.
		 */
		byte[] postedData;

		/**
		 * Replaces WebView.postUrl and does not call super, so a post only records its arguments
		 * and loads nothing.
		 */
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Clicks the view, checks the activity it starts and opens it. */
	private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
		// The click must start an activity at once; otherwise getNextStartedActivity returns null
		// and the next line throws instead of failing an assertion.
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The new screen is built from the very Intent the click produced, so its extras reach it
		// unchanged.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Joins the game ids in adapter order, so three games read as a string like "312"; ids with
	 * two digits simply run together.
	 */
	private static String ids(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(((ApiResponseGame) lv.getAdapter().getItem(i)).id);
		}
		return sb.toString();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void gameListShowsServerRowsSortsByDistanceAndOpensAGame() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GameListActivity list = open(main, R.id.mygames, GameListActivity.class);
		final ListView lv = (ListView) list.findViewById(android.R.id.list);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 3;
			}
		});
		// no position yet: the distance order falls back to titles
		assertEquals(list.getString(R.string.unable_dist), ShadowToast.getTextOfLatestToast());
		// With no position fix, the list arrives as games 3, 2, 1.
		assertEquals("321", ids(lv));

		// Position 1 in "321" is game 2, the same game the purchase test opens by game_id 2.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Presqu'île, de Bellecour aux Terreaux", text(row, R.id.title));
		assertEquals("De la place Bellecour à la fontaine Bartholdi par la rue de la République.", text(row, R.id.desc));
		assertEquals("1.053 Km", text(row, R.id.dist));
		assertEquals("env. 1h 30min", text(row, R.id.time));
		assertEquals("4.9 EUR", text(row, R.id.price));
		assertEquals(1f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0.01);
		final ImageView picture = (ImageView) row.findViewById(R.id.icon);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Picasso hands its results over after a short delay: let the phone's clock run
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
			}
		});

		// A fix at 45.769, 4.829 turns the distance order into 3, 1, 2.
		Phone.fix(45.769, 4.829);
		shadowOf(list).clickMenuItem(R.id.order_distance);
		assertEquals("312", ids(lv));

		// Position 2 of "312" is game 2, hence the expected game_id 2.
		shadowOf(lv).performItemClick(2);
		Intent game = shadowOf(list).getNextStartedActivity();
		assertEquals(GameViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(2, game.getIntExtra("game_id", 0));
	}

	/**
	 * Builds one game as JSON with single quotes, which callers turn into double quotes; a title
	 * must therefore contain no quote character.
	 */
	private static String product(int id, String title, int minutes, int length, int cents, int difficulty, double lat) {
		return "{'id':" + id + ",'webtitle':'" + title + "','estimated_minutes':" + minutes + ",'length':" + length + ",'team_price_cent':" + cents
				+ ",'difficulty':" + difficulty + ",'latitude':" + lat + ",'longitude':4,'webdescription':'','pay_currency':'EUR'}";
	}

	@Test
	public void offlineListShowsKeptCopyInEachOrderElseConnectImpossible() throws Exception {
		// Runs this test without the server, so the first list can only show the
		// connect-impossible message; the @After tearDown still runs afterwards.
		Phone.tearDown();
		final GameListActivity none = Robolectric.buildActivity(GameListActivity.class).setup().get();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(none.getWindow().getDecorView(), android.R.id.empty).equals(none.getString(R.string.connect_impossible));
			}
		});
		// each of the six orders puts these three games in another order
		OutputStream kept = none.openFileOutput("game_list", 0);
		// The three games are built so that every key sorts them differently: duration 10, 30, 20
		// gives 1, 3, 2; length 200, 100, 300 gives 2, 1, 3; price 300, 100, 200 gives 2, 3, 1;
		// difficulty 2, 3, 1 gives 3, 1, 2.
		kept.write(("{'products':[" + product(1, "A", 10, 200, 300, 2, 45.003) + "," + product(2, "B", 30, 100, 100, 3, 45.002) + ","
				+ product(3, "C", 20, 300, 200, 1, 45.001) + "]}").replace('\'', '"').getBytes("UTF-8"));
		kept.close();
		// A fresh activity reads the kept copy written above and first shows it in title order, A
		// B C.
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals("123", ids(lv));
		int[] orders = { R.id.order_duration, R.id.order_length, R.id.order_price, R.id.order_difficulty, R.id.order_distance };
		String[] expected = { "132", "213", "231", "312", "321" };
		// Every game has longitude 4, so from 45, 4 only latitude matters: 45.001 is nearest,
		// giving 3, 2, 1.
		Phone.fix(45, 4);
		for (int i = 0; i < orders.length; i++) {
			shadowOf(list).clickMenuItem(orders[i]);
			assertEquals(expected[i], ids(lv));
		}
		shadowOf(list).clickMenuItem(R.id.order_title);
		assertEquals("123", ids(lv));

		// 32 games on three durations: sorted without error, ties kept in title order
		StringBuilder many = new StringBuilder("{'products':[");
		for (int i = 10; i < 42; i++) {
			// Minutes are 10 * (i % 3 + 1), so 12, 15, …, 39 take 10 minutes and come first,
			// followed by 10 and 13 at 20 minutes, each group in title order.
			many.append(i == 10 ? "" : ",").append(product(i, "G" + i, 10 * (i % 3 + 1), 100, 100, 1, 45));
		}
		// Writing to the same file name replaces the three-game copy.
		kept = list.openFileOutput("game_list", 0);
		kept.write((many + "]}").replace('\'', '"').getBytes("UTF-8"));
		kept.close();
		GameListActivity more = Robolectric.buildActivity(GameListActivity.class).setup().get();
		shadowOf(more).clickMenuItem(R.id.order_duration);
		assertTrue(ids((ListView) more.findViewById(android.R.id.list)).startsWith("121518212427303336391013"));
	}

	private static ApiResponseGame game(int length, int minutes, int cents, boolean bought) {
		ApiResponseGame g = new ApiResponseGame();
		g.length = length;
		g.estimated_minutes = minutes;
		g.team_price_cent = cents;
		g.is_bought = bought;
		g.webdescription = "";
		g.pay_currency = "EUR";
		return g;
	}

	@Test
	public void rowFormatsLengthTimePriceAndState() {
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// The last argument is the prefix set before each duration, which is why the expected
		// times begin with "~".
		ProductAdapter adapter = new ProductAdapter(parent.getContext(), R.layout.row_trip, Arrays.asList(
				game(800, 45, 0, false), game(1500, 120, 1250, false), game(1000, 135, 1250, true)), "~");
		// Lengths below 1000 stay in metres (800.0 M) and 1500 becomes 1.5 Km; 135 minutes reads
		// ~2h 15min while 120 drops the minutes; 1250 cents gives 12.5 EUR. The state view is
		// visible (0) for the free game and for the bought one, and invisible (4) for the unpaid
		// one.
		String[] expected = { "800.0 M ~45min 0.0 EUR 0", "1.5 Km ~2h 12.5 EUR 4", "1.0 Km ~2h 15min 12.5 EUR 0" };
		for (int i = 0; i < expected.length; i++) {
			View row = adapter.getView(i, null, parent);
			assertEquals(expected[i], text(row, R.id.dist) + " " + text(row, R.id.time)
					+ " " + text(row, R.id.price) + " " + row.findViewById(R.id.state).getVisibility());
		}
	}

	@Test
	public void mapClustersZoomsOpensGameAndTogglesSatellite() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameMapActivity map = open(main, R.id.neargames, GameMapActivity.class);
		final GoogleMap gm = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.near_map)).getMap();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gm.getMarkers().size() > 0;
			}
		});
		// seen from afar, the three games (a few hundred metres apart) make one cluster
		assertEquals(1, gm.getMarkers().size());
		// Saved so the cluster click can be checked as exactly two levels closer.
		float zoom = gm.getCameraPosition().zoom;
		gm.clickMarker(gm.getMarkers().get(0));
		assertEquals(zoom + 2, gm.getCameraPosition().zoom, 0);
		// Clicking a cluster only zooms and never opens a game.
		assertNull(shadowOf(map).getNextStartedActivity());
		// at street level, a marker per game
		gm.moveCamera(CameraUpdateFactory.newLatLngZoom(gm.getCameraPosition().target, 17));
		assertEquals(3, gm.getMarkers().size());
		Marker third = gm.getMarkers().get(2);
		// The third marker lies at the latitude used as the fix in the list test, and it opens
		// game 3.
		assertEquals(45.769, third.getPosition().latitude, 0);
		gm.clickMarker(third);
		Intent game = shadowOf(map).getNextStartedActivity();
		assertEquals(GameViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("game_id", 0));

		Button sat = (Button) map.findViewById(R.id.map_sat);
		sat.performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, gm.getMapType());
		// The button's background marks the state: a dark green with alpha 220 while satellite is
		// on, white with alpha 220 once it is off again.
		assertEquals(Color.argb(220, 0, 100, 0), ((ColorDrawable) sat.getBackground()).getColor());
		sat.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, gm.getMapType());
		assertEquals(Color.argb(220, 255, 255, 255), ((ColorDrawable) sat.getBackground()).getColor());

		// no game list (no server, no kept copy): the button still switches
		Phone.tearDown();
		// Deletes the kept copy so the new map has neither server nor file to load games from.
		map.deleteFile("game_list");
		GameMapActivity empty = Robolectric.buildActivity(GameMapActivity.class).setup().get();
		empty.findViewById(R.id.map_sat).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, ((SupportMapFragment) empty.getSupportFragmentManager().findFragmentById(R.id.near_map)).getMap().getMapType());
	}

	/**
	 * Waits until the page's start button exists and carries the given label, since the label
	 * reflects login and purchase state only once the page has loaded.
	 */
	private static Button button(final Activity page, final int text) {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Button b = (Button) page.findViewById(R.id.buttonGameStart);
				return b != null && b.getText().toString().equals(page.getString(text));
			}
		});
		return (Button) page.findViewById(R.id.buttonGameStart);
	}

	@Test
	public void gamePageLogsInThenBuysOrPlays() throws Exception {
		GameViewActivity page = Robolectric.buildActivity(GameViewActivity.class, new Intent().putExtra("game_id", 2)).setup().get();
		// With no user logged in, the button offers to connect, and clicking it asks for the login
		// screen with request code 1.
		button(page, R.string.game_view_connect).performClick();
		assertEquals("Presqu'île, de Bellecour aux Terreaux", text(page.findViewById(R.id.game_view_activity), R.id.title));
		ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(UserLoginManagerActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);
		final UserLoginManagerActivity l = Robolectric.buildActivity(UserLoginManagerActivity.class, login.intent).setup().get();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return l.findViewById(R.id.login_email) != null;
			}
		});
		((EditText) l.findViewById(R.id.login_email)).setText("demo@velrovel.example");
		((EditText) l.findViewById(R.id.login_password)).setText("demo1234");
		l.findViewById(R.id.login_password_button).performClick();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return l.isFinishing();
			}
		});
		// Hands the login screen's result code back to the page, with no data Intent, as the
		// return from the login screen.
		shadowOf(page).receiveResult(login.intent, shadowOf(l).getResultCode(), null);

		button(page, R.string.game_view_buy).performClick();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		PostingWebView posted = Shadow.extract(web);
		assertEquals(Phone.server.baseUrl() + "/en/appgame_all-2", posted.postedUrl);
		String body = new String(posted.postedData, "UTF-8");
		String androidId = Settings.Secure.getString(page.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The body is passed as the assertion message, so a failure shows what was actually
		// posted.
		assertTrue(body, body.startsWith("android_id=" + androidId + "&access_token="));
		// the page the WebView gets for that body knows the user, who has not paid
		assertTrue(post(posted.postedUrl, body).contains("Non payé"));
		// with no stored token the form carries an empty one
		DatabaseHandler.getInstance(page).getWritableDatabase().delete("cookie", "name = ?", new String[] { "authlite_default_autologin" });
		// Clicking buy again re-posts, now with the token row gone.
		page.findViewById(R.id.buttonGameStart).performClick();
		assertTrue(new String(posted.postedData, "UTF-8").endsWith("&access_token="));
		// Neither post bought the game, so the server still lists it as unpaid.
		assertFalse(Phone.server.isBought("demo@velrovel.example", 2));
		// once bought (only a test's own call buys), the same page offers to play
		Phone.server.markBought("demo@velrovel.example", 2);
		button(Robolectric.buildActivity(GameViewActivity.class, new Intent().putExtra("game_id", 2)).setup().get(), R.string.game_view_play);

		// Game 1 is a free game, so its page offers play straight away and starts GamePlayActivity
		// with the game under the "id" extra.
		GameViewActivity free = Robolectric.buildActivity(GameViewActivity.class, new Intent().putExtra("game_id", 1)).setup().get();
		button(free, R.string.game_view_play).performClick();
		Intent play = shadowOf(free).getNextStartedActivity();
		assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("id", 0));
	}

	private static String post(String url, String body) throws Exception {
		// Replays the WebView's form post against the server to see the page it would have shown.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Enabling output makes HttpURLConnection send the request as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until end of stream and decodes only at the end, so multi-byte
		// characters such as the é in "Non payé" are never split.
		for (int n; (n = in.read()) != -1;) {
			out.write(n);
		}
		return out.toString("UTF-8");
	}
}
