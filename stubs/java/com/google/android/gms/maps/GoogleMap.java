/*
 * Stand-in for Google Play services maps, which cannot run here: holds the markers and lines the
 * app adds and its listeners; the MapView stand-in draws them and reports taps.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    final List<PolylineOptions> lines = new ArrayList<PolylineOptions>();
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener infoWindowClickListener;
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * Accepts options that have no position, unlike the real map, which throws
     * IllegalArgumentException for them.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Returns no Polyline, and later edits to these options still show on the map, unlike the real
     * map.
     */
    public void addPolyline(PolylineOptions options) {
        lines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        lines.clear();
        view.hideInfoWindow();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(view);
    }
}
