/*
 * Drives one page of a location game: it either plays a single step (a direction, a challenge or a
 * quiz) or, in result mode, lists every stored result grouped by step. setParams must run first,
 * since onResume looks up the views and then calls setFields, which reads what setParams stored.
 * For a step, setFields first replays the answers already stored for it (setPreviousOutput), and
 * then, if this is the latest game step, either starts it live (showCurrent) or jumps to the
 * after-quiz direction (whatsNext). A quiz answer goes from the button listener to quizz, which
 * scores it with checkQuestion/checkAns or checkMcq, shows it with setCurrOutput, stores it with
 * saveResult and moves a trial counter kept in the token from 1 through 5. The host
 * GamePlayActivity stores and returns results, keeps the token and moves on after success; the
 * static preference flags, the vibrator and the bell player are shared by every instance of the
 * fragment.
 */
package app.velrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.velrovel.adapter.ResultAdapter;
import app.velrovel.bo.Step;
import app.velrovel.bo.StepMedia;
import app.velrovel.bo.StepOptional;
import app.velrovel.sqlite.TableResult;
import app.velrovel.sqlite.TableToken;
import app.velrovel.timer.CountdownTimer;

import at.markushi.ui.CircleButton;

import com.immersion.uhl.Launcher;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.shef.wit.simmetrics.similaritymetrics.AbstractStringMetric;
import uk.ac.shef.wit.simmetrics.similaritymetrics.BlockDistance;
import uk.ac.shef.wit.simmetrics.similaritymetrics.ChapmanMeanLength;
import uk.ac.shef.wit.simmetrics.similaritymetrics.EuclideanDistance;
import uk.ac.shef.wit.simmetrics.similaritymetrics.JaccardSimilarity;
import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

/**
 * A fragment showing a single game step (direction, challenge or quizz) with its
 * previous answers and media, or the list of results at the end of the game.
 */
public class GamePlayStepFragment extends ListFragment{

	/**
	 * Steps of the whole game, used only in result mode, where each step's id groups the results
	 * and its index keeps the rows aligned in ResultAdapter.
	 */
	ArrayList<Step> steps;
	/**
	 * Step-mode setup, to call before the fragment resumes: isCurrent decides whether live
	 * controls are built and whether onPause writes the token back through the activity.
	 */
	public void setParams(TableToken tk,Step current, boolean isCurrent){
		this.currentlyDisplayedStep = current;
		this.currentlyDisplayedStepIsLatestGameStep = isCurrent;
		this.tk = tk;
		Log.e("","------------------- ISCURRENT SET PARAMS"+isCurrent);

	}
	/**
	 * Result-mode setup. The latest-step flag is set to true so that onPause still saves the
	 * token, which setFields has just marked inactive.
	 */
	public void setParams(TableToken tk,ArrayList<Step> s,boolean isResult){
		this.isResult = isResult;
		this.steps = s;
		this.tk = tk;
		this.currentlyDisplayedStepIsLatestGameStep = true;
	}

