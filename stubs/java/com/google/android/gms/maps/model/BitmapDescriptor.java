/*
 * Stand-in for Google Play services maps: a marker picture, a drawable resource, a file, or a
 * default pin of a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;
    public final String path;
    public final float hue;

    BitmapDescriptor(int resourceId, String path, float hue) {
        this.resourceId = resourceId;
        this.path = path;
        this.hue = hue;
    }
}
