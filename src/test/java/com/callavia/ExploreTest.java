/*
 * Robolectric tests of the Explore feature as the home screen drives it. Each test starts from the
 * home screen, runs the ExploreService that the home queued (built through a ServiceController
 * from that same intent), and checks the Explore tile count, the notifications, the stored Explore
 * stops, the Explore player and the Explore settings screen. The service field carries the
 * controller from a test to the @After method. A test that destroys the service itself must null
 * the field or replace it with a new controller.
 */
package com.callavia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavia.app.DBAdapter;
import com.callavia.app.ExploreService;
import com.callavia.app.ExploreSettingsActivity;
import com.callavia.app.FileUtil;
import com.callavia.app.Prefs;
import com.callavia.app.Server;
import com.callavia.app.TourDetailActivity;
import com.callavia.app.TourHomeActivity;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Tour;
import com.callavia.tutorial.TutorialActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 Active Explore toggle and service, J21 the Explore tile, J22 Explore settings */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    TourHomeActivity home;
    /**
     * Null until a test runs the service; it then holds the controller that stopService destroys
     * after the test.
     */
    ServiceController<ExploreService> service;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        home = HomeTest.startHomeScreen();
    }

    @After
    public void stopService() {
        // The check covers tests that never run the service and the toggle test, which destroys
        // the service itself and clears the field.
        if (service != null) service.destroy();
    }

    /** the service the home started, run as the system would run it */
    private ExploreService runService() throws Exception {
        // Takes the oldest intent from the application's queue of started services, so this must
        // be the first read of that queue in a test.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExploreService.class.getName(), started.getComponent().getClassName());
        // A recorded startService runs nothing, so the service is built from the same intent, then
        // create and onStartCommand run with flags 0 and start id 1, as the system would.
        service = Robolectric.buildService(ExploreService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private String exploreCount() {
        return ((TextView) home.findViewById(R.id.btExploreCount)).getText().toString();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification the shadow manager holds, so it throws
        // IndexOutOfBoundsException while none has been posted; callers read it only after the
        // count appears or inside a waited condition.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void toggleRunsTheServiceWhichFetchesPointsNearTheFix() throws Exception {
        runService();
        // The count reaches 7 only after the service has fetched the points near the current fix
        // and the home has shown them.
        AppHost.waitFor(() -> "7".equals(exploreCount()));
        assertEquals("Active Explore is On", shadowOf(notification()).getContentText().toString());
        // beside a point, within the trigger distance, its own notification
        AppHost.fix(47.6015, -122.3343);
        // Polls the first notification until its title turns to the nearby point's own title.
        AppHost.waitFor(() -> "Pioneer Square".equals(String.valueOf(shadowOf(notification()).getContentTitle())));
        // Clicking the toggle turns Active Explore off, which must queue a stop of the service.
        home.findViewById(R.id.toggleActiveExplore).performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ExploreService.class.getName(), stop.getComponent().getClassName());
        // A recorded stopService destroys nothing, so the test destroys the controller and clears
        // the field to keep the @After method from destroying it twice.
        service.destroy();
        service = null;
        AppHost.waitFor(() -> "Off".equals(exploreCount()));
        assertFalse(new Prefs(home).ActiveOn);
    }

    @Test
    public void serverFiltersPointsByDistanceAndAnEmptyAreaIsReported() throws Exception {
        DBAdapter db = new DBAdapter(home);
        db.open();
        // Both the fix and the saved location are set before the service starts, so its first
        // fetch is centred here.
        AppHost.fix(47.6400, -122.3350);
        new Prefs(home).SetLocation(47.6400, -122.3350);
        runService();
        AppHost.waitFor(() -> "7".equals(exploreCount()));
        Tour explore = new Tour();
        explore.readAllStops(Server.EXPLORE_TOUR_ID, db, null, null);
        // Stops are stored nearest first, so the point closest to 47.6400, -122.3350 leads the
        // list.
        assertEquals("nearest first", "Lake Union", explore.stopList.get(0).Title);
        // The first service goes before a second is built; the field is then overwritten, so the
        // @After method destroys only the second.
        service.destroy();
        // far from every point
        AppHost.fix(10.0, 10.0);
        // Deleting the stored Explore stops keeps points from the first fetch from answering for
        // the second.
        db.deleteStopsForTour(Server.EXPLORE_TOUR_ID);
        service = Robolectric.buildService(ExploreService.class, new Intent(home, ExploreService.class)).create().startCommand(0, 2);
        String log = new FileUtil().getDailyLogFileName();
        // The empty area shows up only as a line in the daily log, so each poll rereads the whole
        // file. Reading fails until the file exists, and the catch turns that into false so that
        // polling goes on.
        AppHost.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get(log))).contains("No points of interest within 6 miles.");
            } catch (Exception e) {
                return false;
            }
        });
        // the Explore player with no points: Navigate has no stop to go to
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class,
                new Intent(home, TourDetailActivity.class).putExtra("item_id", Server.EXPLORE_TOUR_ID)).setup().get();
        // No assertion follows: the click passes as long as it does not throw with an empty stop
        // list.
        player.findViewById(R.id.ibNavigate).performClick();
    }

    @Test
    public void exploreTileOpensThePointsOnTheMapAndTheTutorialFirst() throws Exception {
        runService();
        AppHost.waitFor(() -> "7".equals(exploreCount()));
        home.findViewById(R.id.llExplore).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Server.EXPLORE_TOUR_ID, open.getStringExtra("item_id"));
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class, open).setup().get();
        // The map needs a non-zero width before its projection can turn the museum's coordinates
        // into screen pixels.
        AppHost.waitFor(() -> player.findViewById(R.id.map) != null && player.findViewById(R.id.map).getWidth() > 0);
        Intent tutorial = shadowOf(player).getNextStartedActivity();
        // The player may start other activities first, so queued intents are drained until one
        // names TutorialActivity. Intents without a component are skipped, and the loop ends on
        // null when the queue is empty.
        while (tutorial != null && !TutorialActivity.class.getName().equals(tutorial.getComponent() == null ? null : tutorial.getComponent().getClassName())) {
            tutorial = shadowOf(player).getNextStartedActivity();
        }
        assertTrue("the tutorial opens the first time", tutorial != null);
        MapView map = (MapView) player.findViewById(R.id.map);
        Point museum = map.getMap().getProjection().toScreenLocation(new LatLng(47.6073, -122.3381));
        PlayerTest.tap(map, museum.x, museum.y);
        // The marker tap must add exactly one child to the map, the info window, and that child
        // must be measured before its bounds are used.
        AppHost.waitFor(() -> map.getChildCount() == 1 && map.getChildAt(0).getWidth() > 0);
        View window = map.getChildAt(0);
        assertEquals("Seattle Art Museum", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // Tapping two pixels inside the window's top-left corner hits the window, not the marker.
        PlayerTest.tap(map, window.getLeft() + 2, window.getTop() + 2);
        AppHost.waitFor(() -> "Seattle Art Museum".equals(PlayerTest.stopTitle(player)));
    }

    @Test
    public void exploreTileWithActiveExploreOffSaysSo() throws Exception {
        home.findViewById(R.id.toggleActiveExplore).performClick();
        home.findViewById(R.id.llExplore).performClick();
        assertEquals("Turn on Active Explore to view Points of Interest", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSaveCategoriesAndDistanceAndTellTheService() throws Exception {
        home.findViewById(R.id.ibExploreSettings).performClick();
        assertEquals(ExploreSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer_list);
        // Position 1 is Explore Settings, second in the drawer order that HomeTest checks.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("the drawer entry opens them too", ExploreSettingsActivity.class.getName(), open.getComponent().getClassName());
        ExploreSettingsActivity settings = Robolectric.buildActivity(ExploreSettingsActivity.class, open).setup().get();
        GridView grid = (GridView) settings.findViewById(R.id.gridView);
        assertEquals(35, grid.getAdapter().getCount());
        // Clicking the cell at position 2 flips it; below, category 2 reads as unselected and
        // category 1 as selected. The application's last broadcast must carry the refresh action.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertEquals("com.callavia.app.refresh", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
        SeekBar distance = (SeekBar) settings.findViewById(R.id.sbDistance);
        // setProgress alone never runs onStopTrackingTouch, so the recorded listener is called
        // directly; the raw 2620 is saved as 2640 feet, half of 5280, shown as 0.5 Miles.
        distance.setProgress(2620);
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        assertEquals("0.5 Miles", ((TextView) settings.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals(2640, new Prefs(settings).TriggerDistanceFeet);
        // kept across restarts
        DBAdapter db = new DBAdapter(home);
        db.open();
        ExploreCategoryList categories = new ExploreCategoryList();
        categories.readCategorySelections(db);
        assertFalse(categories.isCategorySelected(2));
        assertTrue(categories.isCategorySelected(1));
        // an unticked category hides Explore points only, never a tour's own stops
        Tour harbor = new Tour();
        categories.readCategorySelections(db);
        // Unticks all 35 categories and writes each one, then rereads the list so that it holds
        // the stored state.
        for (int i = 0; i < 35; i++) {
            categories.list.get(i).Selected = 0;
            db.updateCategory(categories.list.get(i));
        }
        categories.readCategorySelections(db);
        PlayerTest.openPlayer("101", false);
        // Reading tour 101 with the all-unticked list still yields its seven stops.
        harbor.readAllStops("101", db, categories, null);
        assertEquals(7, harbor.stopList.size());
    }
}