	/**
	 * The edit field and button are looked up in onResume, so this assumes a resume has run. Only
	 * the latest step writes its token, so pages for older steps can't overwrite the live trial
	 * count.
	 */
	@Override
	public void onPause() {
		super.onPause();
		editText.clearAnimation();
		button.clearAnimation();
		if(currentlyDisplayedStepIsLatestGameStep){
			((GamePlayActivity)getActivity()).updateToken(tk);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	Step currentlyDisplayedStep;
	EditText editText;
	CircleButton button;
	/**
	 * Static preference flags shared by every instance and reloaded in each onCreate;
	 * checkQuestion, vibrate and playAnswerSound read them.
	 */
	public static boolean isSound;
	public static boolean isStepSound;
	public static boolean isStepVibration;
	public static boolean isStepNotif;
	public static boolean isVibrations;
	public static Vibrator v;
	public static MediaPlayer  mp_bell;
	TableToken tk;
	TableResult tr;
	/**
	 * Last free-text answer typed by the player; setCurrOutput appends it to the feedback after
	 * the edit field has been cleared.
	 */
	String tempAns;
	/**
	 * Base vibration length in milliseconds: a good answer vibrates 3 × 200 = 600 ms and a wrong
	 * one 6 × 200 = 1200 ms.
	 */
	public static int vibrate_duration= 200;
	/**
	 * Countdown length in milliseconds after a wrong answer; getErrorText turns it into seconds,
	 * so 30000 shows as "30 sec".
	 */
	public static int duration_timer = 30000;
	SharedPreferences sp;
	/**
	 * Tag of the selected radio button ("a", "b" or "c" as tested in initMcq); stays null until
	 * the player picks one, which case 3 of quizz checks before scoring.
	 */
	String radioBtnChecked;
	RelativeLayout layoutEdit;
	LinearLayout layoutOptional;
	private TextView show_link_iti;
	private Launcher m_launcher;

	/**
	 * Cleared by success(), so once the player moves on this page stops saving the token and stops
	 * showing live controls.
	 */
	boolean currentlyDisplayedStepIsLatestGameStep = false;

	boolean isResult = false;
	/**
	 * True once the step needs no more input. goNext needs it to show the button, and setFields
	 * uses it to pick whatsNext over showCurrent.
	 */
	boolean isFinish = false;
	/**
	 * Set by setPreviousOutput when stored results exist, so that showCurrent does not store a
	 * second trial-0 record for the same step.
	 */
	boolean isResume = false;
	/**
	 * Visibility of this page as last reported to setMenuVisibility; getIsCurrent uses it together
	 * with the latest-step flag.
	 */
	boolean isShow = false;
	View focusView;
	boolean isQuizz = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static settings and players are shared by every step fragment; each new fragment reloads
		// them, frees the previous bell player and rings the bell when sounds are on.
		v =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		if (mp_bell != null) mp_bell.release();
		mp_bell = MediaPlayer.create(getActivity(), R.raw.bell_ring1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults when unset: sounds, vibration, step notification and step vibration on; step
		// sounds off.
		isSound=prefs.getBoolean("settings_sons", true);
		isVibrations = prefs.getBoolean("settings_vibration", true);
		isStepNotif = prefs.getBoolean("settings_step_notif", true);
		isStepSound = prefs.getBoolean("settings_step_sons", false);	
		isStepVibration = prefs.getBoolean("settings_step_vibration", true);

		if(isSound){
			mp_bell.start();
		}

	}

	@Override
	public void onResume() {
		// isFinish and isResume are reset here so that setFields rebuilds both from the stored
		// results rather than from the previous visit.
		super.onResume();
		isFinish=false;
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		isResume = false;
		button = (CircleButton) getView().findViewById(R.id.button);
		// Hidden first; only showCurrent, whatsNext or goNext show the button again, depending on
		// the step's state.
		button.setVisibility(View.GONE);
		layoutEdit = (RelativeLayout) getView().findViewById(R.id.layout_edit_text);
		editText = (EditText) getView().findViewById(R.id.editText);
		layoutOptional = (LinearLayout) getView().findViewById(R.id.linear_layout_optional);
		show_link_iti = (TextView) getView().findViewById(R.id.show_link_i);


		// Tapping the route link hides it and opens a route in the Maps application from the
		// device's last known position to the step's coordinates.
		show_link_iti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_link_iti.setVisibility(View.GONE);
				LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// The GPS fix is tried first and the network fix is the fallback; either can be
				// null when no fix is cached.
				Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location == null) {
					location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				if(location!=null){
					double longitude = location.getLongitude();
					double latitude = location.getLatitude();
					// For example, a position 48.85,2.35 and a step at 48.86,2.29 give
					// saddr=48.85,2.35&daddr=48.86,2.29.
					String url = "http://maps.google.com/maps?saddr="+latitude+","+longitude+"&daddr="+currentlyDisplayedStep.gps_lat+","+currentlyDisplayedStep.gps_long;
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(url));
					// setClassName sends the intent straight to the Maps activity instead of
					// letting the system offer a chooser.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), getString(R.string.unknowm_position), Toast.LENGTH_SHORT).show();
				}


			}
		});
		setFields();

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_step_item,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retained instance keeps the step, token and flags across configuration changes,
		// since they come from setParams and not from the bundle.
		this.setRetainInstance(true);

		tr = new TableResult();

	}

	/**
	 * Ends the step: it resets the token's trial counter to 0 for the next step and drops the
	 * latest-step flag before the activity moves on, so that onPause no longer saves from this
	 * page.
	 */
	public void success(){
		button.setVisibility(View.GONE);
		tk.setKEY_TRIALS(0);
		currentlyDisplayedStepIsLatestGameStep=false;
		((GamePlayActivity) getActivity()).success();

	}
	
	
	/**
	 * Shows the pulsing next button only when the step is finished and still the live one; both
	 * showCurrent (for challenges) and isAdminMode call it.
	 */
	public void goNext(){
		if(isFinish && currentlyDisplayedStepIsLatestGameStep){

			button.setVisibility(View.VISIBLE);
			Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in_out);
			button.startAnimation(fadeIn2);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Pages for older steps ignore visibility changes, so their isShow keeps its previous
		// value.
		if(currentlyDisplayedStepIsLatestGameStep)
			isShow = menuVisible;

	}

	public void setFields(){

		// The step branch needs currentlyDisplayedStep and the result branch needs steps; each
		// comes from the matching setParams.
		if(!isResult){
			setPreviousOutput();
			// Older steps show only the replayed history and get no live input.
			if(currentlyDisplayedStepIsLatestGameStep){
				if (!isFinish) {
					showCurrent();
				}
				else
					whatsNext();
								
			}
		}else{
			((GamePlayActivity) getActivity()).stopTimer();
			// Result mode closes the game: the timer stops and the token is marked inactive and
			// saved.
			tk.setKEY_IS_ACTIVE(0);			
			((GamePlayActivity) getActivity()).updateToken(tk);
			getView().findViewById(R.id.scroll).setVisibility(View.GONE);
			getView().findViewById(R.id.layout_list_res).setVisibility(View.VISIBLE);
			// Results are grouped by step in step order. For example, steps with ids [5, 7] and
			// results for steps 7, 5, 7 give [[r5], [r7, r7]]; a step with no result gets an empty
			// list, so indexes still match steps.
			ArrayList<TableResult> allResults = ((GamePlayActivity) getActivity()).getListAllResult();
			ArrayList<ArrayList<TableResult>> s = new ArrayList<ArrayList<TableResult>>();
			for (int i = 0; i < steps.size(); i++) {
				int id = steps.get(i).id;
				ArrayList<TableResult> tr = new ArrayList<TableResult>();
				for (int j = 0; j < allResults.size(); j++) {

					int iid = allResults.get(j).getKEY_STEP_ID();
					if (iid == id) {
						tr.add(allResults.get(j));
						System.out.println("ADDED in list");
					}
				}
				s.add(tr);
			}

			ResultAdapter adapter = new ResultAdapter(getActivity(), R.layout.row_result, s, steps);
			AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(adapter);
			// The animation adapter needs the list view before it becomes the list's adapter.
			animAdapter.setAbsListView(getListView());
			getListView().setAdapter(animAdapter);



			((ImageView) getView().findViewById(R.id.iv)).setImageResource(R.drawable.persojumelle);
			((TextView) getView().findViewById(R.id.header_text1)).setText("Results");
		}

	}
	public void showCurrent(){
		
		
		// Only the exact type "quizz" starts the question flow; every other type goes the
		// direction/challenge way.
		isQuizz  = currentlyDisplayedStep.type.contentEquals("quizz");
		tk.setInQuiz(isQuizz);
		if (isQuizz) {
			if(!isResume){
				// A trial-0 record holding the question text marks the quiz as shown;
				// setPreviousOutput later replays it as the step's first text.
				saveResult(0,currentlyDisplayedStep.question_text,0,TYPE_QUIZZ);
			}

			button.setImageResource(R.drawable.success);
			button.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.header_text1)).setText("Quizz");
			((TextView) getView().findViewById(R.id.question_text)).setText(currentlyDisplayedStep.question_text);
			((ImageView) getView().findViewById(R.id.iv)).setImageResource(R.drawable.persoquestion);

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editText.setError(null);
					tempAns = editText.getText().toString();
					int trials = tk.getKEY_TRIALS();
					
					// At trials 3 and 4 the answer comes from the radio group, so an empty text
					// field is accepted and passed on as it is.
					if(trials==3 || trials== 4){
						focusView = getView().findViewById(R.id.mcq_radionBtn);
						quizz(tempAns);
					}else{
						// Blank free-text answers are refused with an error on the field, and the
						// error clears on the field's next focus change.
						if(!tempAns.trim().equals("") && tempAns!=null){
							hideSoftKeyboard(getActivity());
							// The field is cleared before scoring; tempAns already holds the text
							// that setCurrOutput will display.
							editText.setText("");
							quizz(tempAns);
						}	else{
							editText.requestFocus();
							editText.setError(getResources().getString(R.string.editText_error));
							editText.setOnFocusChangeListener(new OnFocusChangeListener() {

								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									editText.setError(null);
								}
							});

						}
					}


				}
			});
		}else{
			// Directions and challenges need no answer, so they count as finished at once.
			isFinish=true;
			if(!isResume){
				// Records the step as shown (trial 0, type "dir") unless a replay of stored
				// results already did.
				saveResult(0,currentlyDisplayedStep.direction,0,TYPE_DIRECTION);
			}
			layoutEdit.setVisibility(View.GONE);
			
			((GamePlayActivity) getActivity()).trackgeoPoint();
			if(currentlyDisplayedStep.direction_key!=null){
			}
			// Rank 1 is the welcome step: its button shows the start image, pulses and moves
			// straight on to the next step.
			if(currentlyDisplayedStep.rank == 1){
				((TextView) getView().findViewById(R.id.question_text)).setText(currentlyDisplayedStep.direction);
				AddOptionalDirection(currentlyDisplayedStep.optionals);
				button.setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.header_text1)).setText(R.string.welcome);
				button.setImageResource(R.drawable.timer_play);
				Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in_out);
				button.startAnimation(fadeIn2);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						success();
					}
				});
			}else{
				// A rank-0 step sets no text. A challenge shows its start message and calls
				// goNext, which shows the button because isFinish is already true.
				if(currentlyDisplayedStep.rank != 0){
					if (!currentlyDisplayedStep.type.equals("challenge")) {
						((TextView) getView().findViewById(R.id.question_text)).setText(currentlyDisplayedStep.direction);
						AddOptionalDirection(currentlyDisplayedStep.optionals);
						((ImageView) getView().findViewById(R.id.iv)).setImageResource(R.drawable.persodir_r);
						((TextView) getView().findViewById(R.id.header_text1)).setText(R.string.direction);
					} else {
						((TextView) getView().findViewById(R.id.header_text1)).setText(R.string.on_work);
						((TextView) getView().findViewById(R.id.question_text)).setText(currentlyDisplayedStep.challenge_start_msg);
						((ImageView) getView().findViewById(R.id.iv)).setImageResource(R.drawable.on_work);
						goNext();
					}

				}
				// For every step except the welcome one, the button moves on to the next step; its
				// visibility is decided elsewhere.
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						success();
					}
				});
			}
			// In admin mode this shows the next button at once through goNext.
			isAdminMode();

		}
		// "current" lets the Wi-Fi media setting auto-play; the replay path passes "previous".
		manageMedia("current");

	Linkify.addLinks((TextView) getView().findViewById(R.id.question_text), Linkify.WEB_URLS);

		// The question block is hidden on older steps, where only the replayed history remains.
		getView().findViewById(R.id.question).setVisibility(currentlyDisplayedStepIsLatestGameStep ? View.VISIBLE : View.GONE);

	}

	/** Shows the first media of the step (image or youtube video). */
	public void manageMedia(final String when){
		final Context context = getActivity();
		final View mediaView = getView().findViewById(R.id.media_maybe);
		final ImageView image_placeholder = (ImageView) getView().findViewById(R.id.media_placeholder);
		final ImageView img_play_yt = (ImageView) getView().findViewById(R.id.play_video);
		final VideoView video_holder = (VideoView) getView().findViewById(R.id.video_placeholder);

		// The media area stays hidden unless the step has at least one media item.
		mediaView.setVisibility(View.GONE);
		if(currentlyDisplayedStep.medias != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean canShowMedia = false;
			boolean imageIsOk = false;
			// Only the first media item is used, because this is an if and not a loop.
			Iterator<StepMedia> iterator = currentlyDisplayedStep.medias.iterator();
			if (iterator.hasNext()) {
				final StepMedia item = iterator.next();
				if(isQuizz && item.when.contains("quizz")){
				}
				if(currentlyDisplayedStep.quizz_only.equals("false") && item.when.contains("direction")){
				}
				// Auto-play is allowed when "settings_media_play" is "always", or when it is
				// "wifi", the device is on Wi-Fi and the call is for the current step; the default
				// "never" allows neither.
				if(prefs.getString("settings_media_play", "never").equals("always"))
					canShowMedia = true;
				else if(UtilitiesFunctions.isConnectedWifi(context)
						&& prefs.getString("settings_media_play", "never").equals("wifi")
						&& when.equals("current"))
					canShowMedia = true;
				// Images come first from a local file whose name is the URL with '/' replaced by
				// '_' (so "img/a.jpg" is read as "img_a.jpg"), and from the network only if that
				// fails.
				if (item.type.contains("image")) {
					image_placeholder.setVisibility(View.VISIBLE);
					try {
						String name = item.url.replace('/', '_');
						FileInputStream fis = context.openFileInput(name);
						// The buffer is sized to the whole file so that one read fills it before
						// decoding.
						byte data[] = new byte[(int) fis.getChannel().size()];
						fis.read(data, 0, (int) fis.getChannel().size());
						fis.close();
						Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						// decodeByteArray returns null for bytes it can't decode, which leaves
						// imageIsOk false and falls through to Picasso.
						if(bm != null){
							image_placeholder.setImageBitmap(bm);
							imageIsOk = true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Picasso shows the placeholder while loading and the "no image" drawable on
					// failure; the full-screen listener below checks for that drawable.
					if(!imageIsOk)
						Picasso.with(context)
								.load(item.url)
								.placeholder(R.drawable.placeholder_step)
								.error(R.drawable.no_image_available)
								.into(image_placeholder);
				}
				if (item.type.contains("youtube")) {
					// A fixed local video path, checked when the play icon is tapped; when the
					// file exists it plays in place of the YouTube video.
					final File read_file = new File("/test_velrovel/velrovel_pres.mp4");
					img_play_yt.setVisibility(View.VISIBLE);
					// Null when the URL doesn't match the expected YouTube forms; the branches
					// below then show the invalid-id dialog.
					final String video_id = getYoutubeVideoId(item.url);
					// With auto-play not allowed, or once a video has already been launched during
					// this game (a static flag on the activity), the play icon waits for a tap.
					if(!canShowMedia || GamePlayActivity.mediaIsShowed){
						img_play_yt.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (read_file.exists()) {
									video_holder.setMediaController(new MediaController(
											context));
									video_holder.setVideoPath(read_file.getPath());
									img_play_yt.setVisibility(View.GONE);
									video_holder.setVisibility(View.VISIBLE);
									video_holder.start();
								} else if(video_id != null) {
									Intent intent = new Intent(getActivity(),
											YouTubePlayerActivity.class);
									intent.putExtra("video_id", video_id);
									// With NO_HISTORY the player activity is not kept in the back
									// stack once the user leaves it.
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(intent);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									builder.setTitle("Video Youtube");
									builder.setMessage(
											getString(R.string.id_yt_invalid));
									builder.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									AlertDialog dialog = builder.create();
									dialog.show();
								}
							}
						});
					}else{
						if(video_id != null) {
							// Setting the flag before launching stops later step pages from
							// auto-launching another video.
							GamePlayActivity.mediaIsShowed = true;
							Intent intent = new Intent(getActivity(),
									YouTubePlayerActivity.class);
							intent.putExtra("video_id", video_id);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("Video Youtube");
							builder.setMessage(
									getString(R.string.id_yt_invalid));
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
				}
				mediaView.setVisibility(View.VISIBLE);
				mediaView.setClickable(true);
				// A final copy, because the click listener can't read the non-final local.
				final boolean finalImageIsOk = imageIsOk;
				mediaView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (item.type.contains("image")) {
							// Compares the displayed drawable with the error drawable to tell
							// whether Picasso's load failed; the zoom dialog opens only for an
							// image that really loaded.
							Boolean ImageFailedLoad = image_placeholder.getDrawable().getConstantState()
									.equals(getResources()
									.getDrawable(R.drawable.no_image_available)
									.getConstantState());
							if(finalImageIsOk || !ImageFailedLoad){
								// A title-less dialog with a transparent background shows the
								// image full size, reloaded by Picasso from its URL.
								Dialog builder = new Dialog(context);
								builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
								builder.getWindow().setBackgroundDrawable(
										new ColorDrawable(
												android.graphics.Color.TRANSPARENT));
								builder.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface dialogInterface) {
									}
								});
								ImageView imageView = new ImageView(context);
								Picasso.with(context).load(item.url).into(imageView);
								builder.addContentView(imageView, new RelativeLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
								builder.show();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Runs one attempt, with the token's trial counter as the stage: 1 and 2 are free-text tries,
	 * 3 is the multiple-choice try, and 4 gives up and shows the direction. Each path stores a
	 * result and then either finishes or raises the counter.
	 */
	public void quizz(String answer){
		tk.setInQuiz(true);
		String yourAns=getActivity().getResources().getString(R.string.your_ans)+" "+answer;
		String s=yourAns+"\n"+getErrorText() ;
		int trials = tk.getKEY_TRIALS();
		// The current trial count goes to MyLocationService as the "trials" extra on each attempt.
		getActivity().startService(new Intent(getActivity(),MyLocationService.class).putExtra("trials", trials));
		//is the first time to answer
		if (trials <= 0) trials++;
		// A counter of 0, as left by success(), is treated as 1 above. Counters above 4 match no
		// case and change nothing.
		switch (trials) {
		case 1:
			if(checkQuestion(answer)){
				setCurrOutput(trials,true);
				saveResult(trials,answer,GOOD_ANSWER_VAL,TYPE_QUIZZ);
				whatsNext();
			}else{
				setCurrOutput(trials,false);
				saveResult(trials,answer,WRONG_ANSWER_VAL,TYPE_QUIZZ);
				trials++;
				// The counter lives in the token, so a second attempt, even after a resume, lands
				// in case 2.
				tk.setKEY_TRIALS(trials);


			}
			break;	
		case 2:
			if(checkQuestion(answer)){
				setCurrOutput(trials,true);
				saveResult(trials,answer,GOOD_ANSWER_VAL,TYPE_QUIZZ);
				whatsNext();
			}else{
				setCurrOutput(trials,false);
				saveResult(trials,answer,WRONG_ANSWER_VAL,TYPE_QUIZZ);
				// A second wrong answer opens the multiple choice before the counter moves to 3.
				initMcq(true,null);
				trials++;
				tk.setKEY_TRIALS(trials);
			}
			break;
		case 3:
			// The radio group is set up again here so that its listener is in place and it becomes
			// the focus view.
			initMcq(true,null);
			if(radioBtnChecked!=null){
				boolean res = checkMcq();
				setCurrOutput(trials,res);
				if(res)
					saveResult(trials,radioBtnChecked,GOOD_ANSWER_VAL,TYPE_QUIZZ);
				else
					saveResult(trials,radioBtnChecked,WRONG_ANSWER_VAL,TYPE_QUIZZ);
				initMcq(false,null);
				trials++;
				tk.setKEY_TRIALS(trials);
				// After the multiple-choice answer the counter is 4, so this recursive call runs
				// case 4 at once; that case ignores the answer text.
				quizz("");
			}else{
				Log.e("","Sélectionnez une reponse !");
				Toast.makeText(getActivity(), "Sélectionnez une réponse !", Toast.LENGTH_SHORT).show();
			}
			break;	
		case 4:
			// Stores "dir" with result -1, which setPreviousOutput replays as the direction
			// message. setCurrOutput has no case 4, so the next call shows nothing.
			saveResult(trials,"dir",DIR_ANSWER_VAL,TYPE_QUIZZ);
			setCurrOutput(trials,false);
			whatsNext();
			isFinish=true;
			trials++;
			tk.setKEY_TRIALS(trials);
			isQuizz=false;
			break;

		}

	}

	/**
	 * Reads the "admin" preference through sp, which onResume sets, so it must not run before the
	 * first resume. In admin mode it also shows the next button through goNext.
	 */
	public boolean isAdminMode(){
		boolean isAdmin = false;
		if(sp.getBoolean("admin", false)){
			goNext();
			Log.e("","------------------admin mode");
			isAdmin=true;
		}
		return isAdmin;
	}
	/**
	 * The token is saved first so that the trial counter stored with it matches the result written
	 * next. res is one of the answer codes (1, 0 or -1) and type is "dir" or "quizz".
	 */
	public void saveResult(int trials, String ans,int res,String type){
		((GamePlayActivity) getActivity()).updateToken(tk);
		int stId = currentlyDisplayedStep.id;
		int tkId = tk.getKEY_ID();
		tr = new TableResult(stId,tkId,ans,trials,res,type);
		((GamePlayActivity) getActivity()).saveResult(tr);
	}

	public void whatsNext(){



		// Works only on the live step; older pages keep their replayed state.
		if(currentlyDisplayedStepIsLatestGameStep){
			layoutEdit.setVisibility(View.GONE);
			// Steps that are not quiz-only reveal the step's direction under the question.
			// Quiz-only steps show the pulsing next button straight away and leave quiz mode.
			if(!currentlyDisplayedStep.quizz_only.equals("true")){
				button.setImageResource(R.drawable.circle_next);
				// The button stays hidden here; isAdminMode below can reveal it through goNext,
				// because isFinish is set just before.
				button.setVisibility(View.GONE);
				Log.e("","----------------- trackgeo from whatnext is currentlyDisplayedStep "+currentlyDisplayedStepIsLatestGameStep);
				if(currentlyDisplayedStepIsLatestGameStep)
					((GamePlayActivity) getActivity()).trackgeoPoint();
				TextView dir = (TextView) getView().findViewById(R.id.direction_after_question);
				dir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.persodir_r, 0, 0, 0);
				dir.setText(currentlyDisplayedStep.direction);
				AddOptionalDirection(currentlyDisplayedStep.optionals);
				dir.setVisibility(View.VISIBLE);
				// The slide-in animation runs only the first time; when a replay already marked
				// the step finished, the direction appears without it.
				if(!isFinish){
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
					myFadeInAnimation.setAnimationListener(new AnimationListener() {
						@Override 
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// Scrolling waits for the animation end so that the direction's final
							// size is known; scrollTo acts only when the button is visible.
							scrollTo();

						}
					});
					dir.startAnimation(myFadeInAnimation);
				}
				isFinish=true;
				isAdminMode();
			}else{
				Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in_out);
				button.startAnimation(fadeIn2);
				button.setVisibility(View.VISIBLE);
				tk.setInQuiz(false);
			}
			// In both branches the button then moves on through success().
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					success();
				}
			});
		}

	}

	/**
	 * Field array reused by initMcq to hold the three multiple-choice labels (only the first three
	 * slots); checkQuestion declares its own local array of the same name.
	 */
	String[] answerValues= {"ans1","ans2",
			"ans3","ans4"};
	/**
	 * Type tags stored with each result; setPreviousOutput compares against TYPE_DIRECTION to
	 * choose how to replay trial 0.
	 */
	public final String TYPE_DIRECTION = "dir";
	public final String TYPE_QUIZZ = "quizz";
	/**Setting the array of values to put as answers of the quizz   **/
	public boolean checkQuestion(String input){
		// Accepts up to four answers taken from the step; null entries are skipped by checkAns. A
		// match gives the correct sound and vibration and leaves quiz mode, while a miss gives the
		// wrong sound and vibration and starts the 30-second countdown, and any
		// NullPointerException on that path is ignored.
		boolean result = true;
		final String[] answerValues= {"ans1","ans2","ans3","ans4"};
		answerValues[0] = currentlyDisplayedStep.answer_value;
		answerValues[1] = currentlyDisplayedStep.answer_value2;
		answerValues[2] = currentlyDisplayedStep.answer_value3;
		answerValues[3] = currentlyDisplayedStep.answer_value4;

		if(checkAns(input, answerValues, currentlyDisplayedStep.answer_type, currentlyDisplayedStep.err_margin)){
			playAnswerSound(R.raw.play_correct);
			if(isVibrations){
				vibrate(true);
			}
			tk.setInQuiz(false);
		}else{
			try{
				playAnswerSound(R.raw.play_false);
				if(isVibrations){
					vibrate(false);
				}
				countDownAnim();
			}catch(NullPointerException e ){}
			result = false;
		}
		return result;
	}
	/** Plays an answer sound when sounds are on, and frees its player once it has played. */
	private void playAnswerSound(int res) {
		// MediaPlayer.create returns null when the resource can't be prepared, so the sound is
		// skipped then as well as when sounds are off.
		MediaPlayer mp = isSound ? MediaPlayer.create(getActivity(), res) : null;
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		}
	}
	/**
	 * Answer codes stored in results; setPreviousOutput also compares trial numbers against
	 * DIR_ANSWER_VAL (-1) to detect the welcome message.
	 */
	public final int GOOD_ANSWER_VAL = 1;
	public final int WRONG_ANSWER_VAL = 0;
	public final int DIR_ANSWER_VAL = -1;
	/**
	 * An exact, case-sensitive match between the selected tag and the step's mcq_answer; quizz
	 * calls it only after checking that a choice exists. It vibrates but plays no sound, since
	 * setCurrOutput case 3 plays it.
	 */
	public boolean checkMcq(){
		boolean result = true;
		String answerValues = currentlyDisplayedStep.mcq_answer;
		Log.d("VERIFY CHECKED MCQ","answer user : " + radioBtnChecked + " db data : " + answerValues);
		if(radioBtnChecked.equals(answerValues)){
			if(isVibrations){
				vibrate(true);
			}

		}else{
			if(isVibrations){
				vibrate(false);
			}

			result = false;
		}

		return result;

	}



	/**
	 * Fills the three radio labels from the step. checkedBtn, when given, re-selects a stored
	 * choice by tag; isActive false disables every choice, as used after answering and when
	 * replaying.
	 */
	public void initMcq(boolean isActive, String checkedBtn){
		final RadioButton rdbA = (RadioButton) getView().findViewById(R.id.radioButton);
		final RadioButton rdbB = (RadioButton) getView().findViewById(R.id.radioButton2);
		final RadioButton rdbC = (RadioButton) getView().findViewById(R.id.radioButton3);
		RadioGroup rg = (RadioGroup) getView().findViewById(R.id.mcq_radionBtn);
		if(checkedBtn!=null){
			// The tag must match a radio button in the view ("a", "b" or "c"), as stored by the
			// listener below.
			RadioButton rd = (RadioButton) getView().findViewWithTag(checkedBtn);
			rd.setChecked(true);
		}
		answerValues[0] = currentlyDisplayedStep.mcq_choice1;
		answerValues[1] = currentlyDisplayedStep.mcq_choice2;
		answerValues[2] = currentlyDisplayedStep.mcq_choice3;

		rdbA.setText(answerValues[0]);
		rdbB.setText(answerValues[1]);
		rdbC.setText(answerValues[2]);

		// The listener records the chosen tag and unchecks the other two buttons by hand.
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton bt = (RadioButton)group.findViewById(checkedId);
				String ans =bt.getTag().toString();
				radioBtnChecked = ans;
				if(ans.equals("a")){
					rdbB.setChecked(false);
					rdbC.setChecked(false);
				}
				if(ans.equals("b")){
					rdbA.setChecked(false);
					rdbC.setChecked(false);
				}
				if(ans.equals("c")){
					rdbA.setChecked(false);
					rdbB.setChecked(false);
				}
			}
		});
		if(!isActive){
			for (int i=0;i<rg.getChildCount();i++) {
				rg.getChildAt(i).setEnabled(false);
			}
		}else{
			// An active group becomes focusView, the view the quiz flow treats as the input to
			// focus.
			focusView = rg;
		}

	}

	/**Checks if the string input is similar to, or contains, one of the answers **/
	public boolean checkAns(String input,String[] answerValues){
		// Without an answer type or margin, only the similarity and containment tests can accept.
		return checkAns(input, answerValues,0,0);
	}
	public boolean checkAns(String input,String[] answerValues,int answer_type){
		return checkAns(input, answerValues,answer_type,0);
	}
	public boolean checkAns(String input,String[] answerValues,int answer_type,int err_margin){
		// Lower-casing both sides makes every test below case-insensitive.
		String s = input.toLowerCase();
		for (int i = 0; i < answerValues.length; i++) {
			if(answerValues[i]!=null){
				String curAns = answerValues[i].toLowerCase();
				float res = 0;
				//Set of metrics we will test to compare the answer with the input
				final Set<AbstractStringMetric> metrics = new HashSet<AbstractStringMetric>();
				// Each non-null answer is compared with five metrics, and any score above 0.7
				// accepts at once; since all five are tried, the HashSet's order changes only the
				// logs.
				metrics.add(new Levenshtein());
				metrics.add(new JaccardSimilarity());
				metrics.add(new BlockDistance());
				metrics.add(new ChapmanMeanLength());
				metrics.add(new EuclideanDistance());
				for (final AbstractStringMetric metric : metrics) {
					// Get similarity of two strings.
					res = metric.getSimilarity(s, curAns);
					Log.i("ans check", "Metric "
							+ metric.getShortDescriptionString() + " : " + res
							+ "");
					if (res > 0.7) {
						return true;
					}
				}
				// Containment accepts an input that includes the answer, e.g. answer "paris" and
				// input "it is paris". Empty answers are excluded, since every string contains "".
				if( !curAns.isEmpty() && s.contains(curAns)){
					return true; 
				}else if(answer_type==1 || answer_type==2){ // numeric answer types
					try{
						// Numeric types keep only the digits of each side and accept an input
						// within ±err_margin percent. For example, answer "1200" with margin 10
						// gives 1080 to 1320, so "about 1150 m" passes.
						double numberOnlyAns= Integer.parseInt(curAns.replaceAll("[^0-9]", ""));
						double numberOnlyInput= Integer.parseInt(s.replaceAll("[^0-9]", ""));
						//error margin verification ---------------- ------
						double minMargin = numberOnlyAns*(1-((double)err_margin/100));
						double maxMargin = numberOnlyAns*(1+((double)err_margin/100));
						if(numberOnlyInput>=minMargin && numberOnlyInput<=maxMargin){
							Log.i("ans check","nbr ans "+numberOnlyAns+" nbr input "+ numberOnlyInput+" minMargin "+minMargin+" maxMargin "+maxMargin);
							return true;
						}
					}catch(NumberFormatException e){

					}
				}
			}
		}
		return false;
	}
	/**
	 * Appends a 1-pixel, full-width grey line with a 5-pixel top margin to the main step layout.
	 */
	public void createSeparator(int idViewAbove){
		View v = new View(getActivity());
		RelativeLayout.LayoutParams viewLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		viewLp.addRule(RelativeLayout.BELOW,idViewAbove);
		viewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		viewLp.setMargins(0, 5, 0, 0);
		v.setLayoutParams(viewLp);
		v.setBackgroundColor(0xff808080);
		((LinearLayout) getView().findViewById(R.id.layout_main_step)).addView(v);
	}
	/**
	 * Shows the result of free-text try 1 or 2, or of the multiple-choice try 3. A good answer
	 * uses the step's success text when it isn't blank, otherwise the default text; a wrong one
	 * uses getErrorText.
	 */
	public void setCurrOutput(int trials,boolean ans){
		String msg;

		String txt_ans=tempAns;
		if(ans){
			msg = getActivity().getResources().getString(R.string.ans_true);
			if (currentlyDisplayedStep.success_text!=null && !currentlyDisplayedStep.success_text.trim().equals("")) {
				msg = currentlyDisplayedStep.success_text;
			}
		}else{
			msg = getErrorText();
		}
		String output = msg+"\n"+getActivity().getResources().getString(R.string.your_ans)+" "+txt_ans;
		TextView ot1 = (TextView) getView().findViewById(R.id.rep_output1);
		TextView ot2 = (TextView) getView().findViewById(R.id.rep_output2);
		Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		switch (trials) {
		case 1:
			createSeparator(R.id.rep_output1);
			if(ans){
				ot1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persobonnereponse, 0);
				ot1.setBackgroundColor(getResources().getColor(R.color.ans_true));
			}else{
				ot1.setBackgroundColor(getResources().getColor(R.color.ans_false));

				ot1.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persomauvaisereponse, 0);
			}
			ot1.setText(output);
			ot1.startAnimation(slide);
			ot1.setVisibility(View.VISIBLE);
			break;
		case 2:
			// Removing the first output's avatar leaves the picture only on the newest answer.
			createSeparator(R.id.rep_output2);
			ot1.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			ot2.setText(output);
			if(ans){
				ot2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persobonnereponse, 0);
				ot2.setBackgroundColor(getResources().getColor(R.color.ans_true));
			}else{
				ot2.setBackgroundColor(getResources().getColor(R.color.ans_false));
				ot2.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persomauvaisereponse, 0);
				// After a second wrong answer, the multiple-choice block slides in once this
				// output's slide ends, and the view scrolls once that second slide ends.
				if(slide != null){
					// once the wrong answer is shown, reveal the multiple choice question
					slide.setAnimationListener(new AnimationListener() {

						@Override 
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

							LinearLayout mcq= (LinearLayout) getView().findViewById(R.id.rep_output_mcq);
							((TextView) getView().findViewById(R.id.txt_output_mcq)).setText(currentlyDisplayedStep.mcq_text);


							((TextView) getView().findViewById(R.id.txt_output_mcq)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.persoquestion, 0, 0, 0);




							Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
							slide.setAnimationListener(new AnimationListener() {
								@Override 
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									scrollTo();

								}
							});
							mcq.startAnimation(slide);
							mcq.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			ot2.startAnimation(slide);
			ot2.setVisibility(View.VISIBLE);
			layoutEdit.setVisibility(View.GONE);
			break;
		case 3:
			layoutEdit.setVisibility(View.GONE);
			ot2.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			// The radio button tagged with the player's choice; its background shows whether the
			// choice was right.
			RadioButton rg = (RadioButton) getView().findViewWithTag(radioBtnChecked);
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			if(ans){
				final TextView mcq_engine_output =(TextView) getView().findViewById(R.id.mcq_engine_output);
				mcq_engine_output.setVisibility(View.VISIBLE);
				mcq_engine_output.setText(currentlyDisplayedStep.success_text);
				rg.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persobonnereponse, 0);
				rg.setBackgroundColor(getResources().getColor(R.color.ans_true));
				playAnswerSound(R.raw.play_correct);
			}else{
				final TextView mcq_engine_output =(TextView) getView().findViewById(R.id.mcq_engine_output);
				mcq_engine_output.setVisibility(View.VISIBLE);
				// A wrong choice shows the skip text and highlights the correct radio in the
				// good-answer colour next to the player's choice.
				mcq_engine_output.setText(currentlyDisplayedStep.skip_text);
				RadioButton rt = (RadioButton) getView().findViewWithTag(currentlyDisplayedStep.mcq_answer);
				rt.setBackgroundColor(getResources().getColor(R.color.ans_true));			
				rt.startAnimation(anim);	
				rg.setBackgroundColor(getResources().getColor(R.color.ans_false));
				rg.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.persomauvaisereponse, 0);
				playAnswerSound(R.raw.play_false);
			}
			rg.startAnimation(anim);
			break;
		}

	}

	/**
	 * The default wrong-answer text, or the step's trimmed error text followed by the countdown in
	 * seconds; "Try again " becomes "Try again 30 sec".
	 */
	public String getErrorText(){
		String msg; 
		msg = getActivity().getResources().getString(R.string.ans_false);
		if (currentlyDisplayedStep.error_text!=null && !currentlyDisplayedStep.error_text.trim().equals("")) {
			msg = currentlyDisplayedStep.error_text.trim()+" "+duration_timer/1000+" sec";
		}
		return msg;
	}
	/**
	 * Adds, for each optional entry, a tappable title row and a hidden content block that the tap
	 * shows or hides. Because the rows get the id llOptional, later calls from showCurrent,
	 * whatsNext or the replay find it and add nothing.
	 */
	public void AddOptionalDirection(ArrayList<StepOptional> steps){
		if(steps!=null){

			View v = getView().findViewById(R.id.llOptional);
			if (v == null) {
				for (final StepOptional s : steps) {
					// Entries whose title or content is one character or shorter are skipped.
					if(s.title.length()>1 && s.content.length()> 1){
						final LinearLayout.LayoutParams params_title = new LinearLayout.LayoutParams(
								new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, 65));
						final TextView tv = new TextView(getActivity());
						tv.setLayoutParams(params_title);
						tv.setTextSize(19);
						tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
						tv.setText(s.title);


						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(65, 65);
						final ImageView im = new ImageView(getActivity());
						im.setImageResource(R.mipmap.loupe);
						im.setLayoutParams(params);

						final LinearLayout l = new LinearLayout(getActivity());
						LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(
								new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, 65));
						lin.setMargins(30,15,30,40);
						l.setLayoutParams(lin);
						l.addView(im);
						l.addView(tv);
						l.setId(R.id.llOptional);
						layoutOptional.addView(l);
						final LinearLayout.LayoutParams params_content = new LinearLayout.LayoutParams(
								new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

						params_content.setMargins(30, 10, 30, 80);
						final TextView tv2 = new TextView(getActivity());
						tv2.setLayoutParams(params_content);
						tv2.setPadding(20,5,20,5);
						tv2.setVisibility(View.GONE);
						tv2.setBackgroundColor(0x22000000);
						tv2.setTextSize(17);
						tv2.setText(s.content);
						tv2.setId(R.id.contentOptional);
						layoutOptional.addView(tv2);
						// Each tap toggles the content and swaps the icon between the plus and
						// minus magnifier.
						l.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if(tv2.getVisibility()==View.GONE){
									tv2.setVisibility(View.VISIBLE);
									im.setImageResource(R.mipmap.loupe_moins);

								}else{
									tv2.setVisibility(View.GONE);
									im.setImageResource(R.mipmap.loupe);
								}
							}
						});
						layoutOptional.setVisibility(View.VISIBLE);
					}
				}
			}
		}

	}
	/**
	 * Rebuilds the step's history from its stored results, in stored order. A trial of -1 is the
	 * welcome, 0 the first text, 1 and 2 the free answers, 3 the multiple choice and 4 the closing
	 * direction.
	 */
	public void setPreviousOutput(){
		final Context context = getActivity();
		final GamePlayActivity gamePlayActivity = (GamePlayActivity) context;
		// Returns early without an activity, without a step, or when the step has no stored
		// result; in those cases isResume stays false, so showCurrent stores its first record.
		boolean activityStillExists = getActivity() != null;
		final Step currentStep = currentlyDisplayedStep;
		boolean currentStepExists = currentStep != null;
		if(!activityStillExists){
			Log.w(this.getClass().toString(), "setPreviousOutput: !activityStillExists");
			return;
		}
		if(!currentStepExists){
			Log.w(this.getClass().toString(), "setPreviousOutput: !currentlyDisplayedStepExists");
			return;
		}
		ArrayList<TableResult> listResult = gamePlayActivity.getListResult(currentlyDisplayedStep.id);
		boolean stepHasNoResult = listResult.size() <= 0;
		if(stepHasNoResult){
			Log.w(this.getClass().toString(), "setPreviousOutput: stepHasNoResult");
			return;
		}
		// A missing quizz_only is logged but the replay goes on, and the step is treated as not
		// quiz-only.
		boolean isNotRealStep = currentStep.quizz_only==null;
		if(isNotRealStep){
			Log.w(this.getClass().toString(), "setPreviousOutput: isNotRealStep");
		}

		boolean isQuizzOnly = false;
		if(!isNotRealStep){
			isQuizzOnly = currentStep.quizz_only.equals("true");
		}
		// From here on showCurrent knows the first record already exists and won't store it again.
		isResume = true;
		String engineAnswerOkString = currentStep.success_text;
		String engineAnswerErrorString = getErrorText();
		String engineAnswerSkipString = currentStep.skip_text;
		// Older steps lose the input field and button, so their history can't be changed.
		if(!this.currentlyDisplayedStepIsLatestGameStep)
		{
			layoutEdit.setVisibility(View.GONE);
			getView().findViewById(R.id.button).setVisibility(View.GONE);
		}
		if (listResult.size() == 0) {
			Log.w(this.getClass().toString(), "setPreviousOutput: listResult.size() == 0");
		}
		for (int i=0;i<listResult.size();i++) {
			TableResult currentResult = listResult.get(i);

			int trials = currentResult.getKEY_TRIALS();
			// Any good answer marks the step finished, which makes setFields call whatsNext
			// instead of showCurrent.
			boolean isGoodAnswer = currentResult.KEY_RESULT == GOOD_ANSWER_VAL;
			if(isGoodAnswer){
				isFinish = true;
			}
			String engineAnswerString = isGoodAnswer?engineAnswerOkString:engineAnswerErrorString;
			TextView ot1 = (TextView) getView().findViewById(R.id.rep_output1);
			TextView ot2 = (TextView) getView().findViewById(R.id.rep_output2);
			focusView= editText;
			// A trial of -1 (the same value as DIR_ANSWER_VAL) marks a welcome record and also
			// shows the route link.
			boolean isWelcomeMessage = trials == DIR_ANSWER_VAL;
			boolean isFirstText =  trials == 0;
			boolean isQuestionAnswer1 =  trials == 1;
			boolean isQuestionAnswer2 = trials == 2;
			boolean isQuestionAnswer3 = trials == 3;
			boolean isDirectionMessage =  trials == 4;
			ImageView stepTypeImageView = (ImageView) getView().findViewById(R.id.iv);
			TextView headerTextView = (TextView) getView().findViewById(R.id.header_text1);
			TextView questionTextView = (TextView) getView().findViewById(R.id.question_text);
			TextView directionAfterQuestionTextView = (TextView) getView().findViewById(R.id.direction_after_question);
			LinearLayout mcqLinearLayout = (LinearLayout) getView().findViewById(R.id.rep_output_mcq);
			int colorGoodAnswer = getResources().getColor(R.color.ans_true);
			int colorWrongAnswer = getResources().getColor(R.color.ans_false);


			String output="";
			if(isQuestionAnswer1 || isQuestionAnswer2){

				output = getActivity().getResources().getString(R.string.your_ans)+" "+currentResult.KEY_ANSWER+"\n"+engineAnswerString;

			}

			if(isWelcomeMessage){
				stepTypeImageView.setImageResource(R.drawable.persobienvenue);
				headerTextView.setText(R.string.pt_start);
				questionTextView.setText(currentStep.direction);
				AddOptionalDirection(currentlyDisplayedStep.optionals);
				show_link_iti.setVisibility(View.VISIBLE);
			}
			// The first record is replayed by type: for "dir", rank 1 shows the welcome, type
			// "empty" a plain direction and anything else the challenge start; for "quizz", the
			// question.
			if (isFirstText) {
				if (currentResult.getKEY_TYPE().equals(TYPE_DIRECTION)) {
					if (currentlyDisplayedStep.rank == 1) {
						button.setVisibility(View.GONE);
						stepTypeImageView.setImageResource(R.drawable.persobienvenue);
						headerTextView.setText(R.string.welcome);
						questionTextView.setText(currentlyDisplayedStep.direction);
						AddOptionalDirection(currentlyDisplayedStep.optionals);
					} else if(currentlyDisplayedStep.type.equals("empty")){
						stepTypeImageView.setImageResource(R.drawable.persodir_r);
						headerTextView.setText(R.string.direction);
						questionTextView.setText(currentlyDisplayedStep.direction);
						AddOptionalDirection(currentlyDisplayedStep.optionals);
					}else{
						headerTextView.setText(R.string.on_work);
						questionTextView.setText(currentlyDisplayedStep.challenge_start_msg);
						stepTypeImageView.setImageResource(R.drawable.on_work);
					}
				} else {
					stepTypeImageView.setImageResource(R.drawable.persoquestion);
					headerTextView.setText(R.string.quizz);
					questionTextView.setText(currentlyDisplayedStep.question_text);
				}
			}
			if(isQuestionAnswer1){
				ot1.setVisibility(View.VISIBLE);
				ot1.setText(output);
				if(isGoodAnswer){
					ot1.setBackgroundColor(colorGoodAnswer);
				}
				else{ 
					ot1.setBackgroundColor(colorWrongAnswer);}
			}

			// A wrong second answer reopens the multiple choice as active, so a live step can go
			// on from there after a resume.
			if(isQuestionAnswer2){
				ot2.setVisibility(View.VISIBLE);
				ot2.setText(output);
				if(isGoodAnswer){
					ot2.setBackgroundColor(colorGoodAnswer);

				}else{
					mcqLinearLayout.setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.txt_output_mcq)).setText(currentlyDisplayedStep.mcq_text);
					initMcq(true,null);
					layoutEdit.setVisibility(View.GONE);
					ot2.setBackgroundColor(colorWrongAnswer);
				}
			}
			// A good free-text answer also brings back the direction for steps that aren't
			// quiz-only and, on the live step, runs whatsNext again.
			if(isQuestionAnswer1 || isQuestionAnswer2){

				if(isGoodAnswer){
					if(!isQuizzOnly){
						output = currentStep.direction;
						AddOptionalDirection(currentlyDisplayedStep.optionals);
						directionAfterQuestionTextView.setVisibility(View.VISIBLE);
						directionAfterQuestionTextView.setText(output);
						directionAfterQuestionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.persodir, 0);

					}
					isFinish=true;
					if(currentlyDisplayedStepIsLatestGameStep) 
						whatsNext();
				}
			}


			// The stored multiple-choice answer is shown checked and disabled, with the correct
			// choice highlighted when the stored one was wrong.
			if(isQuestionAnswer3){
				TextView mcq_engine_output =(TextView) getView().findViewById(R.id.mcq_engine_output);
				mcq_engine_output.setVisibility(View.VISIBLE);
				layoutEdit.setVisibility(View.GONE);
				initMcq(false,currentResult.KEY_ANSWER);

				((TextView) getView().findViewById(R.id.txt_output_mcq)).setText(currentlyDisplayedStep.mcq_text);
				RadioButton rg_ans= (RadioButton) getView().findViewWithTag(currentResult.KEY_ANSWER);
				if(isGoodAnswer){
					mcq_engine_output.setText(currentlyDisplayedStep.success_text);
					rg_ans.setBackgroundColor(colorGoodAnswer);
				}else{
					mcq_engine_output.setText(currentlyDisplayedStep.skip_text);
					RadioButton rg= (RadioButton) getView().findViewWithTag(currentlyDisplayedStep.mcq_answer);
					rg_ans.setBackgroundColor(colorWrongAnswer);
					rg.setBackgroundColor(colorGoodAnswer);
				}
			}
			if(isDirectionMessage){
				directionAfterQuestionTextView.setVisibility(View.VISIBLE);
				directionAfterQuestionTextView.setText(currentStep.direction);
				AddOptionalDirection(currentlyDisplayedStep.optionals);
				directionAfterQuestionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.persodir, 0);
				// The give-up record means the quiz is over, so the step counts as finished.
				isFinish=true;
			}
		}
		// "previous" stops the Wi-Fi setting from auto-playing a video during a replay, though the
		// "always" setting still can.
		manageMedia("previous");
		TextView questionTextView = (TextView) getView().findViewById(R.id.question_text);
		Linkify.addLinks(questionTextView, Linkify.WEB_URLS);
	}


	/**
	 * Scrolls to the bottom only when the next button is visible; posting waits for the pending
	 * layout so that the bottom is measured.
	 */
	public void scrollTo(){
		final ScrollView scroll = (ScrollView) getView().findViewById(R.id.scroll);
		if(button.getVisibility()==View.VISIBLE){
			Log.e("","SCROLL TO");
			scroll.post(new Runnable() { 
				public void run() { 
					scroll.smoothScrollTo(0, scroll.getBottom());
				} 
			});

		}
	}

	public void countDownAnim(){
		// Admin mode skips the countdown; otherwise it runs for duration_timer milliseconds with
		// one-second ticks and is given this fragment.
		if(!isAdminMode()){
			CountdownTimer cdt = new CountdownTimer(duration_timer, 1000 , this);
			cdt.start();
		}
	}

	/**
	 * Does nothing when no view in the activity has focus, because the window token is taken from
	 * the focused view.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = 
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		if(activity.getCurrentFocus()!=null)
			inputMethodManager.hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * A good answer vibrates 600 ms and a wrong one 1200 ms, both checked against the vibration
	 * setting; runtime exceptions from the vibrator are ignored.
	 */
	public void vibrate(boolean isTrue){
		if(isTrue ){
			try {
				if(isVibrations)
					v.vibrate(vibrate_duration*3);
			} catch (RuntimeException e) {

			}

		}else{
			long[] ls = {500,2000};
			try {
				if(isVibrations)
					v.vibrate(vibrate_duration*6);
			} catch (RuntimeException e) {

			}
		}
	}

	/**
	 * True only for the live step while its page is reported visible.
	 */
	public boolean getIsCurrent(){
		return currentlyDisplayedStepIsLatestGameStep && isShow;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public static String getYoutubeVideoId(String ytUrl){
		String vId = null;
		Pattern pattern = Pattern.compile(
				".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
		Matcher matcher = pattern.matcher(ytUrl);

		if (matcher.matches()){
			vId = matcher.group(1);
		}
		return vId;
	}

}
