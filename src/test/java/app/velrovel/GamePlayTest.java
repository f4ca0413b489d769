/*
 * Plays game 1 end to end under Robolectric. start() opens the game page, taps play, builds
 * GamePlayActivity from the intent that tap started, and runs GamePlayService and
 * MyLocationService by hand from the queued service intents. Each test logs in first and relies on
 * Phone for the rest: Phone.fix sets a position, Phone.idle runs pending work, Phone.waitFor polls
 * until a condition holds, and Phone.server records what was uploaded. Helpers walk, answer and
 * move through steps, and the database is read back to check the results kept per token. start()
 * records what it runs in running, so that leave() can end it.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.velrovel.ApiCall.ApiCallUserLogin;
import app.velrovel.bo.Step;
import app.velrovel.internet.Web;
import app.velrovel.library.Tools;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableResult;

import com.google.android.gms.maps.model.Circle;
import com.syteria.ppw.PointerPopupWindow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Game 1 (free) played from its page: steps 101-106 after the starting point. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GamePlayTest.Api22LocationManager.class)
public class GamePlayTest {
	/**
	 * The address shown as the question of the starting-point step, checked in the first test.
	 */
	private static final String START = "Place Saint-Jean, devant la fontaine, 69005 Lyon";
	private Application app;
	private SharedPreferences prefs;
	private DatabaseHandler db;
	private GamePlayService service;
	/**
	 * Filled by start() with the play activity and both services, in that order, and emptied by
	 * leave().
	 */
	private final List<ComponentController<?, ?>> running = new ArrayList<ComponentController<?, ?>>();

	/**
	 * The phone's LocationManager as an app targeting API 22 sees it: GpsStatus listeners are
	 * still taken (only apps targeting API 30 and later are refused). No status is simulated.
	 */
	@Implements(LocationManager.class)
	public static class Api22LocationManager extends ShadowLocationManager {
		/**
		 * Static, so it outlives each test; setUp empties it, and stopAndLeaveAskFirst checks that
		 * leaving removed every listener that was added.
		 */
		static final Set<GpsStatus.Listener> gpsListeners = new HashSet<GpsStatus.Listener>();

		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.add(listener);
			return true;
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.remove(listener);
		}
	}

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		Api22LocationManager.gpsListeners.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = DatabaseHandler.getInstance(app);
		List<NameValuePair> login = new ArrayList<NameValuePair>();
		login.add(new BasicNameValuePair("email", "demo@velrovel.example"));
		login.add(new BasicNameValuePair("password", "demo1234"));
		// The login must succeed, so that each test starts with a session cookie in Web's shared
		// cookie manager.
		assertEquals(ApiCallUserLogin.Result.LOGGED_IN, Web.loginUser(UtilitiesFunctions.getUrlBase(app) + Config.END_URL_USER_LOGIN, login, app));
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Game 1's page, its play button, then the play screen with its services running. */
	private GamePlayActivity start() {
		// Reset so that the wait below can't be satisfied by a button left by an earlier activity.
		GameViewActivity.buttonGameStart = null;
		Intent i = new Intent(app, GameViewActivity.class).putExtra("game_id", 1);
		GameViewActivity view = Robolectric.buildActivity(GameViewActivity.class, i).setup().get();
		// The button text turns to game_view_play only once the page is ready to start the game.
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameViewActivity.buttonGameStart != null
						&& GameViewActivity.buttonGameStart.getText().toString().equals(app.getString(R.string.game_view_play));
			}
		});
		GameViewActivity.buttonGameStart.performClick();
		// The activity is built from the intent that the play tap started.
		ActivityController<GamePlayActivity> play = Robolectric.buildActivity(GamePlayActivity.class, shadowOf(view).getNextStartedActivity()).setup();
		// A one-element array, since the anonymous Callable can't assign a local variable.
		final Intent[] engine = new Intent[1];
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				engine[0] = nextService(GamePlayService.class);
				return engine[0] != null;
			}
		});
		// startCommand(0, 1) sends no flags and start id 1.
		ServiceController<GamePlayService> engineService = Robolectric.buildService(GamePlayService.class, engine[0]).create().startCommand(0, 1);
		service = engineService.get();
		running.add(play);
		running.add(engineService);
		running.add(Robolectric.buildService(MyLocationService.class, nextService(MyLocationService.class)).create().startCommand(0, 1));
		return play.get();
	}

	/** The play screen is closed and its services, stopped by it, end. */
	private void leave() {
		// Activities go through pause, stop and destroy; services only need destroy.
		for (ComponentController<?, ?> c : running) {
			if (c instanceof ActivityController) {
				((ActivityController<?>) c).pause().stop().destroy();
			} else {
				((ServiceController<?>) c).destroy();
			}
		}
		running.clear();
		Phone.idle();
	}

	private Intent nextService(Class<?> c) {
		Intent i;
		// Each call consumes the queue, so intents for other classes met on the way are lost.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(c.getName())) {
				return i;
			}
		}
		return null;
	}

	private static GamePlayStepFragment current(GamePlayActivity a) {
		int item = ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
		// The pager's fragments are looked up by the tag that makeFragmentName builds for the
		// current page.
		return (GamePlayStepFragment) a.getSupportFragmentManager().findFragmentByTag(GamePlayActivity.makeFragmentName(R.id.pager, item));
	}

	private static String text(GamePlayActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Walks to the current target, then takes the GO of the toast that rings. */
	private static void reach(GamePlayActivity a) {
		// Assumes that a position exactly on the target makes the activity show the toast whose GO
		// button is clicked next.
		Phone.fix(a.lat, a.lon);
		a.superActivityToast.getView().findViewById(R.id.button).performClick();
		Phone.idle();
	}

	private static void answer(GamePlayStepFragment f, String text) {
		f.editText.setText(text);
		f.button.performClick();
		Phone.idle();
	}

	private static void waitOut() {
		// 31 seconds passes the 30-second wait shown after a wrong answer (see the " 30 sec"
		// check).
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
	}

	/** Plays each step the quickest right way until the step with this id is on screen. */
	private static GamePlayStepFragment playTo(GamePlayActivity a, int stepId) {
		GamePlayStepFragment f;
		// Each pass moves on one step; when the step's button is hidden, its target is walked to
		// instead.
		while ((f = current(a)).currentlyDisplayedStep.id != stepId) {
			Step s = f.currentlyDisplayedStep;
			// Only an unfinished quiz is answered, with the step's own answer_value.
			if (s.type.equals("quizz") && !f.isFinish) {
				answer(f, s.answer_value);
			}
			if (f.button.getVisibility() == View.VISIBLE) {
				f.button.performClick();
				Phone.idle();
			} else {
				reach(a);
			}
		}
		return f;
	}

	/**
	 * One "trials:result" pair per row; for example, "0:0 1:1" is a question answered right at the
	 * first try.
	 */
	private String rows(int stepId, int tkId) {
		String s = "";
		for (TableResult r : db.getOneStepResult(stepId, tkId)) {
			s += r.getKEY_TRIALS() + ":" + r.getKEY_RESULT() + " ";
		}
		return s.trim();
	}

	@Test
	public void startsWithTokenStartingPointMapAndTarget() {
		GamePlayActivity a = start();
		// The starting point plus steps 101 to 106.
		assertEquals(7, a.steps.size());
		assertTrue(a.tkId > 0);
		assertEquals(a.tkId, db.getLastToken(1));
		GamePlayStepFragment f = current(a);
		assertEquals(START, text(f.getView(), R.id.question_text));
		assertEquals(app.getString(R.string.pt_start), text(f.getView(), R.id.header_text1));
		// One marker, and the circle of the first target at index 0.
		assertEquals(1, a.map.getMarkers().size());
		Circle target = a.map.getCircles().get(0);
		assertEquals(45.76055, target.getCenter().latitude, 1e-5);
		assertEquals(4.82745, target.getCenter().longitude, 1e-5);

		// The service missed the first target (it was not running yet) and asks for it again.
		Phone.fix(45.7640, 4.8357);
		assertEquals(45.76055, service.mTargetLat, 1e-5);
		assertEquals(4.82745, service.mTargetLng, 1e-5);
		// Formatted by Tools.distToString, as checked in distanceText.
		assertEquals(" 747m", text(a, R.id.indication));
		// With the default tracking setting, no position is kept for upload; compare the "local"
		// setting in the next test.
		assertEquals(0, db.getUnsentLocations().size());
	}

	@Test
	public void directionFollowsFixesAndRingsNextStep() {
		// "local" tracking keeps each position, hence the two unsent locations after the two
		// positions below.
		prefs.edit().putString("settings_tracking", "local").commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(magnetic);
		GamePlayActivity a = start();
		// Gravity straight down plus a magnetic field give the screen a heading, so the arrow can
		// be turned.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 0, 0, 9.81f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 22, -42 }).build());
		ImageView arrow = (ImageView) a.findViewById(R.id.direction_arrow);

		// 0.01 degree of latitude is about 1.1 km, shown cut down to " 1km".
		Phone.fix(a.lat - 0.01, a.lon);
		assertEquals(" 1km", text(a, R.id.indication));
		assertEquals(View.VISIBLE, arrow.getVisibility());
		float south = arrow.getRotation();
		// 0.0003 degree north is about 33 m. The target is now on the other side, so the arrow
		// turns by 180 degrees, within 1.
		Phone.fix(a.lat + 0.0003, a.lon);
		assertEquals(" 33m", text(a, R.id.indication));
		assertEquals(180, Math.abs(arrow.getRotation() - south), 1);
		// At 33 m no toast is raised yet.
		assertNull(a.superActivityToast);
		assertEquals(2, db.getUnsentLocations().size());

		// At about 11 m the next-step toast rings.
		Phone.fix(a.lat + 0.0001, a.lon);
		assertTrue(a.superActivityToast.isShowing());
		assertEquals(app.getString(R.string.next_step), a.superActivityToast.getText().toString());
		a.superActivityToast.getView().findViewById(R.id.button).performClick();
		Phone.idle();
		assertEquals(101, current(a).currentlyDisplayedStep.id);

		current(a).button.performClick();
		Phone.idle();
		// With settings_declenchement on, arriving at step 102's target goes straight on to 103
		// without a toast.
		prefs.edit().putBoolean("settings_declenchement", true).commit();
		Phone.fix(a.lat, a.lon);
		assertEquals(103, current(a).currentlyDisplayedStep.id);
		assertFalse(a.superActivityToast.isShowing());
	}

	@Test
	public void quizAnswersTextNumbersAndMultipleChoice() {
		GamePlayActivity a = start();
		GamePlayStepFragment f = playTo(a, 103);
		Step s = f.currentlyDisplayedStep;
		// A blank answer only marks the field, and the result rows stay at the single "0:0".
		answer(f, "  ");
		assertEquals(app.getString(R.string.editText_error), f.editText.getError().toString());
		assertEquals("0:0", rows(103, a.tkId));

		// A wrong answer shows error_text with a 30-second wait, locks the field and the button,
		// and counts down in text_btn.
		answer(f, "la cathédrale");
		assertTrue(text(f.getView(), R.id.rep_output1).startsWith(s.error_text + " 30 sec"));
		assertTrue(text(f.getView(), R.id.rep_output1).endsWith("la cathédrale"));
		assertFalse(f.button.isEnabled());
		assertFalse(f.editText.isEnabled());
		assertTrue(text(f.getView(), R.id.text_btn).matches("[0-9]+"));
		waitOut();
		assertTrue(f.button.isEnabled());
		assertTrue(f.editText.isEnabled());

		answer(f, "le musée");
		assertTrue(text(f.getView(), R.id.rep_output2).endsWith("le musée"));
		waitOut();
		// After two wrong answers the multiple choice appears; the wrong choice "b" ends the quiz
		// with skip_text and a last row of -1.
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rep_output_mcq).getVisibility());
		assertEquals("Le musée Gadagne", text(f.getView(), R.id.radioButton2));
		f.getView().findViewWithTag("b").performClick();
		f.button.performClick();
		Phone.idle();
		assertEquals(s.skip_text, text(f.getView(), R.id.mcq_engine_output));
		assertEquals(s.direction, text(f.getView(), R.id.direction_after_question));
		assertEquals("0:0 1:0 2:0 3:0 4:-1", rows(103, a.tkId));

		reach(a);
		f = current(a);
		// Right at the first try gives a single "1:1" row after "0:0".
		answer(f, "Le funiculaire");
		assertTrue(text(f.getView(), R.id.rep_output1).startsWith(f.currentlyDisplayedStep.success_text));
		assertEquals("0:0 1:1", rows(104, a.tkId));

		f = playTo(a, 106);
		answer(f, "1880");
		assertTrue(text(f.getView(), R.id.rep_output1).startsWith(f.currentlyDisplayedStep.success_text));
		assertEquals("0:0 1:1", rows(106, a.tkId));
		// After a right answer, the button to move on is shown.
		assertEquals(View.VISIBLE, f.button.getVisibility());
	}

	@Test
	public void nextMenuRefusedDuringQuizThenChallenge() {
		GamePlayActivity a = start();
		playTo(a, 103);
		// Moving on is refused while the quiz at 103 is unanswered: a dialog appears and no toast
		// does.
		shadowOf(a).clickMenuItem(R.id.menu_go_next);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.operation_impossible), shadowOf(refused).getTitle());
		assertFalse(a.superActivityToast.isShowing());

		GamePlayStepFragment f = playTo(a, 105);
		// A challenge step shows its start message, and the menu is allowed to move on from it.
		assertEquals(f.currentlyDisplayedStep.challenge_start_msg, text(f.getView(), R.id.question_text));
		assertEquals(app.getString(R.string.on_work), text(f.getView(), R.id.header_text1));
		assertEquals(View.VISIBLE, f.button.getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_go_next);
		Phone.idle();
		assertTrue(a.superActivityToast.isShowing());

		// a game whose steps never arrive (no server, no kept copy): the tap does nothing
		Phone.tearDown();
		GamePlayActivity early = Robolectric.buildActivity(GamePlayActivity.class, new Intent(app, GamePlayActivity.class).putExtra("id", 2)).setup().get();
		shadowOf(early).clickMenuItem(R.id.menu_go_next);
		assertNull(early.tk);
	}

	@Test
	public void endListsResultsOfEveryStepAndUploadsThem() throws Exception {
		GamePlayActivity a = start();
		int token = a.tkId;
		GamePlayStepFragment f = playTo(a, 103);
		answer(f, "la cathédrale");
		waitOut();
		answer(f, "le musée");
		waitOut();
		f.getView().findViewWithTag("b").performClick();
		f.button.performClick();
		f = playTo(a, 106);
		answer(f, "1872");
		f.button.performClick();
		Phone.idle();
		f = current(a);
		assertTrue(f.isResult);
		ListView list = f.getListView();
		// Seven rows, numbered "0/6 " to "6/6 ".
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			assertTrue(text(list.getAdapter().getView(i, null, list), R.id.res_num_step).startsWith(i + "/6 "));
		}
		assertTrue(text(list.getAdapter().getView(6, null, list), R.id.res_ans1).startsWith("Votre réponse : 1872\n"));
		View quiz = list.getAdapter().getView(3, null, list);
		// The row of quiz step 103 shows both typed answers and the multiple choice.
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.res_layout_ans1).getVisibility());
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.res_layout_ans2).getVisibility());
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.res_layout_mcq).getVisibility());
		assertTrue(text(quiz, R.id.res_ans1).startsWith("Votre réponse : la cathédrale\n"));
		// Finishing closes the token: game 1 has no active token left, and KEY_IS_ACTIVE is 0.
		assertEquals(0, db.getLastToken(1));
		assertEquals(0, db.initializeTableTokenClassGetters(token).getKEY_IS_ACTIVE());

		// The starting point once on download, then each step as it is left.
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Phone.server.getTokenBodies().size() == 8;
			}
		});
		String steps = "";
		JSONObject body = null;
		for (String b : Phone.server.getTokenBodies()) {
			body = new JSONObject(b);
			steps += body.getJSONObject("token").getInt("KEY_STEP_ID") + " ";
		}
		assertEquals("0 0 101 102 103 104 105 106", steps.trim());
		// The last upload carries the final answer, with result 1.
		JSONArray last = body.getJSONArray("result");
		assertEquals("1872", last.getJSONObject(last.length() - 1).getString("KEY_ANSWER"));
		assertEquals(1, last.getJSONObject(last.length() - 1).getInt("KEY_RESULT"));
	}

	@Test
	public void reopeningContinuesAtTheSavedStep() {
		GamePlayActivity a = start();
		int token = a.tkId;
		GamePlayStepFragment f = playTo(a, 104);
		answer(f, "le bus");
		waitOut();
		answer(f, "le tramway");
		waitOut();
		leave();

		a = start();
		// Reopening keeps the same token and the step where play stopped, and shows the two typed
		// answers again.
		assertEquals(token, a.tkId);
		f = current(a);
		assertEquals(104, f.currentlyDisplayedStep.id);
		assertTrue(text(f.getView(), R.id.rep_output1).contains("le bus"));
		assertTrue(text(f.getView(), R.id.rep_output2).contains("le tramway"));
		f.getView().findViewWithTag("c").performClick();
		f.button.performClick();
		Phone.idle();
		assertEquals(f.currentlyDisplayedStep.success_text, text(f.getView(), R.id.mcq_engine_output));
		// The rows written before reopening are kept under the same token, and the right choice
		// adds its own.
		assertEquals("0:0 1:0 2:0 3:1 4:-1", rows(104, token));
	}

	@Test
	public void stopAndLeaveAskFirst() {
		GamePlayActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_stop);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.stop_parcours), shadowOf(ask).getTitle());
		// No keeps the game running; Yes finishes the screen, closes the token and stops
		// GamePlayService.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.menu_stop);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(a.isFinishing());
		assertEquals(0, db.getLastToken(1));
		assertEquals(GamePlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		leave();
		// Leaving removed every GPS status listener that the services had added.
		assertTrue(Api22LocationManager.gpsListeners.isEmpty());

		a = start();
		shadowOf(a).clickMenuItem(android.R.id.home);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.leave), shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(a.isFinishing());
		// Home asks to leave instead, and the token stays active so the game can be taken up
		// again.
		assertEquals(a.tkId, db.getLastToken(1));
	}

	@Test
	public void stepImageCachedAndFullScreenYoutubeOpensPlayer() {
		GamePlayActivity a = start();
		// The image is kept under its URL with '/' turned into '_'; for example, "img/a.jpg" is
		// kept as "img_a.jpg".
		final String name = a.steps.get(1).medias.get(0).url.replace('/', '_');
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getFileStreamPath(name).exists();
			}
		});
		GamePlayStepFragment f = playTo(a, 101);
		ImageView image = (ImageView) f.getView().findViewById(R.id.media_placeholder);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The kept copy, read at once (not a placeholder of a download).
		assertEquals(BitmapDrawable.class, image.getDrawable().getClass());
		// 480 pixels wide, read straight from the kept file.
		assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		f.getView().findViewById(R.id.media_maybe).performClick();
		// The tap on media_maybe shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		f = playTo(a, 104);
		f.getView().findViewById(R.id.play_video).performClick();
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(YouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		// The video id reaches YouTubePlayerActivity as its "video_id" extra.
		assertEquals("vlrvLyon001", video.getStringExtra("video_id"));
	}

	/** Answers the help question that the play screen asks on start, and lists the pointers shown. */
	private static String answerHelp(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.showcase_ask), shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
		Phone.idle();
		String shown = "";
		// Gathers the text of every visible popup window, each followed by "|".
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (w.getClass().getName().endsWith("PopupDecorView") && w.isShown()) {
				shown += ShadowView.innerText(w) + "|";
			}
		}
		return shown;
	}

	@Test
	public void helpAskedOnStartShowsTwoPointersOnYes() {
		start();
		// No shows no pointer; Yes shows two, for the next button and for the map, each as "title
		// : text".
		assertEquals("", answerHelp(AlertDialog.BUTTON_NEGATIVE));
		leave();

		start();
		assertEquals(app.getString(R.string.showcase_btn_next_title) + " : " + app.getString(R.string.showcase_btn_next) + "|"
				+ app.getString(R.string.showcase_btn_map_title) + " : " + app.getString(R.string.showcase_btn_map) + "|",
				answerHelp(AlertDialog.BUTTON_POSITIVE));
		assertTrue(shadowOf(app).getLatestPopupWindow() instanceof PointerPopupWindow);
	}

	@Test
	public void answerCheckRules() {
		GamePlayStepFragment f = new GamePlayStepFragment();
		String[] text = { "palais de justice", "tribunal", null, null };
		// As asserted here, case and a one-letter slip are accepted, an answer that contains an
		// accepted text counts, and a list holding no text rejects everything.
		assertTrue(f.checkAns("Palais de Justise", text, 0, 0));
		assertTrue(f.checkAns("c'est le tribunal de commerce", text, 0, 0));
		assertFalse(f.checkAns("la mairie", text, 0, 0));
		assertFalse(f.checkAns("tribunal", new String[] { null, null }, 0, 0));
		String[] year = { "1872", null, null, null };
		// With "1872", the arguments (1, 1) accept 1890 and refuse 1891, and (2, 1) accept "en
		// 1854". With 0 first, 1890 fails, and text with no number fails.
		assertTrue(f.checkAns("1890", year, 1, 1));
		assertFalse(f.checkAns("1891", year, 1, 1));
		assertTrue(f.checkAns("en 1854", year, 2, 1));
		assertFalse(f.checkAns("1890", year, 0, 1));
		assertFalse(f.checkAns("beaucoup", year, 1, 1));
	}

	@Test
	public void distanceText() {
		// A negative distance shows " ? km", and below 1000 metres the metres are cut off, as in "
		// 999m". 1000 still reads in metres. Above it, kilometres are cut off, so 1999 gives "
		// 1km" and 12500 gives " 12km".
		assertEquals(" ? km", Tools.distToString(-1));
		assertEquals(" 999m", Tools.distToString(999.9f));
		assertEquals(" 1000m", Tools.distToString(1000));
		assertEquals(" 1km", Tools.distToString(1999));
		assertEquals(" 12km", Tools.distToString(12500));
	}
}
