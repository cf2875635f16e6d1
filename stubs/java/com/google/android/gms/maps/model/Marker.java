/*
 * Stand-in for Google Play services maps: a marker placed on the stand-in map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;

    public Marker(String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
