/*
 * Runs one tour screen: it loads the tour and its stops from the local database, shows either a
 * map (outdoor) or a stop list (indoor) in the map container, and shows a detail fragment for the
 * chosen stop. Stop audio plays through a single reused MediaPlayer, from a local file when one
 * exists or else streamed, and stops without audio have their description read out by
 * text-to-speech. A second looping player carries background music, which is quieter while stop
 * audio plays, and phone calls pause and resume both players. currStopNumber holds the zero-based
 * stop index that the buttons, keypad, list, map and location callbacks all read and that goToStop
 * sets. The order is onCreate (load tour, start the TTS check), then onResume (prefs, location),
 * then initPaging once, which either downloads the tour, with results arriving on serverHandler,
 * or shows it directly.
 */
package com.callavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.maps.GeoPoint;
import com.callavia.FunnelActivity;
import com.callavia.R;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;
import com.callavia.tutorial.TutorialActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives callbacks from the tour fragments (fragmentAction, onItemSelected), from the
 * text-to-speech engine (onInit) and from the search view; onClick, onInit and onPrepared have
 * empty bodies.
 */
public class TourDetailActivity extends ActionBarActivity implements FragmentNotification,
		MediaPlayer.OnPreparedListener, OnClickListener, TourStopFragment.Callbacks, TextToSpeech.OnInitListener, SearchView.OnQueryTextListener {

	public static final String build = "10.12.09.8053";

	public static final int PAYPAL_BUTTON_ID = 10001;

	/**
	 * goToStop creates an ad when (iStop + 1) % 3 == 0, so with ads enabled the third, sixth and
	 * ninth stops (indexes 2, 5, 8) trigger one.
	 */
	private static final int SHOW_AD_EVERY = 3;

	static final protected int INITIALIZE_SUCCESS = 0;
	static final protected int INITIALIZE_FAILURE = 1;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning activity
	 * apart by matching them.
	 */
	private static final int RESULT_GOTO_STOP = 22;
	private static final int RESULT_KEYPAD_ENTRY = 23;
	private static final int REQUEST_PAYPAL_CHECKOUT = 2;

	private static final int REQ_TTS_STATUS_CHECK = 0;

	Context context;
	int iInitialStopID;

	Button ibPrevStop;
	Button ibNextStop;
	Button ibKeypad;
	Button ibMap;
	Button ibNavigate;
	Button ibStopList;
	Button ibPlay;
	ImageButton ibProgress;
	ImageButton ibBackgroundMusicToggle;

	private SearchView mSearchView = null;

	SeekBar sbProgress;
	LinearLayout llNavBar;
	LinearLayout llProgress;

	/**
	 * Category selections read from the database in onCreate and passed to readAllStops each time
	 * the stop list is rebuilt.
	 */
	ExploreCategoryList categories;
	/**
	 * In preview mode only stops at indexes 0 to 4 open; any path that reaches index 5 or beyond
	 * sends the user to FunnelActivity instead.
	 */
	boolean bPreviewOnly = false;
	Tour currTour = null;
	/**
	 * Zero-based index into currTour.stopList, with -1 meaning no stop is chosen yet and the map
	 * is showing; the detail fragment of a normal tour gets this index plus one.
	 */
	int currStopNumber = -1;
	boolean bOnSaveInstanceCalled = false;
	boolean bDonated = false;
	boolean bIsCustomApp;
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				showPayPalButton();
				break;
			}
			}
		}
	};

	String sTourID;

	/**
	 * Static row data for IconicAdapter: titles, numbers and thumbnail URLs, read at the same
	 * position, so all three must keep the same length and order.
	 */
	static List list;
	static List listnumber;
	static List listthumbnail;

	Prefs prefs;
	/**
	 * True when background music was paused rather than stopped, so startStopBackgroundMusic
	 * resumes it with start() instead of loading the source again.
	 */
	boolean bBackgroundPaused = false;
	/**
	 * Set by initPaging; true for the explore tour, and it picks PARSE_ONLY rather than
	 * PARSE_AND_REPLACE in downloadTour.
	 */
	boolean bStreamOnly = false;
	/**
	 * Keeps onResume from running initPaging more than once; onRestoreInstanceState calls
	 * initPaging itself and initPaging sets this flag.
	 */
	boolean bHasInitialized = false;
	boolean bBackgroundMusicEnabled = false;
	/**
	 * Index of the last stop opened by the location listener, so repeated fixes near the same stop
	 * do not reopen it after the user has moved elsewhere by hand.
	 */
	int iAutoTriggerStop = -1;
	/**
	 * True only after pauseAudio paused the player; resumePlay then continues from the paused
	 * position, while play, stopAudio and the completion callback clear it so the next press
	 * starts over.
	 */
	boolean bIsPaused = false;

	Timer mpTimer = null;
	TimerTask mpTimerTask = null;

	private TelephonyManager telephonyManager = null;

	LinearLayout mapFragment = null;
	TourDetailFragment detailFragment = null;

	LocationManager lm = null;
	LocationListener locationListener = null;
	String locProvider = null;
	Criteria criteria;
	DBAdapter db = null;
	private Handler handler = new Handler();
	/**
	 * Last known position, seeded from prefs and refreshed by MyLocationListener; findClosestStop
	 * and the tour download both read it.
	 */
	double currLat = 0.0f;
	double currLon = 0.0f;
	ProgressDialog progressDialog = null;

	/**
	 * One player for all stop audio; play() resets it before it takes a new source instead of
	 * creating a new player.
	 */
	private MediaPlayer mp = null;
	/**
	 * Static, so it is shared by every instance of this activity; it is created only after the
	 * voice-data check passes in onActivityResult.
	 */
	private static TextToSpeech mTts = null;
	private MediaPlayer mpBackground = null;
	/**
	 * Description text that play() could not speak yet because mTts was still null; it is spoken
	 * and cleared when the engine is created.
	 */
	String sPendingStopTTS = null;

	boolean bEnableAds = false;

	Admob admob = null;

	/**
	 * The engine reports progress on its own thread, so each icon change on ibProgress is posted
	 * to the UI thread.
	 */
	UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
		@Override
		public void onDone(String utteranceId) {
			runOnUiThread(new Runnable() {
				public void run() {
					Drawable icon = getResources().getDrawable(R.drawable.ic_menu_play_clip);
					ibProgress.setBackgroundDrawable(icon);
				}
			});
		}

		@Override
		public void onError(String utteranceId) {
		}

		@Override
		public void onStart(String utteranceId) {
			runOnUiThread(new Runnable() {
				public void run() {
					Drawable icon = getResources().getDrawable(R.drawable.ic_media_pause);
					ibProgress.setBackgroundDrawable(icon);
				}
			});
		}
	};

	/**
	 * Receives download status from Server.retrieveFullTour, started in downloadTour.
	 */
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Server.STATUS_TOUR_PERCENT_DONE: { // download progress
				if (progressDialog != null) {
					// arg1 is the amount done and arg2 the total; the total is updated only when
					// positive, so a message without a total keeps the earlier maximum.
					if (msg.arg2 > 0)
						progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
				}
				break;
			}
			// After a download the stops live in the database, so the tour is read back and the
			// map redrawn at the current stop.
			case Server.STATUS_TOUR_OK: { // download finished
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null)
							progressDialog.dismiss();
						progressDialog = null;
						if (db != null) {

							// If the lookup throws, the dialog is already gone but the old
							// currTour stays in place and the map is not redrawn.
							try {
								db.getTourByID(sTourID);
							} catch (Exception ex) {
								return;
							}
							currTour = new Tour();
							currTour.copyFrom(db.tour);

							currTour.readAllStops(sTourID, db, categories, null);
							redrawMap(currStopNumber);

						}
					}
				});

				break;
			}
			// msg.obj carries the error text; the dialog cannot be cancelled, so the user must tap
			// OK, which closes this activity.
			case Server.STATUS_TOUR_FAIL: { // download failed
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
				final String sError = msg.obj.toString();
				DebugMsg(sError);
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TourDetailActivity.this);
						builder.setMessage(sError).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								TourDetailActivity.this.finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.setCancelable(false);
						alert.show();

					}
				});
				break;
			}
			}
		}
	};

	/**
	 * Pauses both players while the phone rings and resumes them when the call state returns to
	 * idle.
	 */
	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		// Remembers that this listener paused the stop audio, so the idle state resumes only audio
		// it paused itself and an idle event with no earlier ringing does not start playback.
		protected boolean mWasPlayingWhenCalled = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Pause the audio while the phone rings
				try {
					if (mp != null && mp.isPlaying()) {
						mp.pause();

						showPlayPause();
						bIsPaused = true;
						mWasPlayingWhenCalled = true;
					}

					if (mpBackground != null && mpBackground.isPlaying()) {
						bBackgroundPaused = true;
						mpBackground.pause();
					}
				} catch (Exception e) {
				}
			}

			else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mWasPlayingWhenCalled) {
					resumePlay();
					mWasPlayingWhenCalled = false;

				}
				// Background music restarts from the beginning on every idle event, because
				// startBackgroundMusic loads the source again into the existing or a new player.
				bBackgroundPaused = false;
				// the player paused by the call takes a new source only from its idle state
				if (mpBackground != null) mpBackground.reset();
				startBackgroundMusic();
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, otherwise the window rejects the
		// feature; setBusy depends on it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// One button toggles playback: pause while playing, continue after a pause, otherwise
		// start the current stop's audio; player errors are swallowed.
		ibPlay = (Button) findViewById(R.id.ibPlay);
		ibPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				try {
					if (mp != null && mp.isPlaying()) {
						pauseAudio();
					} else if (bIsPaused) {
						resumePlay();
					} else {
						play();
					}
				} catch (Exception e) {
				}

			}
		});
		ibPrevStop = (Button) findViewById(R.id.ibPrevStop);
		ibPrevStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Index 0 is the first stop, so nothing happens at 0 or at -1.
				int currstop = getCurrentStop();
				if (currstop > 0) {
					currstop--;
					goToStop(currstop);
				}
			}
		});

		ibNextStop = (Button) findViewById(R.id.ibNextStop);
		ibNextStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int currstop = getCurrentStop();
				if (currTour != null) {
					// Example: at index 4 in preview mode, next gives 5 >= 5 and opens the funnel;
					// otherwise it advances up to the last index, and from -1 it moves to 0.
					if (bPreviewOnly && (currstop + 1) >= 5) {
						stopAudio();
						Toast.makeText(TourDetailActivity.this, "To view all stops, please download the TourGuide app.", Toast.LENGTH_LONG)
								.show();
						Intent tutorialIntent = new Intent(TourDetailActivity.this, FunnelActivity.class);
						startActivity(tutorialIntent);
					} else if (currstop < (currTour.stopList.size() - 1) && currstop >= -1) {
						currstop++;
						goToStop(currstop);
					}
				}
			}
		});

		ibMap = (Button) findViewById(R.id.ibMap);
		ibMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goToMap();
			}
		});
		ibKeypad = (Button) findViewById(R.id.ibKeypad);
		ibKeypad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (currTour == null) {
				}
				// The keypad gets the tour and the current index; its result comes back under
				// RESULT_KEYPAD_ENTRY.
				int iStopNum = getCurrentStop();
				// display dialog to enter the Stop #.

				Intent i = new Intent(TourDetailActivity.this, KeypadActivity.class);
				i.putExtra("TOURID", sTourID);
				i.putExtra("STOP_NUMBER", iStopNum);
				startActivityForResult(i, RESULT_KEYPAD_ENTRY);
			}
		});

		ibNavigate = (Button) findViewById(R.id.ibNavigate);
		ibNavigate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				NavigateToCurrStop();
			}
		});

		ibStopList = (Button) findViewById(R.id.ibStopList);
		ibStopList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showStopList(null);
			}
		});

		llProgress = (LinearLayout) findViewById(R.id.llProgress);
		// Playback controls and the previous button stay hidden until a stop is shown; goToStop
		// shows them and goToMap hides them again.
		llProgress.setVisibility(View.GONE);
		ibPrevStop.setVisibility(View.INVISIBLE);

		ibProgress = (ImageButton) findViewById(R.id.ibProgress);
		
		// Unlike ibPlay, this button also stops speech in progress, through pauseAudio.
		ibProgress.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				try {
					if (mp != null && mp.isPlaying()) {
						pauseAudio();
					} else if (mTts != null && mTts.isSpeaking()) {
						pauseAudio();
					} else if (bIsPaused) {
						resumePlay();
					} else {
						play();
					}
				} catch (Exception e) {
				}

			}
		});

		sbProgress = (SeekBar) findViewById(R.id.sbProgress);
		sbProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Only drags by the user seek the player; timer updates arrive with fromUser false and
			// so do not seek back into the clip.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mp != null) {

					int pos = seekBar.getProgress();
					if (fromUser) {
						mp.seekTo(pos);
					}
				}
			}
		}); // set seek bar listener.

		ibBackgroundMusicToggle = (ImageButton) findViewById(R.id.ibBackgroundMusicToggle);
		ibBackgroundMusicToggle.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (prefs != null) {
					// Prefs are read again before the flag is flipped, so the toggle works from
					// the latest stored value, then it is saved and the player follows it.
					prefs.Read();
					if (prefs.PlayBackgroundMusic == true)
						prefs.PlayBackgroundMusic = false;
					else
						prefs.PlayBackgroundMusic = true;
					prefs.Save();

					setBackgroundMusicButton();
					startStopBackgroundMusic();
				}
			}
		});

		// The hardware volume keys then control the music stream, which both players use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The flags come from the intent on every start. The tour and initial stop are read from it
		// only on a fresh start; after recreation sTourID comes from the saved state, and
		// currStopNumber from onRestoreInstanceState.
		bIsCustomApp = getIntent().getBooleanExtra("is_custom_app", false);
		bEnableAds = getIntent().getBooleanExtra("enable_ads", false);
		bPreviewOnly = getIntent().getBooleanExtra("preview_only", false);
		if (savedInstanceState == null) {
			sTourID = getIntent().getStringExtra("item_id");
			iInitialStopID = getIntent().getIntExtra("stop_number", 0);
			currStopNumber = -1;

		} else {
			sTourID = savedInstanceState.getString("sTourID");
		}

		prefs = new Prefs(this);
		currLat = prefs.LastLat;
		currLon = prefs.LastLon;
		db = new DBAdapter(this);
		db.open();
		categories = new ExploreCategoryList();
		categories.readCategorySelections(db);

		// If the tour is not in the database, the rest of setup is skipped and currTour stays
		// null, so later steps that check it do nothing.
		boolean bFound = db.getTourByID(sTourID);

		if (bFound) {
			
			// Subscribers get the tour marked as owned.
			if (prefs.UserLevel == prefs.USER_LEVEL_SUBSCRIBER) {
				// Set on db.tour before copyFrom, so the copy carries IsOwned = 1.
				db.tour.IsOwned = 1;
			}

			currTour = new Tour();
			currTour.copyFrom(db.tour);

			try {

				// Tags crash reports with the tour's id and title; any failure here is ignored.
				Crashlytics.setString("Tour ID", currTour.TourID);
				Crashlytics.setString("Tour Name", currTour.Title);

			} catch (Exception ex) {
			}

			if (bIsCustomApp) {
				db.updateTourOwnership(currTour.InAppID, true);
			}

			if (currTour.TourID.equals(Server.EXPLORE_TOUR_ID))
				setTitle("Active Explore!");
			else
				setTitle(currTour.Title);

			// Fills currTour.stopList; the explore tour can end up with no stops, which only shows
			// a toast.
			currTour.readAllStops(sTourID, db, categories, null);

			if (currTour.TourID.equals(Server.EXPLORE_TOUR_ID)) {

				if (currTour.stopList.size() == 0) {
					Toast.makeText(this, "No points of interested with " + Server.exploreRadiusMiles + " miles.", Toast.LENGTH_LONG).show();
				}
			}

			telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
			// The call listener is registered only when a tour was found; onDestroy unregisters
			// it.
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			// Load and play background
			// music.
			startBackgroundMusic();

			// Indoor tours get no map button; redrawMap gives them the stop list fragment instead
			// of a map.
			if (currTour.IndoorTour == 0)
				ibMap.setVisibility(View.VISIBLE);
			else
				ibMap.setVisibility(View.GONE);

			if (currTour.Title.contains("Kendall")) {
				Thread libraryInitializationThread = new Thread() {
					public void run() {
					}
				};
				libraryInitializationThread.start();
			}

			try {
				// The voice-data check returns in onActivityResult as REQ_TTS_STATUS_CHECK, which
				// is the only place mTts is created; until then descriptions wait in
				// sPendingStopTTS.
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No Text To Speech engine installed on this device.", Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				// just ignore.
			}

			// if Explore tour and first time, show the tutorial.
			if (sTourID != null && sTourID.equals(Server.EXPLORE_TOUR_ID) && prefs.FirstTimeExplore) {
				Intent tutorialIntent = new Intent(this, TutorialActivity.class);
				startActivity(tutorialIntent);
			}

			setBusy(false);
		}

	}

	/**
	 * Shows or hides the indeterminate spinner requested in onCreate.
	 */
	public void setBusy(boolean bIsBusy) {
		if (bIsBusy)
			setProgressBarIndeterminateVisibility(true);
		else
			setProgressBarIndeterminateVisibility(false);

	}

	/**
	 * Navigates to the current stop, or to the first stop when none valid is chosen. GeoPoint
	 * takes microdegrees, so 40.7128 becomes 40712800, and navigateTo divides by 1E6 again.
	 */
	private void NavigateToCurrStop() {
		int iStopNum = getCurrentStop();

		if (currTour != null) {
			if (currTour.stopList != null && currTour.stopList.size() > 0) {
				// An out-of-range or unset (-1) current stop falls back to the first stop; an
				// empty list has no stop to navigate to.
				if (currTour.stopList.size() == 0 || currTour.stopList.size() <= iStopNum || iStopNum < 0) {
					iStopNum = 0;
				}
				Stop stop = currTour.stopList.get(iStopNum);
				if (stop != null) {
					double lat = stop.Lat;
					double lon = stop.Lon;
					Double geoLat = lat * 1E6;
					Double geoLng = lon * 1E6;
					GeoPoint p = new GeoPoint(geoLat.intValue(), geoLng.intValue());

					GeoPoint gp = new GeoPoint(geoLat.intValue(), geoLng.intValue());

					navigateTo(gp);
				}

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		CharSequence titleSequence = item.getTitle();

		String sTitle = null;
		if (titleSequence != null) {
			sTitle = titleSequence.toString();
		}

		// One recipient slot, filled differently by the problem-report and the feedback branches.
		String aEmailList[] = new String[1];

		int itemID = item.getItemId();
		if (itemID == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;

		}

		else if (itemID == R.id.menu_share_noaction) {
			doShare();
			return true;
		}

		else if (itemID == R.id.menu_settings) {
			Intent myIntent = new Intent(this, MyPreferenceActivity.class);

			startActivity(myIntent);
			return true;
		}
		else if (itemID == R.id.menu_keypad) {
			int iStopNum = getCurrentStop();
			// display dialog to enter the Stop #.

			Intent i = new Intent(this, KeypadActivity.class);
			i.putExtra("TOURID", sTourID);
			i.putExtra("STOP_NUMBER", iStopNum);
			startActivityForResult(i, RESULT_KEYPAD_ENTRY);
			return true;

		}
		else if (itemID == R.id.menu_update_tour) {

			// Deletes the tour's files and marks it not downloaded, then downloadTour fetches it
			// again with its own Server instance.
			Server server = new Server(this, getContentResolver());
			server.deleteTourFiles(sTourID);
			db.updateTourDownloaded(currTour.InAppID, false);
			server.close();
			downloadTour();
			return true;
		}

		else if (itemID == R.id.menu_report_problem) {

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			aEmailList[0] = "support@tourguide.example";
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TourGuide Technical Problem");

			// The body holds the tour id, the title when the database has one, and a device
			// summary from DeviceInfo.
			String sBody = "Please explain the problem: \n";

			DeviceInfo dev = new DeviceInfo();
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			dev.ReadDeviceInfo(getContentResolver(), manager);

			sBody += "\nTour ID " + sTourID;
			if (db != null) {
				if (db.tour != null) {
					if (db.tour.Title != null)
						sBody += " - " + db.tour.Title;
				}
			}

			sBody += "\n\n--------------------------------\nAndroid Device Info: " + dev.GetDeviceSummary();

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);

			startActivity(Intent.createChooser(emailIntent, "Send your email from:"));
			return true;
		}

		else if (itemID == R.id.menu_content_feedback) {
			// The subject shows the index plus one, so with no stop chosen (-1) it reads Stop #0.
			int iStopNum = getCurrentStop();

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// The tour's own contact address is used when present and non-empty, otherwise the
			// default support address.
			if (currTour.ContactEmail != null && currTour.ContactEmail.length() > 0) {
				aEmailList[0] = currTour.ContactEmail;
			} else
				aEmailList[0] = "support@tourguide.example";
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TourGuide Content Feedback - " + currTour.Title + ", Stop #"
					+ String.valueOf(iStopNum + 1));

			String sBody = "\nTour ID " + sTourID;
			if (db != null) {
				if (db.tour != null) {
					if (db.tour.Title != null)
						sBody += " - " + db.tour.Title;
				}
			}

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);

			startActivity(Intent.createChooser(emailIntent, "Send your email from:"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.detail_menu, menu);

		// The keypad item is hidden on the explore tour; with no tour loaded it stays visible.
		MenuItem keypadMenuItem = menu.findItem(R.id.menu_keypad);
		if (keypadMenuItem != null) {
			if (currTour != null) {
				if (currTour.TourID.equals(Server.EXPLORE_TOUR_ID)) {
					keypadMenuItem.setVisible(false);
				}
			}
		}

		// Submitted queries go to onQueryTextSubmit; the expand listener returns true both ways so
		// the action view may open and close.
		searchMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		if (mSearchView != null) {

			mSearchView.setOnQueryTextListener(this);

			MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					return true; // Return true to collapse action view
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true; // Return true to expand action view
				}
			});
			searchMenuItem.setActionView(mSearchView);
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// From TourStopActivity: when a StopID is given, its position is searched in stopList and
		// the last match wins; otherwise StopNumber is used as the index.
		if (requestCode == RESULT_GOTO_STOP && data != null) {

			String sOrder = data.getStringExtra("Order");

			final int iStopID = data.getIntExtra("StopID", -1);
			int iStopPosition = data.getIntExtra("StopNumber", 0);

			if (currTour != null) {
				// find the right spot.
				if (iStopID >= 0) {
					for (int i = 1; i < currTour.stopList.size(); i++) {
						Stop stop = currTour.stopList.get(i);
						if (stop.StopID == iStopID) {
							iStopPosition = i;
						}
					}
				}

				stopAudio();
				if (bPreviewOnly && (iStopPosition) >= 5) {
					Toast.makeText(this, "To view all stops, please download the TourGuide app.", Toast.LENGTH_LONG).show();
					Intent tutorialIntent = new Intent(this, FunnelActivity.class);
					startActivity(tutorialIntent);
				} else
					goToStop(iStopPosition);
			}
		} else if (requestCode == RESULT_KEYPAD_ENTRY && data != null) {
			// The keypad number is matched as number plus one against AltSeq, first match wins;
			// for example, entry 4 opens the stop whose AltSeq is 5.
			int iStop = data.getIntExtra("StopNumber", 0);
			if (currTour != null) {
				boolean bFound = false;
				int iFoundStop = -1;
				for (int i = 0; i < currTour.stopList.size() && !bFound; i++) {
					if ((iStop + 1) == currTour.stopList.get(i).AltSeq) {
						iFoundStop = i;
						bFound = true;
					}
				}

				if (bFound) {
					stopAudio();
					if (currTour != null) {
						if (bPreviewOnly && (iFoundStop) >= 5) {
							Toast.makeText(this, "To view all stops, please download the TourGuide app.", Toast.LENGTH_LONG).show();
							Intent tutorialIntent = new Intent(this, FunnelActivity.class);
							startActivity(tutorialIntent);
						}
						goToStop(iFoundStop);
					}
				} else {
					Toast.makeText(this, "Sorry, that is not a valid stop number on this tour.", Toast.LENGTH_LONG).show();
				}

			}
		} else if (requestCode == REQUEST_PAYPAL_CHECKOUT) { // Handle
																// paypal result
			AlertDialog alertDialog = new AlertDialog.Builder(TourDetailActivity.this).create();
			this.bDonated = true;
			alertDialog.setTitle("Success");
			alertDialog.setMessage("Thank you for your donation!");
			alertDialog.show();

		} else if (requestCode == REQ_TTS_STATUS_CHECK) {
			switch (resultCode) {
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS: {
				// The engine is created here, and text that play() queued earlier is spoken at
				// once.
				mTts = new TextToSpeech(this, this);
				mTts.setOnUtteranceProgressListener(ttsListener);

				if (sPendingStopTTS != null) {
					HashMap<String, String> map = new HashMap<String, String>();

					// The utterance id is what makes the engine call ttsListener for this text,
					// which switches the play/pause icon.
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ITourMobile");

					mTts.speak(sPendingStopTTS, TextToSpeech.QUEUE_FLUSH, map);
					sPendingStopTTS = null;
				}

				DebugMsg("Pico is installed okay");
				break;
			}

			// Missing or bad voice data opens the system installer for TTS data.
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME: {
				// missing data, install it
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
				break;
			}

			default: {
				DebugMsg("Got a failure. TTS apparently not available");
			}

			}
		}
	}

	public void PayPalActivityResult(int requestCode, int resultCode, Intent intent) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Test...");
		alertDialog.setMessage("This is your ID " + resultCode);
		alertDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onAttachFragment(Fragment fragment) {

		super.onAttachFragment(fragment);
	}

	/**
	 * Saves the tour id and current index; onCreate reads the tour id back and
	 * onRestoreInstanceState reads both.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		bOnSaveInstanceCalled = true;

		currStopNumber = getCurrentStop();
		savedInstanceState.putString("sTourID", sTourID);
		savedInstanceState.putInt("currStopNumber", currStopNumber);
	}

	private int getCurrentStop() {
		return currStopNumber;
	}

	/**
	 * Opens a stop: stops audio, sets currStopNumber, shows the detail fragment, hides the map
	 * container, then auto-plays if enabled and may show an ad.
	 */
	private void goToStop(int iStop) {
		stopAudio();
		getFragments();

		llProgress.setVisibility(View.VISIBLE);
		ibPrevStop.setVisibility(View.VISIBLE);
		currStopNumber = iStop;
		if (detailFragment != null) {

			// The explore tour passes the stop's Seq (index 2 with Seq 17 shows stop 17); other
			// tours pass index plus one, so index 2 shows stop 3. An index out of range only shows
			// a toast.
			if (sTourID.equals(Server.EXPLORE_TOUR_ID)) {
				if (iStop >= 0 && iStop < currTour.stopList.size()) {

					Stop s = currTour.stopList.get(iStop);
					if (s != null) {
						int iRealStop = s.Seq;
						detailFragment.showStop(sTourID, iRealStop);
					}
				} else {
					Toast.makeText(this, "Internal error - invalid POI.", Toast.LENGTH_LONG).show();
				}
			} else
				detailFragment.showStop(sTourID, iStop + 1);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			// The fragment is shown only if it is hidden or not visible.
			if (detailFragment.isHidden()) {
				tr.show(detailFragment);
			} else if (!detailFragment.isVisible()) {
				tr.show(detailFragment);
			}

			mapFragment.setVisibility(View.GONE);
			// commit throws once the state is saved; the exception is ignored, so that transition
			// is dropped.
			try {
				tr.commit();
			} catch (Exception e) {
			}

			if (prefs != null) {
				if (prefs.AutoPlay) {
					play();
				}
			}
		}

		if (bEnableAds) {
			if ((iStop + 1) % SHOW_AD_EVERY == 0) {
				admob = new Admob();
				admob.setAdsEnabled(true, this);
			}
		}

	}

	/**
	 * mapFragment is a LinearLayout container, so its visibility is set directly, while the detail
	 * fragment is hidden through the transaction.
	 */
	private void showMapFragment() {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		if (detailFragment != null) {
			tr.hide(detailFragment);
		}
		mapFragment.setVisibility(View.VISIBLE);
		tr.commit();
	}

	private void hideFragments() {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		if (detailFragment != null) {
			tr.hide(detailFragment);
		}
		mapFragment.setVisibility(View.GONE);
		tr.commit();
	}

	/**
	 * Both are looked up again on each call because the activity can be recreated; callers run
	 * this before they touch detailFragment or mapFragment.
	 */
	private void getFragments() {
		detailFragment = (TourDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		mapFragment = (LinearLayout) findViewById(R.id.mapFragment);
	}

	/**
	 * Returns to the overview: hides the stop controls and the detail fragment, shows the map
	 * container and rebuilds its content at the current stop.
	 */
	private void goToMap() {
		int iStopNum = getCurrentStop();
		llProgress.setVisibility(View.GONE);
		ibPrevStop.setVisibility(View.INVISIBLE);
		getFragments();

		if (mapFragment != null) {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			mapFragment.setVisibility(View.VISIBLE);
			if (!detailFragment.isHidden())
				tr.hide(detailFragment);
			tr.commit();
		}

		redrawMap(iStopNum);
	}

	/**
	 * A new fragment is built on every call and replaces the content of the map container: a
	 * TourMapFragment with the stop index for outdoor tours, a TourStopFragment list for indoor
	 * tours or when no tour is loaded.
	 */
	private void redrawMap(int iStop) {

		getFragments();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		Fragment newFragment;
		Bundle args = new Bundle();

		if (currTour != null) {
			if (currTour.IndoorTour == 0) {
				// create a fragment.
				newFragment = new TourMapFragment();
				args.putString("item_id", sTourID);
				args.putInt("stop_number", iStop);
				args.putBoolean("preview_only", bPreviewOnly);
			} else {
				newFragment = new TourStopFragment();
				args.putBoolean("preview_only", bPreviewOnly);
				args.putString("PARAM_TOUR_ID", sTourID);
			}
		} else {
			newFragment = new TourStopFragment();
			args.putBoolean("preview_only", bPreviewOnly);
			args.putString("PARAM_TOUR_ID", sTourID);
		}

		newFragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.mapFragment, newFragment);
		mapFragment.setVisibility(View.VISIBLE);
		transaction.hide(detailFragment);

		try {
			transaction.commit();
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bResult = true;
		// Back while a stop is showing switches to the map instead of going to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (detailFragment != null) {
				if (!detailFragment.isHidden()) {
					bResult = false;
					goToMap();

					return bResult;
				}
			}

		}

		bResult = super.onKeyDown(keyCode, event);

		return bResult;
	}

	public void onPause() {

		super.onPause();
	}

	/**
	 * Prefs are read again on every resume so changes made in the settings screen apply to the
	 * music and its button.
	 */
	public void onResume() {
		if (prefs == null)
			prefs = new Prefs(this);
		prefs.Read();

		startStopBackgroundMusic();
		setBackgroundMusicButton();

		// startReceivingLocation removes any earlier listener first, so repeated resumes do not
		// stack location listeners.
		startReceivingLocation();

		super.onResume();

		if (bHasInitialized == false) {
			bHasInitialized = true;
			initPaging();
		}
	}

	/**
	 * Brings the background player in line with the preference: pause when off; when on and
	 * stopped, resume if paused, otherwise load the source again. A null player with the
	 * preference on does nothing.
	 */
	private void startStopBackgroundMusic() {
		try {
			if (prefs.PlayBackgroundMusic == false) {
				if (mpBackground != null && mpBackground.isPlaying()) {
					bBackgroundPaused = true;
					mpBackground.pause();
					setBackgroundMusicButton();
				}
			}
			if (prefs.PlayBackgroundMusic == true && mpBackground != null) {
				if (mpBackground.isPlaying() == false) {
					if (bBackgroundPaused)
						mpBackground.start();
					else
						startBackgroundMusic();
				}
			}
		} catch (Exception e) {
		}
	}

	private void setBackgroundMusicButton() {
		if (prefs.PlayBackgroundMusic) {
			Drawable icon = getResources().getDrawable(R.drawable.icon_note_blue);
			ibBackgroundMusicToggle.setBackgroundDrawable(icon);
		} else {
			Drawable icon = getResources().getDrawable(R.drawable.icon_note_grey);
			ibBackgroundMusicToggle.setBackgroundDrawable(icon);
		}
	}

	public void onDestroy() {
		stopMPTimer();
		// The polling timer is stopped before the player is released, then the location, call and
		// TTS listeners and the database are shut down.
		if (lm != null && locationListener != null) lm.removeUpdates(locationListener);
		if (telephonyManager != null) telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		if (db != null) {
			db.close();
		}
		db = null;

		// stop sound.
		try {
			if (mp != null && mp.isPlaying()) {
				mp.stop();
			}

			if (mp != null)
				mp.release();

			if (mpBackground != null && mpBackground.isPlaying()) {
				mpBackground.stop();
				mpBackground.reset();
				mpBackground.release();
				mpBackground = null;
			} else if (mpBackground != null) {
				mpBackground.reset();
				mpBackground.release();
				mpBackground = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void onStop() {
		super.onStop();
		// Dropping the reference makes serverHandler skip its progress updates and dismiss calls.
		progressDialog = null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		sTourID = savedInstanceState.getString("sTourID");
		// The stop index defaults to 0 if absent; this runs after onStart and before onResume, and
		// initPaging sets bHasInitialized so onResume does not repeat it.
		currStopNumber = savedInstanceState.getInt("currStopNumber", 0);

		initPaging();
	}

	private void startReceivingLocation() {

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setCostAllowed(true);

		if (locationListener != null)
			lm.removeUpdates(locationListener);
		locationListener = new MyLocationListener();
		// Best enabled provider for fine accuracy; with none, no updates are requested and the
		// stored position stays as it was.
		locProvider = lm.getBestProvider(criteria, true);
		if (locProvider != null && locProvider.length() >= 1) {
			Location loc = lm.getLastKnownLocation(locProvider);
			if (loc != null) {
				double dlat = loc.getLatitude();
				double dlon = loc.getLongitude();
				// A fix at exactly 0 latitude or 0 longitude is not written to prefs.
				if (dlat != 0 && dlon != 0) {
					prefs.SetLocation(dlat, dlon);
				}
			}
			// Zero minimum time and distance, so every fix reaches the listener.
			lm.requestLocationUpdates(locProvider, 0, 0, locationListener);
		}
	}

	/**
	 * Stores each fix and, unless stop audio is playing, opens the nearest stop once the user is
	 * within 25 feet of it.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location argLocation) {

			currLat = argLocation.getLatitude();
			currLon = argLocation.getLongitude();

			prefs.SetLocation(currLat, currLon);

			// see if we are playing audio.. if so, ignore all other locations
			// and/or going to the next stop.
			try {
				if (mp != null && mp.isPlaying()) {
					return;
				}
			} catch (Exception e) {

			}

			// find the closest stop.
			int iClosestStop = findClosestStop();

			if (iClosestStop >= 0) {

				Stop stop = currTour.stopList.get(iClosestStop);
				double dist = myDistance(currLat, currLon, stop.Lat, stop.Lon);
				// Miles to feet; 25 feet is about 0.0047 miles.
				double distFeet = dist * 5280.0f;

				int iCurrStop = getCurrentStop();
				String s = "Closest stop: #" + String.valueOf(iClosestStop + 1) + " (" + myDistanceToString(dist) + ")";

				// The nearest stop opens only if it is not already the current stop, is within 25
				// feet, and was not the last stop opened this way.
				if (iClosestStop != iCurrStop && distFeet <= 25.0) {
					if (iAutoTriggerStop != iClosestStop) {
						goToStop(iClosestStop);
						iAutoTriggerStop = iClosestStop;
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Linear scan for the nearest stop index. The start value of 99999 miles exceeds any distance
	 * on Earth, so the first stop always takes the lead; it returns -1 for no tour, no list, an
	 * empty list or any null entry.
	 */
	private int findClosestStop() {
		double dist = 99999;
		int stopNum = -1;

		if (currTour == null)
			return -1;

		if (currTour.stopList == null)
			return -1;

		if (currTour.stopList.size() == 0)
			return -1;

		for (int i = 0; i < currTour.stopList.size(); i++) {
			Stop stop = currTour.stopList.get(i);
			if (stop != null) {
				double tdist = myDistance(currLat, currLon, stop.Lat, stop.Lon);
				if (tdist < dist) {
					dist = tdist;
					stopNum = i;
				}
			} else
				return -1;
		}

		return stopNum;
	}

	/**
	 * Haversine great-circle distance. units is fixed to miles, so the radius is 3963.1676; for
	 * example, a 0.001 degree latitude step gives about 0.0692 miles, about 365 feet.
	 */
	public double myDistance(double latVal1, double lonVal1, double latVal2, double lonVal2) {
		double distance = 0.0;
		String units = "miles";

		/*
		 * This function return the distance between two points based on their lat,lon values based on the equation as follows, A = sin²(Δlat/2) +
		 * cos(lat1).cos(lat2).sin²(Δlon/2) C = 2.atan2(√a, √(1−a) D = R.c
		 */

		double Δlat = Math.toRadians(latVal2 - latVal1);
		double Δlon = Math.toRadians(lonVal2 - lonVal1);

		double lat1 = Math.toRadians(latVal1);
		double lat2 = Math.toRadians(latVal2);
		double lon1 = Math.toRadians(lonVal1);
		double lon2 = Math.toRadians(lonVal2);

		final double a = Math.sin(Δlat / 2) * Math.sin(Δlat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(Δlon / 2) * Math.sin(Δlon / 2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		if ("miles".equals(units)) {
			distance = 3963.1676 * c;
		} else {
			distance = 6378.1 * c;
		}
		return distance;
	}

	/**
	 * Below 0.25 miles the value is shown in whole feet, otherwise in miles to one decimal: 0.1
	 * gives 528 feet and 1.234 gives 1.2 mi.
	 */
	public String myDistanceToString(double dist) {
		DecimalFormat df_one = new DecimalFormat("###,###,##0.0");
		DecimalFormat df_none = new DecimalFormat("###,###,##0");
		String s;
		String units = "miles";
		if ("miles".equals(units)) {
			if (dist < 0.25) {
				s = df_none.format(dist * 5280) + " feet";
			} else
				s = df_one.format(dist) + " mi.";
		} else {
			if (dist < 0.5) {
				s = df_none.format(dist * 1000) + " meters";
			} else
				s = df_one.format(dist) + " km.";
		}
		return s;
	}

	/**
	 * Shows the map container, then either downloads the tour or shows it: the explore tour
	 * streams without a download, other undownloaded tours download, and downloaded ones display
	 * at once.
	 */
	private void initPaging() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		bHasInitialized = true;

		getFragments();

		showMapFragment();

		if (currTour != null) {
			if (currTour.IsDownloaded == Tour.IS_DOWNLOADED_NO) {
				DebugMsg("downloading tour");
				if (currTour.TourID.equals(Server.EXPLORE_TOUR_ID)) {
					bStreamOnly = true;
					showTour();
				} else {
					bStreamOnly = false;
					downloadTour();
				}
			} else {
				DebugMsg("reading existing tour");
				showTour();
			}
		}

	}

	/**
	 * Any earlier progress dialog is replaced; cancelling the new one closes the activity, and
	 * results come back through serverHandler.
	 */
	private void downloadTour() {

		Server server = new Server(this, getContentResolver());

		if (server != null) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading.  Hit back button to cancel.");
			progressDialog.setCancelable(true);
			progressDialog.setProgress(0);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			progressDialog.show();

			int iMethod;
			if (bStreamOnly)
				iMethod = Server.PARSE_ONLY;
			else
				iMethod = Server.PARSE_AND_REPLACE;
			// The current position goes along with the request, and the Server instance is closed
			// after the call returns.
			server.retrieveFullTour(sTourID, currTour.InAppID, serverHandler, iMethod, currLat, currLon);
			server.close();
		}
	}

	/**
	 * Shows the map and then, if the intent gave a stop id (0 means none), opens the stop with
	 * that StopID; the last match wins and no match leaves the map showing.
	 */
	private void showTour() {

		if (currTour == null) {

			boolean bFound = db.getTourByID(sTourID);

			if (!bFound)
				return;

			currTour.copyFrom(db.tour);

			currTour.readAllStops(sTourID, db, categories, null);
		}

		goToMap();

		// auto go to stop, if a stop_number was passed in the intent.
		if (iInitialStopID > 0) {
			int iStopFound = -1;
			for (int i = 0; i < currTour.stopList.size(); i++) {
				Stop st = currTour.stopList.get(i);
				if (st.StopID == iInitialStopID) {
					iStopFound = i;
				}
			}

			if (iStopFound != -1) {
				goToStop(iStopFound);
			}
		}

	}

	@Override
	public void fragmentAction(Fragment fragID, int actionType, int actionInt, String actionString, Long actionLong) {

		// Actions come from the fragments: a stop tapped on the map (actionInt is a StopID), play
		// audio and navigation. The media control and give actions are accepted but do nothing.
		if (actionType == FRAG_ACTION_GOTO_STOP) { // stop clicked on the map

			if (currTour != null) {
				// getStopPosition gives index 0 when no stop has this id, so an unknown id opens
				// the first stop.
				final int iStop = getStopPosition(actionInt);

				if (bPreviewOnly && (iStop) >= 5) {
					stopAudio();
					Toast.makeText(this, "To view all stops, please download the TourGuide app.", Toast.LENGTH_LONG).show();
					Intent tutorialIntent = new Intent(this, FunnelActivity.class);
					startActivity(tutorialIntent);

				} else
					goToStop(iStop);
			}
		} else if (actionType == FRAG_ACTION_PLAY_AUDIO) { // play audio
			play();
		} else if (actionType == FRAG_ACTION_SHOW_MEDIA_CONTROL) {

		}

		else if (actionType == FRAG_ACTION_GIVE) {

		} else if (actionType == FRAG_ACTION_NAVIGATE_TO) { // navigate to stop
			NavigateToCurrStop();
		}
	}

	/**
	 * Returns the index of the first stop whose StopID matches, or 0 when none does.
	 */
	private int getStopPosition(int stopID) {

		for (int i = 0; i < currTour.stopList.size(); i++) {
			Stop stop = currTour.stopList.get(i);
			if (stop.StopID == stopID)
				return i;
		}

		return 0;
	}

	/**
	 * Launches turn-by-turn navigation with mode w, after converting microdegrees back to degrees
	 * for the ll parameter.
	 */
	private void navigateTo(GeoPoint point) {
		Intent intent;
		String sTypeOfDirections = "w";
		String sTo = "";

		float latitude = (float) (point.getLatitudeE6() / 1E6);
		float longitude = (float) (point.getLongitudeE6() / 1E6);
		sTo = String.valueOf(latitude) + "," + String.valueOf(longitude);

		intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("google.navigation:ll=" + sTo + "&mode=" + sTypeOfDirections));

		if (isAppInstalled("com.google.android.apps.maps")) {
		}

		startActivity(intent);
	}

	/**
	 * A package is reported as installed only when getPackageInfo does not throw
	 * NameNotFoundException.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Continues a paused clip from its position, restarts the detail fragment's audio timing and
	 * lowers the music; in every other case, including a null player, it calls play() to start
	 * from the beginning.
	 */
	public void resumePlay() {

		if (mp != null) {

			try {
				// try resuming from where it left off last time.
				if (!mp.isPlaying() && bIsPaused) {
					bIsPaused = false;
					mp.start();

					getFragments();
					if (detailFragment != null) {
						detailFragment.setBeginAudioTime();
					}

					showPlayPause();
					bgMusicSoft();
					return;
				}
			} catch (Exception e) {
			}
		}

		play();
	}

	/**
	 * Music stays loud while no stop audio plays; bgMusicSoft lowers it when stop audio starts or
	 * resumes.
	 */
	private void bgMusicLoud() {

		if (mpBackground != null) {
			mpBackground.setVolume(100, 100);
		}

	}

	private void bgMusicSoft() {

		if (mpBackground != null) {
			mpBackground.setVolume(50, 50);
		}
	}

	/**
	 * Plays the current stop: an audio file stored locally under the tour folder if it exists,
	 * otherwise streamed from stop.Audio. A stop with no audio has its description spoken instead.
	 */
	public void play() {

		if (currTour != null && currTour.stopList != null) {

			bIsPaused = false;
			if (mp != null) {
				try {
					if (mp.isPlaying()) {
						stopAudio();

						getFragments();
						if (detailFragment != null) {
							detailFragment.setEndAudioTime();
						}

					}
					// reset returns the player to idle, which setDataSource requires before it
					// takes a new source.
					mp.reset();
				} catch (Exception e) {
				}
			}
			if (mp == null)
				mp = new MediaPlayer();

			int iStopNum = getCurrentStop();

			// Nothing is played when no valid stop is chosen, for example when currStopNumber is
			// -1.
			if (currTour.stopList.size() == 0 || iStopNum < 0 || currTour.stopList.size() <= iStopNum)
				;
			else {
				Stop stop = currTour.stopList.get(iStopNum);
				boolean bFromFile = false;

				if (stop.Audio != null && stop.Audio.length() >= 1) {

					// For a URL ending in /intro.mp3 the local path is the external storage folder
					// plus /iTours/<tour id>/intro.mp3.
					String sFileName = getFilenameFromURL(stop.Audio);

					String sFilePath = buildFileName(sTourID, sFileName);
					File file = new File(sFilePath);

					Uri localUri;
					String fullPath;
					if (file.exists()) {
						bFromFile = true;

						localUri = Uri.fromFile(new File(sFilePath));
						fullPath = sFilePath;
					} else {
						localUri = Uri.parse(stop.Audio);
						fullPath = stop.Audio;
						bFromFile = false;
					}

					if (mp != null) {

						mp.setOnCompletionListener(new OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								bIsPaused = false;

								getFragments();
								if (detailFragment != null) {
									detailFragment.setEndAudioTime();
								}

								showPlayPause();
								bgMusicLoud();

							}
						});

						// Preparation is asynchronous; once ready, playback starts, the seek bar
						// maximum becomes the duration in milliseconds, and the polling timer
						// begins.
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							public void onPrepared(MediaPlayer player) {
								setBusy(false);
								mp.start();
								sbProgress.setMax(mp.getDuration());
								startMPTimer();

								getFragments();
								if (detailFragment != null) {
									detailFragment.setBeginAudioTime();
								}

								bgMusicSoft();
								showPlayPause();
							}

						});
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

						try {
							String sURI = localUri.getPath();

							if (sURI != null) {
								// A streamed source is used only if java.net.URL parses it;
								// otherwise nothing plays and the spinner is never turned on.
								if (bFromFile || validate_URI(fullPath)) {
									setBusy(true);
									mp.setDataSource(this, localUri);
									mp.prepareAsync();

								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception ex) {
							// invalid audio URL, just eat
							// the exception
							// and pass it on.
						}
					}
				} else if (stop.Description != null) {

					// get the description, convert to plain text
					String plain = Html.fromHtml(stop.Description).toString();
					// stop at first URL.
					int pos = plain.indexOf("http://");
					if (pos > 0) {
						plain = plain.substring(0, pos - 1);

					}

					// try to read using TTS
					HashMap<String, String> map = new HashMap<String, String>();

					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ITourMobile");

					if (mTts != null) {
						mTts.speak(plain, TextToSpeech.QUEUE_FLUSH, map);
						sPendingStopTTS = null;
					} else
						sPendingStopTTS = plain;
				}
			}
		}
	}

	private void startMPTimer() {
		// Timer polling the player; a timer from an earlier clip is cancelled first
		stopMPTimer();
		mpTimer = new Timer();
		mpTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Post the update to the selector slider
				showProgressBar();
			}
		};
		// First update after 400 ms, then every 400 ms.
		mpTimer.schedule(mpTimerTask, 400, 400);
	}

	/**
	 * A cancelled Timer cannot take new tasks, so the field is cleared and startMPTimer creates a
	 * fresh one.
	 */
	private void stopMPTimer() {
		if (mpTimer != null) {
			mpTimer.cancel();
			mpTimer.purge();
			mpTimer = null;
		}
	}

	/**
	 * Shares a text message through the system chooser, only when the database and the tour's
	 * title and id are present.
	 */
	private void doShare() {

		if (db != null && currTour != null && currTour.Title != null && sTourID != null) {

			String message = "I am following the '" + currTour.Title
					+ "' GPS guided audio experience on TourGuide. Join me and check it out at http://www.tourguide.example.";

			// Create the intent
			Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, message);
			share.putExtra(Intent.EXTRA_SUBJECT, "I'm on a tour with TourGuide");
			// Create the intent chooser
			startActivity(Intent.createChooser(share, "How do you want to share this tour?"));
		}
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
	}

	/**
	 * Loads background music from the local tour folder or its URL and loops it. The player must
	 * be idle (new or reset) for setDataSource; otherwise the IllegalStateException is caught and
	 * the current source keeps playing.
	 */
	private void startBackgroundMusic() {
		if (db != null && currTour != null) {
			if (currTour.BackgroundMusic != null && currTour.BackgroundMusic.length() >= 1) {
				if (mpBackground == null)
					mpBackground = new MediaPlayer();

				Uri localUri;
				String sFileName = getFilenameFromURL(currTour.BackgroundMusic);

				String sFilePath = buildFileName(sTourID, sFileName);
				File file = new File(sFilePath);

				if (file.exists()) {
					localUri = Uri.fromFile(new File(sFilePath));
				} else {
					localUri = Uri.parse(currTour.BackgroundMusic);

				}

				mpBackground.setOnCompletionListener(new OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {

					}
				});

				mpBackground.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					public void onPrepared(MediaPlayer mp) {

						mpBackground.setLooping(true);

						// With the preference off, the prepared music is marked paused, so
						// startStopBackgroundMusic can later start it without loading it again.
						if (prefs.PlayBackgroundMusic)
							mpBackground.start();
						else {
							bBackgroundPaused = true;
						}

						bgMusicLoud();
					}

				});

				mpBackground.setAudioStreamType(AudioManager.STREAM_MUSIC);

				try {

					mpBackground.setDataSource(this, localUri);

					mpBackground.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Position and seek bar maximum are both in milliseconds, so the bar tracks the clip directly.
	 */
	private void showProgressBar() {
		if (mp == null) {
			sbProgress.setProgress(0);
		} else {
			try {
				int iPos = mp.getCurrentPosition();
				sbProgress.setProgress(iPos);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the play or pause icon from the player state; an IllegalStateException counts as not
	 * playing. Then it refreshes the seek bar.
	 */
	private void showPlayPause() {
		if (mp != null) {
			boolean isPlaying = false;
			try {
				isPlaying = mp.isPlaying();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
			if (isPlaying == false) {
				Drawable icon = getResources().getDrawable(R.drawable.ic_menu_play_clip);
				ibProgress.setBackgroundDrawable(icon);

			} else {
				Drawable icon = getResources().getDrawable(R.drawable.ic_media_pause);
				ibProgress.setBackgroundDrawable(icon);

			}
		} else {
			Drawable icon = getResources().getDrawable(R.drawable.ic_menu_play_clip);
			ibProgress.setBackgroundDrawable(icon);

		}

		showProgressBar();

	}

	/**
	 * Stops without resetting; play() resets the player before reuse. Clearing bIsPaused makes the
	 * next press start the clip over.
	 */
	private void stopAudio() {

		stopMPTimer();
		bIsPaused = false;
		if (mp == null) {
			showPlayPause();
		} else {
			try {
				if (mp.isPlaying()) {
					mp.stop();
				}

				showPlayPause();

			} catch (Exception e) {
				showPlayPause();

			}
		}
	}

	/**
	 * Speech cannot be resumed, so stopping it clears bIsPaused and the next press speaks from the
	 * start. If mp is null the call throws and the catch only refreshes the button.
	 */
	private void pauseAudio() {
		try {
			if (mp.isPlaying()) {
				mp.pause();
			}
			showPlayPause();

			if (mTts != null && mTts.isSpeaking()) {
				mTts.stop();
				bIsPaused = false;
			} else {
				bIsPaused = true;
			}
		} catch (Exception e) {
			showPlayPause();
		}
	}

	/**
	 * Player control methods that catch every player error; start also sets the seek bar maximum
	 * to the duration.
	 */
	public void start() {

		if (mp != null) {
			try {
				mp.start();
				sbProgress.setMax(mp.getDuration());

			} catch (Exception e) {
				// ignore player state errors.
			}
		}
	}

	public void pause() {

		if (mp != null) {
			try {
				mp.pause();
			} catch (Exception e) {
			}
		}
	}

	public int getDuration() {

		int iDuration = 0;
		if (mp != null) {
			try {
				iDuration = mp.getDuration();
			} catch (Exception e) {
			}
		}

		return iDuration;
	}

	/**
	 * Returns 0 unless the player is playing, so a paused clip reports position 0 here.
	 */
	public int getCurrentPosition() {
		int iPosition = 0;

		if (mp != null) {
			try {

				boolean isPlaying = mp.isPlaying();
				if (isPlaying) {
					iPosition = mp.getCurrentPosition();
				}
			} catch (Exception e) {
			}
		}
		return iPosition;
	}

	public void seekTo(int i) {
		if (mp != null) {
			try {
				mp.seekTo(i);
			} catch (IllegalStateException e) {
			} catch (Exception e) {

			}
		}
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			isPlaying = mp.isPlaying();
		} catch (IllegalStateException e) {
		} catch (Exception e) {

		}
		return isPlaying;
	}

	/**
	 * Constant answers: no buffer figure, and pausing and seeking both ways are always allowed.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public void onPrepared(MediaPlayer mediaPlayer) {

		handler.post(new Runnable() {
			public void run() {
			}
		});

	}

	/**
	 * Example: folder "T1" and file "a.mp3" give the external storage root plus /iTours/T1/a.mp3.
	 */
	private String buildFileName(String sFolderName, String sFileName) {
		String sOut;
		sOut = Environment.getExternalStorageDirectory() + "/iTours/" + sFolderName + "/" + sFileName;
		return sOut;
	}

	/**
	 * Takes the text after the last slash; with no slash, lastIndexOf gives -1, so the whole
	 * string comes back.
	 */
	private String getFilenameFromURL(String sURL) {

		return sURL.substring(sURL.lastIndexOf('/') + 1, sURL.length());
	}

	/**
	 * Opens the stop list, filtered by sSearch when it is non-null; the chosen stop returns under
	 * RESULT_GOTO_STOP.
	 */
	private void showStopList(String sSearch) {
		if (currTour != null) {
			if (currTour.stopList.size() == 0) {
				Toast.makeText(this, "There are no stops/POIs to display", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, TourStopActivity.class);
				intent.putExtra("TOURID", sTourID);
				intent.putExtra("SEARCH", sSearch);
				intent.putExtra("preview_only", bPreviewOnly);
				startActivityForResult(intent, RESULT_GOTO_STOP);
			}
		}
	}

	/**
	 * Picasso loads the image into the view asynchronously; failures are only logged.
	 */
	private void loadImage(Uri uri, ImageView iv) {
		Picasso.with(this).load(uri).into(iv, new com.squareup.picasso.Callback() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
				DebugMsg("Picasso onError");
			}
		});

	}

	public void showPayPalButton() {
	}

	private void removePayPalButton() {
	}

	public void PayPalButtonClick(View target) {
	}

	@Override
	public void onClick(View view) {

	}

	public static boolean validate_URI(String uri) {
		try {
			URL url = new URL(uri);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void DebugMsg(String s) {
		Log.d("==iTour Detail Activity", s);
	}

	/**
	 * The stop list fragment reports a position in stopList, used directly as the stop index.
	 */
	@Override
	public void onItemSelected(int iItem) {
		goToStop(iItem);
	}

	@Override
	public void onInit(int status) {
	}

	/**
	 * Builds stop rows from the static lists: each row first gets a compass icon, which the
	 * thumbnail replaces when a non-empty URL exists.
	 */
	class IconicAdapter extends ArrayAdapter {

		ViewHolder holder;
		Activity context = null;
		Drawable icon;

		IconicAdapter(Activity context) {
			super(context, R.layout.stop_list_item, list);
			this.context = context;

		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Reuses the recycled row and its ViewHolder, so the child views are looked up only
			// when a row is first inflated.
			if (convertView == null) {
				// inflate a new view and setup the view holder for future use
				convertView = inflater.inflate(R.layout.stop_list_item, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.stoptitle);

				convertView.setTag(holder);

			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}

			Drawable tile = getResources().getDrawable(R.drawable.ic_menu_compass);
			holder.title.setText(listnumber.get(position).toString() + " " + list.get(position).toString());
			holder.icon.setImageDrawable(tile);
			Object o = listthumbnail.get(position);
			if (o != null) {
				String sThumbnailURL = o.toString();

				if (sThumbnailURL.length() > 0) {
					// The thumbnail URL is kept as the icon's tag.
					holder.icon.setTag(sThumbnailURL);

					Uri uri = Uri.parse(sThumbnailURL);

					loadImage(uri, holder.icon);

				}
			}

			return (convertView);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Collapses the search first in every case; a non-empty trimmed query opens the stop list
	 * filtered by it, and an empty one does nothing more. Returning true marks the submit as
	 * handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		collapseSearch();

		if (query != null) {
			if (query.length() > 0) {

				this.showStopList(query.trim());
			}
		}

		return true;
	}

	/**
	 * Needs onCreateOptionsMenu to have set searchMenuItem and mSearchView; it also hides the
	 * keyboard.
	 */
	private void collapseSearch() {
		searchMenuItem.collapseActionView();
		mSearchView.setIconified(true);

		MenuItemCompat.collapseActionView(searchMenuItem);

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}

	/**
	 * Set in onCreateOptionsMenu and used by collapseSearch.
	 */
	private MenuItem searchMenuItem;
}
