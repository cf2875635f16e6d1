/*
 * Robolectric tests of the tour lists and what opens from them. Lists come from the home tiles,
 * the drawer, the options menu and search, and the tests also cover pull to refresh, the tour
 * preview and its buttons, tour updates, the buy path of a paid tour, and rating. Every test
 * starts from the home screen. listed() reads tour names from the list adapter, drawer() clicks a
 * drawer row by position, and openPreview() uses both to open one tour's preview from the Nearby
 * list.
 */
package com.callavia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callavia.app.DBAdapter;
import com.callavia.app.Prefs;
import com.callavia.app.RateTour;
import com.callavia.app.TourDetailActivity;
import com.callavia.app.TourHomeActivity;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 tour lists, J5 search, J6 tour preview, J7 rating */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
    TourHomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        home = HomeTest.startHomeScreen();
    }

    private ListView list() {
        return (ListView) home.findViewById(android.R.id.list);
    }

    /** the tour names of the list on screen, after its section header */
    private List<String> listed() throws Exception {
        // Waits until a list is on screen and has an adapter, since it appears only after the
        // click that opens it.
        AppHost.waitFor(() -> list() != null && list().getAdapter() != null);
        ListAdapter adapter = list().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter mixes section header rows with tours; only TourListItem rows are kept,
            // so a header such as Ghostly Expeditions never appears among the names.
            if (adapter.getItem(i) instanceof TourListItem) names.add(((TourListItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Positions follow the drawer order that HomeTest checks: 2 Nearby, 4 Favorites, 5 Free Only,
     * 6 Subscription Only.
     */
    private void drawer(int position) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        AppHost.waitFor(() -> true);
    }

    @Test
    public void tilesDrawerAndMenuOpenTheirLists() throws Exception {
        home.findViewById(R.id.llGhost).performClick();
        assertEquals(Arrays.asList("Old Town Ghosts"), listed());
        assertEquals("Ghostly Expeditions", ((TextView) list().getAdapter().getView(0, null, list())).getText().toString());
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.llNearBy) != null);
        home.findViewById(R.id.llNearBy).performClick();
        assertEquals("nearest first", Arrays.asList("City Museum", "Old Town Ghosts", "Harbor Walk", "Film Sites", "Riverside Garden"), listed());
        drawer(5);
        // Free Only yields three tours and Subscription Only the other two, together the five of
        // Nearby.
        assertEquals(Arrays.asList("Harbor Walk", "Film Sites", "Riverside Garden"), listed());
        drawer(6);
        assertEquals(Arrays.asList("City Museum", "Old Town Ghosts"), listed());
        drawer(4);
        // Nothing is a favourite yet, so Favorites is empty and a toast says so; My Tours is empty
        // as well.
        assertEquals(new ArrayList<String>(), listed());
        assertEquals("Sorry, no items to display", ShadowToast.getTextOfLatestToast());
        home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_my_tours));
        assertEquals(new ArrayList<String>(), listed());
    }

    @Test
    public void pullToRefreshFetchesTheCatalogueAgain() throws Exception {
        drawer(2);
        listed();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.lySwipeRefresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Refreshing...", shadowOf(progress).getMessage().toString());
        AppHost.waitFor(() -> !progress.isShowing());
        // Five tours are listed, while HomeTest counts six stored; the sixth is the Explore tour.
        assertEquals(5, listed().size());
    }

    @Test
    public void searchListsMatchingTours() throws Exception {
        home.invalidateOptionsMenu();
        AppHost.waitFor(() -> true);
        home.onQueryTextSubmit("ghosts");
        assertEquals(Arrays.asList("Old Town Ghosts"), listed());
        // Back leaves the first results before the second search.
        home.onBackPressed();
        home.onQueryTextSubmit("city");
        assertEquals("title or description", Arrays.asList("City Museum", "Film Sites"), listed());
    }

    private View openPreview(String name) throws Exception {
        drawer(2);
        List<String> names = listed();
        // Row 0 is the section header that listed() drops, so each index shifts by one: Harbor
        // Walk, third in the Nearby order, is clicked at row 3.
        int position = names.indexOf(name) + 1;
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        // The preview counts as open only once its title shows the requested tour.
        AppHost.waitFor(() -> home.findViewById(R.id.rlPreview) != null && name.equals(((TextView) home.findViewById(R.id.tvTitle)).getText().toString()));
        return home.findViewById(R.id.rlPreview);
    }

    @Test
    public void previewShowsTheTourAndItsButtons() throws Exception {
        View preview = openPreview("Harbor Walk");
        assertEquals("7", ((TextView) preview.findViewById(R.id.tvStopsValue)).getText().toString());
        assertEquals("28 min", ((TextView) preview.findViewById(R.id.tvAudioValue)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btBegin).getVisibility());
        // Harbor Walk is free, so Begin shows and Buy Now is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.btBuyNow).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btRegister).getVisibility());
        preview.findViewById(R.id.ibPlayAudio).performClick();
        // The play button swaps its drawable when the audio starts and swaps it back when the
        // audio stops; getCreatedFromResId tells which resource made it.
        AppHost.waitFor(() -> R.drawable.ic_media_pause == shadowOf(((ImageButton) preview.findViewById(R.id.ibPlayAudio)).getDrawable()).getCreatedFromResId());
        preview.findViewById(R.id.ibPlayAudio).performClick();
        assertEquals(R.drawable.ic_menu_play_clip, shadowOf(((ImageButton) preview.findViewById(R.id.ibPlayAudio)).getDrawable()).getCreatedFromResId());
        preview.findViewById(R.id.ibFavorite).performClick();
        preview.findViewById(R.id.ibTwitter).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Harbor Walk"));
        preview.findViewById(R.id.btBegin).performClick();
        Intent begin = shadowOf(home).getNextStartedActivity();
        assertEquals(TourDetailActivity.class.getName(), begin.getComponent().getClassName());
        // Begin opens the player with the tour's id, 101 for Harbor Walk.
        assertEquals("101", begin.getStringExtra("item_id"));
        preview.findViewById(R.id.btRegister).performClick();
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("register") != null);
        home.onBackPressed();
        home.onBackPressed();
        // The favourite clicked earlier is what fills this list.
        drawer(4);
        assertEquals("the favourite is listed", Arrays.asList("Harbor Walk"), listed());
    }

    @Test
    public void updateFetchesThePreviewedTourAndLeavesAnotherDownloaded() throws Exception {
        DBAdapter db = new DBAdapter(home);
        db.open();
        for (String tourID : new String[]{"101", "103"}) {
            // getTourByID loads the tour into db.tour, whose InAppID keys the downloaded flag;
            // both tours start out marked as downloaded.
            db.getTourByID(tourID);
            db.updateTourDownloaded(db.tour.InAppID, true);
        }
        for (String name : new String[]{"Film Sites", "Harbor Walk"}) {
            // Each pass previews one tour, presses Update, waits out the download dialog and backs
            // out before the next preview.
            openPreview(name).findViewById(R.id.btUpdate).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Downloading tour...", shadowOf(progress).getMessage().toString());
            AppHost.waitFor(() -> !progress.isShowing());
            home.onBackPressed();
        }
        // After both updates, each tour must still be marked downloaded, the one updated first
        // included.
        for (String tourID : new String[]{"101", "103"}) {
            db.getTourByID(tourID);
            assertEquals(tourID, Tour.IS_DOWNLOADED_YES, db.tour.IsDownloaded);
        }
    }

    @Test
    public void paidTourOffersBuyNowLeadingToSubscribe() throws Exception {
        View preview = openPreview("Old Town Ghosts");
        // A paid tour hides Begin, and Buy Now leads to the subscription options.
        assertEquals(View.GONE, preview.findViewById(R.id.btBegin).getVisibility());
        preview.findViewById(R.id.btBuyNow).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.rgSubscribeOption) != null);
    }

    /** the rating screen, turned once as a rotation recreates it */
    private RateTour rate(String tourID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateTour.class).putExtra(RateTour.ARG_TOUR_ID, tourID);
        // The recreated instance is returned, so later input goes to the rebuilt screen.
        return Robolectric.buildActivity(RateTour.class, intent).setup().recreate().get();
    }

    @Test
    public void ratingNeedsSignInThenIsStoredAndSent() throws Exception {
        View preview = openPreview("Film Sites");
        preview.findViewById(R.id.ibRate).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        RateTour rateTour = Robolectric.buildActivity(RateTour.class, intent).setup().get();
        // No user is signed in, so OK only shows the sign-in toast.
        rateTour.findViewById(R.id.btOK).performClick();
        assertEquals("You must sign in before posting a rating.", ShadowToast.getTextOfLatestToast());

        // Registers the account on the test server, then saves matching credentials and token to
        // Prefs, so the rating screen built next finds a signed-in user.
        AppHost.server().accounts.put("rita", new JSONObject().put("id", "55").put("token", "tok55").put("password", "pw").put("email", "r@mail.example").put("paid", false));
        Prefs prefs = new Prefs(home);
        prefs.Username = "rita";
        prefs.Password = "pw";
        prefs.UserToken = "tok55";
        prefs.UserLoginServerID = "55";
        prefs.UserLoginMethod = Prefs.LOGIN_METHOD_EMAIL;
        prefs.Save();
        RateTour signedIn = rate("103");
        ((EditText) signedIn.findViewById(R.id.etComment)).setText("Nice views & 100% fun");
        signedIn.findViewById(R.id.ibStar2).performClick();
        signedIn.findViewById(R.id.btOK).performClick();
        AppHost.waitFor(() -> "Thank you for your rating.".equals(ShadowToast.getTextOfLatestToast()));
        // A successful post finishes the screen, stores the rating locally with its comment, and
        // the test server keeps the comment under the tour's product key.
        assertTrue(signedIn.isFinishing());
        assertTrue(home.db.getRating("103"));
        assertEquals("Nice views & 100% fun", home.db.rating.Comments);
        assertEquals("Nice views & 100% fun", AppHost.server().reviews.get("com.callavia.tour.films"));
        home.fragmentAction(null, 102, 0, null, 0L);
        // getTourByID returns whether the tour was found and fills db.tour, so polling rereads
        // tour 103 until it shows two ratings.
        AppHost.waitFor(() -> home.db.getTourByID("103") && home.db.tour.RatingCount == 2);
        assertEquals(3.0, home.db.tour.Rating, 0.01);
    }
}
