/*
 * Stand-in for Google Play services maps: where a point stands on the stand-in map's view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final MapView view;

    Projection(MapView view) {
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        float[] xy = view.toScreen(location);
        return new Point(Math.round(xy[0]), Math.round(xy[1]));
    }
}
