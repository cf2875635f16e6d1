/*
 * Robolectric tests of the custom-app flow. The splash fetches the catalogue and the custom app
 * data from the StubServer, then its Enter button starts TourHomeActivity, whose pages the tests
 * follow: the tour, the tour list, hours, the about page, the calendar and follow. startSplash and
 * enter are shared helpers that wait through AppHost.waitFor until each screen has finished
 * loading, and listed reads row titles from whatever list the home shows. Progress dialogs are
 * checked against ShadowDialog's record of shown dialogs, so a message counts even after its
 * dialog has closed. One test edits the server's calendar in place and restores it at its end.
 */
package com.callavia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.callavia.app.DBAdapter;
import com.callavia.app.Prefs;
import com.callavia.app.SplashActivity;
import com.callavia.app.TourDetailActivity;
import com.callavia.app.TourHomeActivity;
import com.callavia.struct.Tour;
import com.callavia.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 splash, J29 custom home, J30 hours, J31 calendar, J32 follow and pages */
@RunWith(RobolectricTestRunner.class)
public class CustomAppTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh-install state, with the server address pointing at the
        // StubServer.
        AppHost.setUp();
    }

    /**
     * Matches any ProgressDialog shown so far, open or dismissed, whose message equals the text; a
     * null message compares as the string "null".
     */
    private static boolean progressShown(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && message.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())));
    }

    /** the splash, connected, as a custom app starts */
    static SplashActivity startSplash() throws Exception {
        // setup takes the splash through create, start and resume; the wait below covers the
        // server fetch that follows.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Enter becomes visible only once the splash has connected and loaded its data.
        AppHost.waitFor(() -> splash.findViewById(R.id.tvEnter).getVisibility() == View.VISIBLE);
        return splash;
    }

    /** the custom home, entered from the splash */
    static TourHomeActivity enter(boolean multiTours) throws Exception {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.tvEnter).performClick();
        // getNextStartedActivity removes the intent from the queue, and the test builds the home
        // from it itself.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The test adds the multi-tour extra to choose between the single-tour and the multi-tour
        // home.
        intent.putExtra(TourHomeActivity.PARAM_HOME_MULTI_TOURS, multiTours);
        TourHomeActivity home = Robolectric.buildActivity(TourHomeActivity.class, intent).setup().get();
        // Loading is over once the home image exists and the latest dialog has closed.
        AppHost.waitFor(() -> home.findViewById(R.id.ivHome) != null && !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    @Test
    public void splashFetchesCatalogueAndAppDataThenEnters() throws Exception {
        SplashActivity splash = startSplash();
        // Both progress messages must have appeared while the splash started.
        assertTrue(progressShown("Retrieving Data From Server"));
        assertTrue(progressShown("Retrieving custom app data..."));
        assertEquals(View.GONE, splash.findViewById(R.id.tvConnect).getVisibility());
        DBAdapter db = new DBAdapter(splash);
        db.open();
        // The custom app's tour must be stored together with its custom app id.
        assertTrue(db.getTourByID("99999"));
        assertEquals("999", db.tour.CustomAppID);
        splash.findViewById(R.id.tvEnter).performClick();
        Intent enter = shadowOf(splash).getNextStartedActivity();
        assertEquals(TourHomeActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(8002, enter.getIntExtra(TourHomeActivity.PARAM_HOME_STYLE, 0));
        assertEquals("999", enter.getStringExtra(TourHomeActivity.PARAM_HOME_CUSTOM_APP_ID));
        assertEquals("com.itourmobile.itour.xyz", enter.getStringExtra(TourHomeActivity.PARAM_TOUR_ID));
        // a later splash in the same process fetches the app data again
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.waitFor(() -> progressShown("Retrieving custom app data..."));
    }

    @Test
    public void firstInstallWithTheServerUnreachableSaysSoAndConnectAsksAgain() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so the splash's
        // requests fail.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Prefs.PREF_SERVER_URL, "http://127.0.0.1:1").commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        AppHost.waitFor(() -> "Server request failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tvConnect).getVisibility());
        // the user leaves to mend the connection and comes back
        controller.pause().stop().restart().start().resume();
        // The working address is put back before Connect is tapped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Prefs.PREF_SERVER_URL, AppHost.server().getBaseURL()).commit();
        splash.findViewById(R.id.tvConnect).performClick();
        AppHost.waitFor(() -> progressShown("Retrieving custom app data..."));
        AppHost.waitFor(() -> splash.findViewById(R.id.tvEnter).getVisibility() == View.VISIBLE);
    }

    @Test
    public void customHomeTourButtonPlaysTheAppsTourAsOwned() throws Exception {
        TourHomeActivity home = enter(false);
        assertEquals("Riverside Visitor Center", ((TextView) home.findViewById(R.id.tvTitle1)).getText().toString());
        // Active Explore stopping, as its service tells every home
        home.sendBroadcast(new Intent("com.callavia.app.serviceshutdown"));
        AppHost.waitFor(() -> !new Prefs(home).ActiveOn);
        home.findViewById(R.id.ivHome).performClick();
        // The home image starts the player directly, with the app's tour id in item_id.
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals("99999", play.getStringExtra("item_id"));
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class, play).setup().get();
        assertEquals("Riverside Garden", player.getSupportActionBar().getTitle().toString());
        DBAdapter db = new DBAdapter(player);
        db.open();
        assertTrue(db.getTourByID("99999"));
        // Opening the app's tour from its custom home stores it as owned.
        assertEquals(Tour.IS_OWNED_YES, db.tour.IsOwned);
    }

    private static List<String> listed(TourHomeActivity home) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        // A missing list or adapter yields an empty result, which callers of waitFor treat as not
        // loaded yet.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read off the screen, so rows out of view
            // count too; rows without a tvTitle are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.tvTitle);
            if (title != null) names.add(title.getText().toString());
        }
        return names;
    }

    @Test
    public void severalToursAreListedAndNetworkShowsItsList() throws Exception {
        TourHomeActivity home = enter(true);
        // In multi-tour mode the first title opens the tour list.
        home.findViewById(R.id.tvTitle1).performClick();
        AppHost.waitFor(() -> listed(home).size() > 0);
        assertEquals(Arrays.asList("Riverside Garden"), listed(home));
        // Back returns to the custom home, where the network button lives.
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.btNetwork) != null);
        home.findViewById(R.id.btNetwork).performClick();
        AppHost.waitFor(() -> listed(home).contains("Riverside Garden"));
    }

    @Test
    public void hoursPageAndItsButtons() throws Exception {
        TourHomeActivity home = enter(false);
        home.findViewById(R.id.btHours).performClick();
        // Waiting for the home image to be gone as well makes sure the hours page has replaced the
        // home.
        AppHost.waitFor(() -> home.findViewById(R.id.btCalendar) != null && home.findViewById(R.id.ivHome) == null);
        assertTrue(AppHost.texts(home.findViewById(R.id.fragment_container)).contains("Open daily 9:00 to 17:00"));
        home.findViewById(R.id.btAboutUs).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.wvCustomWebView) != null);
        // The about page is loaded as HTML data rather than from a URL.
        assertTrue(shadowOf((WebView) home.findViewById(R.id.wvCustomWebView)).getLastLoadDataWithBaseURL().data.contains("Welcome to the Riverside Visitor Center"));
        // left and back: the page is still the one shown
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // No URL load after pause and resume means the web view kept its page instead of loading
        // one.
        assertNull(shadowOf((WebView) home.findViewById(R.id.wvCustomWebView)).getLastLoadedUrl());
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.btCalendar) != null);
        home.findViewById(R.id.btCalendar).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.btUpcoming) != null);
    }

    @Test
    public void calendarSplitsUpcomingAndPastAndOpensAnEvent() throws Exception {
        TourHomeActivity home = enter(false);
        home.findViewById(R.id.btCalendar).performClick();
        // Exactly two upcoming events are expected, in the order asserted next.
        AppHost.waitFor(() -> listed(home).size() == 2);
        assertEquals(Arrays.asList("Rose Festival Walk", "Garden Concert"), listed(home));
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The second row's subtitle shows its time in 12-hour form.
        assertEquals("6:30 PM", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvSub1)).getText().toString());
        // Past switches the list at once, with no wait needed.
        home.findViewById(R.id.btPast).performClick();
        assertEquals(Arrays.asList("Spring Planting"), listed(home));
        // Clicking the first row opens that event's detail page.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.waitFor(() -> home.findViewById(R.id.tvLocationTitle) != null);
        assertEquals("Spring Planting", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Japanese Garden", ((TextView) home.findViewById(R.id.tvLocationTitle)).getText().toString());
        assertEquals("Volunteers planted the spring beds.", ((TextView) home.findViewById(R.id.tvDescription)).getText().toString());

        // a feed whose first event cannot be read ends the loading and keeps the stored events
        JSONArray events = ((JSONObject) AppHost.field(AppHost.server(), StubServer.class, "calendar")).getJSONArray("999");
        // The original first event is kept to be put back at the end.
        JSONObject first = events.getJSONObject(0);
        // A copy of the first event whose time cannot be parsed takes its place.
        events.put(0, new JSONObject(first.toString()).put("time", "soon"));
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.tvLocationTitle) == null);
        // The second back leaves the calendar for a page that shows the calendar button, so the
        // calendar can be opened and fetched again.
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.btCalendar) != null);
        home.findViewById(R.id.btCalendar).performClick();
        // Loading is over once the Upcoming tab is back and the latest dialog has closed.
        AppHost.waitFor(() -> home.findViewById(R.id.btUpcoming) != null && !ShadowDialog.getLatestDialog().isShowing());
        DBAdapter db = new DBAdapter(home);
        db.open();
        // The stored calendar for app 999 is still present after the failed read.
        assertNotNull(db.getCalendar("999"));
        db.close();
        // Puts the original event back; this line runs only if every assertion above passed.
        events.put(0, first);
    }

    @Test
    public void followShowsTheSocialLinksAndALinkOpensItsPage() throws Exception {
        TourHomeActivity home = enter(false);
        home.findViewById(R.id.btFollow).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.llTwitter) != null);
        // All four social rows must be visible.
        for (int id : new int[]{R.id.llTwitter, R.id.llFacebook, R.id.llInstagram, R.id.llYouTube}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        home.findViewById(R.id.tvInstagram).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.wvCustomWebView) != null);
        // Tapping a link loads its URL in the app's own web view.
        assertEquals("https://instagram.example/riverside", shadowOf((WebView) home.findViewById(R.id.wvCustomWebView)).getLastLoadedUrl());
    }
}
