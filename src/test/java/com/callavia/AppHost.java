package com.callavia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavia.app.Prefs;
import com.callavia.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a run under Robolectric: what a device and its user would provide. */
public class AppHost {
    public static final double LAT = 47.6062;
    public static final double LON = -122.3321;
    private static StubServer server;

    public static synchronized StubServer server() throws Exception {
        if (server == null) server = new StubServer(new File("stubs/server/data"), 0);
        return server;
    }

    /** a device id, the server setting, location permission and a fix, and a fresh first launch */
    public static Application setUp() throws Exception {
        // a worker thread of the app's left from the run before must not touch this run's database
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("com.callavia.")) t.join(10000);
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.PREF_SERVER_URL, server().getBaseURL()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(LAT, LON);
        // every audio file plays for three seconds, as the stand-in server's narration does
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        // what one process keeps between the runs that share it: a run is a fresh install
        resetStatic("com.callavia.app.TourHomeActivity", "bHasRefreshed", false);
        resetStatic("com.callavia.app.DBAdapter$DatabaseHelper", "instance", null);
        return app;
    }

    public static void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
    }

    /** a field of the app's that no screen shows, read as a person could only hear or sense it (the player's audio) */
    public static Object field(Object owner, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a static flag of the app's that lives on between runs in one process */
    public static void resetStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** lets the main looper and its clock run until the condition holds, as the app's worker threads answer */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** every text shown under the view, in order */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
