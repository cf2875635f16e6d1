/*
 * Two Robolectric runs that open the app as a new user would, one from the launcher's home
 * activity and one from the splash entry, print the texts each screen shows and save a PNG of the
 * last screen. NATIVE graphics mode makes drawing produce real pixels for the screenshot. show and
 * screenshot are shared by both runs.
 */
package com.callavia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.callavia.app.ExploreService;
import com.callavia.app.SplashActivity;
import com.callavia.app.TourHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The start: opens the launcher activity (start) or the custom-app entry (startCustomApp) against
 *  the stand-in server, as a new user would, prints what the screen shows and writes it to
 *  target/start.png or target/start-custom.png. Run it with
 *  mvn -q test -Dtest=StartApp#start -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // There is no @Before here, so each run calls AppHost.setUp itself before building
        // anything.
        AppHost.setUp();
        System.out.println("Stand-in server: " + AppHost.server().getBaseURL());
        final TourHomeActivity activity = Robolectric.buildActivity(TourHomeActivity.class).setup().get();
        // First launch counts as ready once the fragment area shows some text and the database
        // holds at least one tour.
        AppHost.waitFor(() -> AppHost.texts(activity.findViewById(R.id.fragment_container)).size() > 0
                && activity.db.TourCount(false) > 0);
        show(activity, "first launch");
        activity.onBackPressed();
        AppHost.waitFor(() -> activity.findViewById(R.id.llNearBy) != null);
        // the Active Explore service that the home started runs, as the system would run it
        Robolectric.buildService(ExploreService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        AppHost.waitFor(() -> !"0".equals(((TextView) activity.findViewById(R.id.btExploreCount)).getText().toString()));
        Thread.sleep(500);
        show(activity, "home");
        screenshot(activity, new File("target/start.png"));
    }

    @Test
    public void startCustomApp() throws Exception {
        AppHost.setUp();
        System.out.println("Stand-in server: " + AppHost.server().getBaseURL());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.waitFor(() -> splash.findViewById(R.id.tvEnter).getVisibility() == View.VISIBLE);
        show(splash, "splash");
        splash.findViewById(R.id.tvEnter).performClick();
        // The home is built from the intent the splash started, so it gets that intent's extras.
        final TourHomeActivity home = Robolectric.buildActivity(TourHomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> home.findViewById(R.id.ivHome) != null && !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(500);
        show(home, "custom home");
        screenshot(home, new File("target/start-custom.png"));
    }

    static void show(Activity activity, String title) throws Exception {
        AppHost.waitFor(() -> true);
        System.out.println("== " + title + ": " + AppHost.texts(activity.getWindow().getDecorView()));
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
