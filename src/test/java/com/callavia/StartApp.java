package com.callavia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.callavia.app.TourHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: opens the launcher activity against the stand-in server, as a new user would, and
 *  prints what the screen shows and writes it to target/start.png. Run it with
 *  mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        System.out.println("Stand-in server: " + AppHost.server().getBaseURL());
        final TourHomeActivity activity = Robolectric.buildActivity(TourHomeActivity.class).setup().get();
        AppHost.waitFor(() -> AppHost.texts(activity.findViewById(R.id.fragment_container)).size() > 0
                && activity.db.TourCount(false) > 0);
        show(activity, "first launch");
        activity.onBackPressed();
        AppHost.waitFor(() -> activity.findViewById(R.id.llNearBy) != null);
        Thread.sleep(500);
        show(activity, "home");
        screenshot(activity, new File("target/start.png"));
    }

    static void show(Activity activity, String title) throws Exception {
        AppHost.waitFor(() -> true);
        System.out.println("== " + title + ": " + AppHost.texts(activity.getWindow().getDecorView()));
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
