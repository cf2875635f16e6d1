package com.callavia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.callavia.app.Prefs;
import com.callavia.app.TourDetailActivity;
import com.callavia.app.TourMapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 open and download, J9 map, J10 stop pane, J11 narration, J12 moving between stops, J13 menu, J14 metrics, J15 preview limit */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }


    /** the player as the preview's Begin opens it, once its tour is downloaded */
    static TourDetailActivity openPlayer(String tourID, boolean previewOnly) throws Exception {
        HomeTest.startHomeScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourDetailActivity.class)
                .putExtra("item_id", tourID).putExtra("enable_ads", false).putExtra("preview_only", previewOnly);
        TourDetailActivity player = Robolectric.buildActivity(TourDetailActivity.class, intent).setup().get();
        AppHost.waitFor(() -> player.getSupportFragmentManager().findFragmentById(R.id.mapFragment) != null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return player;
    }

    @Test
    public void openingDownloadsTheTourThenShowsItsMap() throws Exception {
        TourDetailActivity player = openPlayer("101", false);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.mapFragment) instanceof TourMapFragment);
        File folder = new File(Environment.getExternalStorageDirectory(), "iTours/101");
        assertTrue(new File(folder, "tour101_stop1.png").isFile());
        assertTrue(new File(folder, "narration.wav").isFile());
        assertEquals(View.VISIBLE, player.findViewById(R.id.mapFragment).getVisibility());
    }
}
