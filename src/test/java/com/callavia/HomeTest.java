/*
 * Robolectric tests of the home activity's start: the catalogue refresh with its progress dialog,
 * the error alert for an unreachable server, the navigation drawer, and the register fragment
 * shown on a first launch. The other test classes share the two static helpers. startHome returns
 * once the refresh has finished. startHomeScreen also backs out of the register fragment, so the
 * home tiles are filled.
 */
package com.callavia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callavia.app.Prefs;
import com.callavia.app.TourHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start, J2 catalogue refresh, J3 drawer and first launch */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    static TourHomeActivity startHome() throws Exception {
        TourHomeActivity activity = Robolectric.buildActivity(TourHomeActivity.class).setup().get();
        // setup runs create, start and resume. The wait then needs more than one stored tour and a
        // latest dialog that exists but is no longer showing, meaning the refresh's progress
        // dialog has been dismissed.
        AppHost.waitFor(() -> activity.db.TourCount(false) > 1 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** home with the register screen of a first launch put away */
    static TourHomeActivity startHomeScreen() throws Exception {
        TourHomeActivity activity = startHome();
        // On a first launch the register fragment covers the home, and the back press puts it
        // away; the tiles count as ready once the first ghost tile's title is non-empty.
        activity.onBackPressed();
        AppHost.waitFor(() -> activity.findViewById(R.id.tvGhost1) != null && ((TextView) activity.findViewById(R.id.tvGhost1)).length() > 0);
        return activity;
    }

    @Test
    public void startShowsToolbarDrawerAndExploreHome() throws Exception {
        TourHomeActivity activity = startHomeScreen();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        String[] titles = new String[drawer.getAdapter().getCount()];
        // Each row is inflated through the adapter to read its text, so the checked order is the
        // adapter's order.
        for (int i = 0; i < titles.length; i++) titles[i] = drawer.getAdapter().getView(i, null, drawer).<TextView>findViewById(R.id.drawer_item_text1).getText().toString();
        assertEquals(Arrays.asList("Explore", "Explore Settings", "Nearby", "Recent", "Favorites", "Free Only", "Subscription Only"), Arrays.asList(titles));
        assertEquals("Old Town Ghosts", ((TextView) activity.findViewById(R.id.tvGhost1)).getText().toString());
        assertEquals("Film Sites", ((TextView) activity.findViewById(R.id.tvTVMovies1)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.btGhostCount)).getText().toString());
        assertNotNull(activity.findViewById(R.id.llExplore));
        assertTrue(activity.findViewById(R.id.toggleActiveExplore) instanceof ToggleButton);
    }

    @Test
    public void refreshShowsProgressAndStoresTours() throws Exception {
        TourHomeActivity activity = startHome();
        // Searches every dialog shown so far, because the progress dialog is already dismissed and
        // need not be the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && "Refreshing Tour List...".equals(shadowOf((ProgressDialog) d).getMessage().toString())));
        assertEquals("the five tours of the server and the Explore tour", 6L, (long) activity.db.TourCount(false));
    }

    @Test
    public void unreachableServerShowsErrorAlert() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the request fails; commit writes
        // synchronously, before the activity reads the URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Prefs.PREF_SERVER_URL, "http://127.0.0.1:1").commit();
        Robolectric.buildActivity(TourHomeActivity.class).setup();
        // ProgressDialog is itself an AlertDialog, so it is ruled out to keep a still-showing
        // refresh dialog from satisfying the wait.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Server request failed.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void drawerOpensFromToolbarAndCloses() throws Exception {
        TourHomeActivity activity = startHomeScreen();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // the toolbar's navigation button sends the home item
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // the drawer slides as frames are drawn
        AppHost.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        // With the drawer open, back closes it instead of finishing the activity, which the last
        // assertion checks.
        activity.onBackPressed();
        AppHost.waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START); });
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsRegisterWhoseButtonsOpenSignUpAndSignIn() throws Exception {
        TourHomeActivity activity = startHome();
        Fragment register = activity.getSupportFragmentManager().findFragmentByTag("register");
        // startHome leaves the register fragment in place, so it is visible here.
        assertTrue(register != null && register.isVisible());
        activity.findViewById(R.id.btSignUp).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("signup") != null
                && activity.getSupportFragmentManager().findFragmentByTag("signup").isVisible());
        activity.onBackPressed();
        // Back from sign-up returns to register; the wait holds until its sign-up button is back
        // in the view tree.
        AppHost.waitFor(() -> activity.findViewById(R.id.btSignUp) != null);
        activity.findViewById(R.id.btSignIn).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("signin") != null
                && activity.getSupportFragmentManager().findFragmentByTag("signin").isVisible());
        // The first back leaves sign-in and the second puts register away; after that, the home's
        // sign-up button must bring register back.
        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("register") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("register").isVisible());
        activity.findViewById(R.id.btSignUpOut).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("register").isVisible());
    }
}
