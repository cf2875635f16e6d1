/*
 * getLocation registers one listener with each enabled provider (or GPS alone) on the main looper
 * and posts a timeout on a main-looper Handler. Whichever comes first, a fix or the timeout,
 * removes the listener and reports to the stored LocationResult, and a fix also cancels the
 * timeout. The fields hold a single request at a time, since each getLocation call overwrites
 * them. cancelTimer stops both the timeout and the updates without reporting anything.
 */
package com.callavia.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** MyLocation
 *  Asks for one location fix. The first fix from an enabled provider is handed to the
 *  LocationResult; if none comes before the timeout, the newest last known fix is handed on
 *  instead (null when there is none).
 */
public class MyLocation {
    public static final long TIMEOUT_MS = 20000;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private LocationManager lm;
    private LocationResult locationResult;
    private Handler timer;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
            Location best = null;
            // Keeps the last known fix with the largest getTime across enabled providers; a
            // network fix at time 1000 and a GPS fix at 900 yields the network fix.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
            locationResult.gotLocation(best);
        }
    };
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix from any provider ends everything: the same listener was registered
            // with each provider, so one removeUpdates clears them all.
            cancelTimer();
            stopUpdates();
            locationResult.gotLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /** bGpsOnly: ask the GPS provider alone. Returns false when no provider is enabled. */
    public boolean getLocation(Context context, LocationResult result, boolean bGpsOnly) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean bAsked = false;
        try {
            for (String provider : lm.getProviders(true)) {
                if (bGpsOnly && !provider.equals(LocationManager.GPS_PROVIDER)) continue;
                // minTime 0 and minDistance 0 ask for updates as often as the provider gives them,
                // since the first one ends the request anyway; the main looper runs the callbacks
                // on the UI thread.
                lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                bAsked = true;
            }
        } catch (SecurityException e) {
            // Without location permission the request fails here and no timeout is posted.
            return false;
        }
        // When no provider (or no GPS provider in bGpsOnly mode) is enabled, nothing is registered
        // and the result callback is never called.
        if (!bAsked) return false;
        timer = new Handler(Looper.getMainLooper());
        timer.postDelayed(timeout, TIMEOUT_MS);
        return true;
    }

    public void cancelTimer() {
        // timer stays null until getLocation has posted a timeout, so calling this earlier only
        // removes updates when lm is set.
        if (timer != null) timer.removeCallbacks(timeout);
        stopUpdates();
    }

    private void stopUpdates() {
        if (lm != null) lm.removeUpdates(listener);
    }
}
