/*
 * Robolectric tests that drive the tour player, TourDetailActivity, through downloading a tour,
 * its map or stop list, the stop pane, narration and music, moving between stops, the options
 * menu, visit upload and the preview limit. Each test starts from AppHost.setUp and most open the
 * player through openPlayer, which starts the home screen first and then builds the player with
 * its tour extras. The small helpers tap, stopTitle, nextStarted, narration and resourceOf let the
 * tests touch views, read the shown stop, pick started activities out of the queue and read the
 * player's private players and icons.
 */
package com.callavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Gallery;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.callavia.app.DBAdapter;
import com.callavia.app.ImageViewActivity;
import com.callavia.app.KeypadActivity;
import com.callavia.app.MyCircleIndicator;
import com.callavia.app.MyPreferenceActivity;
import com.callavia.app.Prefs;
import com.callavia.app.TourDetailActivity;
import com.callavia.app.TourHomeActivity;
import com.callavia.app.TourMapFragment;
import com.callavia.app.TourStopActivity;
import com.callavia.app.TourStopFragment;
import com.callavia.struct.Tour;
import com.callavia.stubserver.StubServer;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 open and download, J9 map, J10 stop pane, J11 narration, J12 moving between stops, J13 menu, J14 metrics, J15 preview limit */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * JUnit runs this before every test method, so each test builds its activities only after
     * AppHost.setUp has run.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }


    /** the player as the preview's Begin opens it, once its tour is downloaded */
    static TourDetailActivity openPlayer(String tourID, boolean previewOnly) throws Exception {
        // The home screen is started before the player is built, the same order the
        // failed-download and visit tests keep by hand.
        HomeTest.startHomeScreen();
        // item_id picks the tour and preview_only is handed through as given;
        // previewEndsAtTheSixthStop reuses this intent, so these extras are what a recreated
        // player sees.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourDetailActivity.class)
                .putExtra("item_id", tourID).putExtra("enable_ads", false).putExtra("preview_only", previewOnly);
        // setup() takes the activity through create, start, post-create, resume and visible, as
        // the system does on first launch.
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class, intent).setup().get();
        // The condition waited for is a fragment in the map slot and no dialog showing; the null
        // check covers the case where no dialog has been shown at all.
        AppHost.waitFor(() -> player.getSupportFragmentManager().findFragmentById(R.id.mapFragment) != null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return player;
    }

    @Test
    public void openingDownloadsTheTourThenShowsItsMap() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        // getShownDialogs keeps dialogs that were shown and later closed, so the download's
        // progress dialog is still found after openPlayer waited for it to go.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.mapFragment) instanceof TourMapFragment);
        // The tour's files sit under iTours/<tour id> on external storage; the second name holds a
        // space, so names are checked exactly as downloaded.
        File folder = new File(Environment.getExternalStorageDirectory(), "iTours/101");
        assertTrue(new File(folder, "tour101_stop1.png").isFile());
        assertTrue(new File(folder, "tour101 stop2.png").isFile());
        assertTrue(new File(folder, "narration.wav").isFile());
        assertEquals(View.VISIBLE, player.findViewById(R.id.mapFragment).getVisibility());
    }

    /**
     * Sends a DOWN and then an UP at the same point, 50 ms apart, through the view's own touch
     * handling; x and y are in the view's own coordinates.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads the title shown in the detail fragment's pane; the tests compare it with stop names to
     * tell which stop is open.
     */
    static String stopTitle(TourDetailActivity player) {
        return ((TextView) player.getSupportFragmentManager().findFragmentById(R.id.detailFragment).getView().findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void mapMarkerInfoWindowOpensItsStop() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        MapView map = (MapView) player.findViewById(R.id.map);
        // The projection can only place a point once the map has been laid out, so this waits for
        // a width above zero.
        AppHost.waitFor(() -> map.getWidth() > 0);
        // Converts the Fish Market marker's latitude and longitude into a pixel point inside the
        // map view, which tap then uses.
        Point fishMarket = map.getMap().getProjection().toScreenLocation(new LatLng(47.6090, -122.3422));
        tap(map, fishMarket.x, fishMarket.y);
        // The info window counts as shown once it is the map's only child and has a width.
        AppHost.waitFor(() -> map.getChildCount() == 1 && map.getChildAt(0).getWidth() > 0);
        View window = map.getChildAt(0);
        assertEquals("Fish Market", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // Taps the centre of the info window; for a window with left 100 and width 200 the x is
        // 100 + 200 / 2 = 200.
        tap(map, window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);
        AppHost.waitFor(() -> "Fish Market".equals(stopTitle(player)));
        // Opening a stop hides the map slot entirely (GONE), not just from view.
        assertEquals(View.GONE, player.findViewById(R.id.mapFragment).getVisibility());
    }

    /**
     * Drains the started-activity queue until an intent names the given class; intents before the
     * match, including ones with no component, are taken off the queue and lost, and an empty
     * queue fails with an AssertionError.
     */
    static Intent nextStarted(TourDetailActivity player, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(player).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    static MediaPlayer narration(TourDetailActivity player) {
        // Reads the player's private field mp; it can be null before any narration has started,
        // which the autoplay test allows for.
        return (MediaPlayer) AppHost.field(player, TourDetailActivity.class, "mp");
    }

    static int resourceOf(Drawable d) {
        // Gives the resource id the drawable was created from, so a button's icon can be compared
        // with an R.drawable id.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void stopPaneShowsTextGalleryImageLikeAndDirections() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        // One press of Next on a freshly opened player opens Ferry Dock, which the next line waits
        // for.
        player.findViewById(R.id.ibNextStop).performClick();
        AppHost.waitFor(() -> "Ferry Dock".equals(stopTitle(player)));
        View pane = player.getSupportFragmentManager().findFragmentById(R.id.detailFragment).getView();
        assertTrue(((TextView) pane.findViewById(R.id.tvDescription)).getText().toString().contains("ferries"));
        Gallery gallery = (Gallery) pane.findViewById(R.id.gvStopImages);
        // The gallery and its circle indicator must agree: two pictures, two dots, and the
        // indicator shown.
        assertEquals(2, gallery.getAdapter().getCount());
        MyCircleIndicator indicator = (MyCircleIndicator) pane.findViewById(R.id.indicator);
        assertEquals(2, indicator.getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Clicks the first gallery item, position 0 with id 0, as a user tap would.
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        Intent image = nextStarted(player, ImageViewActivity.class);
        // The viewer is handed the path of a downloaded picture file, not a resource.
        assertTrue(image.getStringExtra(ImageViewActivity.PARAM_SOURCE).endsWith("tour101_stop1.png"));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, image).setup().get();
        viewer.findViewById(R.id.ivImage).performClick();
        // A tap on the picture closes the viewer.
        assertTrue(viewer.isFinishing());
        pane.findViewById(R.id.ibLike).performClick();
        assertEquals("Thanks for posting your Like for this stop.", ShadowToast.getTextOfLatestToast());
        pane.findViewById(R.id.btDirections).performClick();
        // Directions start a navigation intent carrying the open stop's latitude and longitude.
        assertEquals("google.navigation:ll=47.6026,-122.3393&mode=w", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void narrationPlaysPausesSeeksAndSpeaksStopsWithoutAudio() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        player.findViewById(R.id.ibNextStop).performClick();
        // With autoplay on by default, opening a stop creates the narration player and starts it.
        AppHost.waitFor(() -> narration(player) != null && narration(player).isPlaying());
        assertEquals(R.drawable.ic_media_pause, resourceOf(player.findViewById(R.id.ibProgress).getBackground()));
        // The position is in milliseconds, as MediaPlayer counts it, so the narration's position
        // must reach at least 1500.
        player.seekTo(1500);
        AppHost.waitFor(() -> narration(player).getCurrentPosition() >= 1500);
        // The progress button toggles: pressed while playing it pauses and shows the play icon,
        // pressed again it resumes.
        player.findViewById(R.id.ibProgress).performClick();
        assertTrue(!narration(player).isPlaying());
        assertEquals(R.drawable.ic_menu_play_clip, resourceOf(player.findViewById(R.id.ibProgress).getBackground()));
        player.findViewById(R.id.ibProgress).performClick();
        assertTrue(narration(player).isPlaying());
        // the Aquarium has no audio: its text is spoken once the speech engine is there
        for (int i = 0; i < 3; i++) player.findViewById(R.id.ibNextStop).performClick();
        AppHost.waitFor(() -> "Aquarium".equals(stopTitle(player)));
        Intent check = null;
        Intent next;
        // The queue is drained and the last speech-data check kept, since other activities may
        // have been started in between.
        while ((next = shadowOf(player).getNextStartedActivity()) != null) {
            if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) check = next;
        }
        // Answering the check with CHECK_VOICE_DATA_PASS is what lets the player go on to its
        // speech engine.
        shadowOf(player).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        // mTts is read with null in place of an instance, and the stop's text must be the last
        // thing spoken.
        AppHost.waitFor(() -> "Sea life of the sound.".equals(shadowOf((TextToSpeech) AppHost.field(null, TourDetailActivity.class, "mTts")).getLastSpokenText()));
    }

    @Test
    public void autoplayFollowsItsSettingAndMusicToggles() throws Exception {
        // commit() writes the setting at once, so the player reads autoplay off when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Prefs.PREF_LABEL_AUTO_PLAY, false).commit();
        TourDetailActivity player = openPlayer("101", false);
        player.findViewById(R.id.ibNextStop).performClick();
        AppHost.waitFor(() -> "Ferry Dock".equals(stopTitle(player)));
        // With autoplay off the narration player may not exist yet, or exists without playing.
        assertTrue(narration(player) == null || !narration(player).isPlaying());
        player.findViewById(R.id.ibPlay).performClick();
        AppHost.waitFor(() -> narration(player).isPlaying());
        // a call pauses the music, and its end plays it again
        MediaPlayer music = (MediaPlayer) AppHost.field(player, TourDetailActivity.class, "mpBackground");
        AppHost.waitFor(() -> music.isPlaying());
        // a device's player refuses calls made in the wrong state
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        TelephonyManager phone = (TelephonyManager) player.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the shadow tells the registered phone-state listeners, which
        // is how the player hears of the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Checked without waiting, so the pause must happen within the call-state callback itself.
        assertTrue(!music.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.waitFor(() -> music.isPlaying());
        player.findViewById(R.id.ibBackgroundMusicToggle).performClick();
        // A fresh Prefs is read so the toggle is checked as saved, not as held by the player.
        assertTrue(!new Prefs(player).PlayBackgroundMusic);
        assertEquals(R.drawable.icon_note_grey, resourceOf(player.findViewById(R.id.ibBackgroundMusicToggle).getBackground()));
    }

    @Test
    public void movingBetweenStops() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        player.findViewById(R.id.ibNextStop).performClick();
        // Two Nexts reach Fish Market and one Prev goes back to Ferry Dock, so the order of stops
        // holds both ways.
        player.findViewById(R.id.ibNextStop).performClick();
        AppHost.waitFor(() -> "Fish Market".equals(stopTitle(player)));
        player.findViewById(R.id.ibPrevStop).performClick();
        AppHost.waitFor(() -> "Ferry Dock".equals(stopTitle(player)));

        // the stop list, and its search from the toolbar
        player.findViewById(R.id.ibStopList).performClick();
        Intent listIntent = nextStarted(player, TourStopActivity.class);
        // turned once, as a rotation recreates it
        TourStopActivity list = Robolectric.buildActivity(TourStopActivity.class, listIntent).setup().recreate().get();
        assertEquals(7, list.getListAdapter().getCount());
        // Item 4 counted from zero is picked, and the list's result is fed back to the player as
        // onActivityResult would be.
        shadowOf(list.getListView()).performItemClick(4);
        shadowOf(player).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        AppHost.waitFor(() -> "Sculpture Park".equals(stopTitle(player)));
        // A search submitted from the toolbar opens the stop list again, filtered to the single
        // matching stop.
        player.onQueryTextSubmit("ter");
        TourStopActivity found = Robolectric.buildActivity(TourStopActivity.class, nextStarted(player, TourStopActivity.class)).setup().get();
        // The row's title carries the stop's number before its name.
        assertEquals("6 Grain Terminal", ((TextView) found.getListAdapter().getView(0, null, found.getListView()).findViewById(R.id.stoptitle)).getText().toString());
        assertEquals(1, found.getListAdapter().getCount());

        // the keypad: a known number, an unknown one, and Enter with nothing typed
        player.findViewById(R.id.ibKeypad).performClick();
        Intent keypadIntent = nextStarted(player, KeypadActivity.class);
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class, keypadIntent).setup().get();
        keypad.findViewById(R.id.btKey3).performClick();
        // Key 3 then Enter returns stop number 3, which opens Great Wheel.
        keypad.findViewById(R.id.btKeyEnter).performClick();
        shadowOf(player).receiveResult(keypadIntent, Activity.RESULT_OK, shadowOf(keypad).getResultIntent());
        AppHost.waitFor(() -> "Great Wheel".equals(stopTitle(player)));
        // Each case builds a new keypad from the same intent, so each starts with nothing typed.
        KeypadActivity unknown = Robolectric.buildActivity(KeypadActivity.class, keypadIntent).setup().get();
        unknown.findViewById(R.id.btKey9).performClick();
        unknown.findViewById(R.id.btKeyEnter).performClick();
        shadowOf(player).receiveResult(keypadIntent, Activity.RESULT_OK, shadowOf(unknown).getResultIntent());
        // Stop number 9 is not on the tour, so the player shows a toast and stays where it was.
        assertEquals("Sorry, that is not a valid stop number on this tour.", ShadowToast.getTextOfLatestToast());
        KeypadActivity empty = Robolectric.buildActivity(KeypadActivity.class, keypadIntent).setup().get();
        empty.findViewById(R.id.btKeyEnter).performClick();
        assertTrue(empty.isFinishing());
        // Enter with nothing typed closes the keypad with RESULT_CANCELED, so no result reaches
        // the player.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        KeypadActivity scanned = Robolectric.buildActivity(KeypadActivity.class, keypadIntent).setup().get();
        scanned.findViewById(R.id.btKeyScan).performClick();
        // A scan whose result is not a stop number shows an error in the keypad's own label.
        shadowOf(scanned).receiveResult(shadowOf(scanned).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "tel:5551234"));
        assertEquals("Invalid Stop #", ((TextView) scanned.findViewById(R.id.tvStopNum)).getText().toString());

        // a fix beside a stop opens it, once the narration is done
        narration(player).stop();
        AppHost.fix(47.6300, -122.3800);
        AppHost.waitFor(() -> "Pier 91".equals(stopTitle(player)));
        player.findViewById(R.id.ibNavigate).performClick();
        // The fix at 47.6300, -122.3800 is written into the intent as 47.63,-122.38, without
        // trailing zeros.
        assertEquals("google.navigation:ll=47.63,-122.38&mode=w", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedDownloadShowsItsAlertAndCloses() throws Exception {
        HomeTest.startHomeScreen();
        // The server address is changed before the player opens, to a local address on port 1, so
        // the download of tour 102 fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Prefs.PREF_SERVER_URL, "http://127.0.0.1:1").commit();
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TourDetailActivity.class).putExtra("item_id", "102")).setup().get();
        // ProgressDialog is itself an AlertDialog, so the second check keeps the progress dialog
        // from counting as the error alert.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error downloading tour", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> player.isFinishing());
    }

    @Test
    public void indoorTourListsItsStopsAndTheKeypadFindsRoomNumbers() throws Exception {
        TourDetailActivity player = openPlayer("104", false);
        // An indoor tour puts a TourStopFragment in the map slot instead of a map.
        TourStopFragment stops = (TourStopFragment) player.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        AppHost.waitFor(() -> stops.getListAdapter() != null);
        assertEquals(3, stops.getListAdapter().getCount());
        // Position 2 with id 2 is the third row, Harbor Room.
        stops.getListView().performItemClick(null, 2, 2);
        AppHost.waitFor(() -> "Harbor Room".equals(stopTitle(player)));
        // the keypad takes the stop's own number (its designation), not its place in the list
        player.findViewById(R.id.ibKeypad).performClick();
        Intent keypadIntent = nextStarted(player, KeypadActivity.class);
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class, keypadIntent).setup().get();
        // Keys 1, 0 and 2 give 102, the Maps Room's own number, though the list has only positions
        // 0 to 2.
        for (int key : new int[]{R.id.btKey1, R.id.btKey0, R.id.btKey2}) keypad.findViewById(key).performClick();
        keypad.findViewById(R.id.btKeyEnter).performClick();
        shadowOf(player).receiveResult(keypadIntent, Activity.RESULT_OK, shadowOf(keypad).getResultIntent());
        AppHost.waitFor(() -> "Maps Room".equals(stopTitle(player)));
    }

    @Test
    public void playerMenu() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_noaction));
        // The share intent is wrapped in a chooser, so the text is read from the intent in
        // EXTRA_INTENT.
        assertTrue(shadowOf(player).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Harbor Walk"));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        nextStarted(player, MyPreferenceActivity.class);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_report_problem));
        // Report and feedback are wrapped the same way: the report's text names the tour ID, and
        // feedback goes to the tour's own contact address.
        Intent report = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Tour ID 101"));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_content_feedback));
        Intent feedback = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("guide101@tourguide.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File stopImage = new File(Environment.getExternalStorageDirectory(), "iTours/101/tour101_stop1.png");
        // Update tour first marks the tour as not downloaded, checked right after, and then
        // downloads it again.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_tour));
        DBAdapter db = new DBAdapter(player);
        db.open();
        assertTrue(db.getTourByID("101"));
        assertEquals("the tour is marked for download again", Tour.IS_DOWNLOADED_NO, db.tour.IsDownloaded);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Once the progress dialog closes, the files are back and the tour is marked downloaded
        // again.
        AppHost.waitFor(() -> !progress.isShowing());
        assertTrue(stopImage.isFile());
        assertTrue(db.getTourByID("101"));
        assertEquals(Tour.IS_DOWNLOADED_YES, db.tour.IsDownloaded);
    }

    @Test
    public void visitsAreStoredThenUploaded() throws Exception {
        StubServer server = AppHost.server();
        // Visits already on the server are counted first, so only those this test adds are waited
        // for.
        int before = server.getVisits().size();
        // The controller is kept so the player can later be paused, stopped and destroyed, which
        // ends the visit.
        ActivityController<TourDetailActivity> controller = Robolectric.buildActivity(TourDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TourDetailActivity.class).putExtra("item_id", "101"));
        HomeTest.startHomeScreen();
        TourDetailActivity player = controller.setup().get();
        AppHost.waitFor(() -> player.getSupportFragmentManager().findFragmentById(R.id.mapFragment) != null && !ShadowDialog.getLatestDialog().isShowing());
        player.findViewById(R.id.ibNextStop).performClick();
        player.findViewById(R.id.ibNextStop).performClick();
        // A Like on the second stop is what gives the uploaded visit with likes equal to 1.
        player.getSupportFragmentManager().findFragmentById(R.id.detailFragment).getView().findViewById(R.id.ibLike).performClick();
        player.findViewById(R.id.ibNextStop).performClick();
        controller.pause().stop().destroy();
        TourHomeActivity home = HomeTest.startHomeScreen();
        // Resuming the home screen is what sends the stored visits, at least three new ones.
        home.onResume();
        AppHost.waitFor(() -> server.getVisits().size() >= before + 3);
        assertTrue(server.getVisits().stream().anyMatch(v -> "101".equals(v.optString("tour_id")) && v.optInt("likes") == 1));
    }

    @Test
    public void previewEndsAtTheSixthStop() throws Exception {
        // turned once, as a rotation recreates it: still the same tour, still a preview
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class, openPlayer("101", true).getIntent()).setup().recreate().get();
        AppHost.waitFor(() -> player.getSupportFragmentManager().findFragmentById(R.id.detailFragment) != null);
        for (int i = 0; i < 5; i++) player.findViewById(R.id.ibNextStop).performClick();
        AppHost.waitFor(() -> "Sculpture Park".equals(stopTitle(player)));
        // Five Nexts reach Sculpture Park; the sixth opens FunnelActivity and the shown stop stays
        // the same.
        player.findViewById(R.id.ibNextStop).performClick();
        Intent funnelIntent = nextStarted(player, FunnelActivity.class);
        assertEquals("Sculpture Park", stopTitle(player));
        FunnelActivity funnel = Robolectric.buildActivity(FunnelActivity.class, funnelIntent).setup().get();
        funnel.findViewById(R.id.btPlayStore).performClick();
        // The store button opens the app's own page through a market URI.
        assertEquals("market://details?id=com.callavia", shadowOf(funnel).getNextStartedActivity().getDataString());
        funnel.findViewById(R.id.btClose).performClick();
        assertTrue(funnel.isFinishing());
    }
}
