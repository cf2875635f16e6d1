/*
 * onCreateView reads item_id and stop_number from the arguments, creates the MapView, installs the
 * info window adapter and click handler, then calls drawTour, which reads the tour's stops, routes
 * and pin settings from the database and draws them. Each marker is stored with its Stop in
 * markerStops so that a tap on its info window can report that stop's ID to the host as GOTO_STOP.
 * The MapView is passed the fragment's create, resume, pause and destroy calls, which it needs
 * from its host.
 */
package com.callavia.app;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callavia.R;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Route;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** TourMapFragment
 *  The map of a tour: a marker per stop (the current one set apart), the tour's routes, the
 *  tour's own pins or the Explore categories' pins. Tapping a marker's info window opens its stop.
 */
public class TourMapFragment extends Fragment {
    MapView mapView;
    GoogleMap map;
    String sTourID;
    /**
     * Index into the tour's stop list of the stop to highlight; -1 when the argument is missing,
     * which highlights none.
     */
    int iStopNumber = -1;
    /**
     * Filled in drawTour and read by the info window click listener to turn a marker back into its
     * Stop.
     */
    final Map<Marker, Stop> markerStops = new HashMap<Marker, Stop>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        sTourID = getArguments().getString("item_id");
        iStopNumber = getArguments().getInt("stop_number", -1);
        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.setInfoWindowAdapter(new MapPopupAdapter(inflater, getActivity(), sTourID));
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                Stop stop = markerStops.get(marker);
                if (stop != null && getActivity() != null) {
                    ((FragmentNotification) getActivity()).fragmentAction(TourMapFragment.this, FragmentNotification.FRAG_ACTION_GOTO_STOP, stop.StopID, null, 0L);
                }
            }
        });
        drawTour();
        return rootView;
    }

    private void drawTour() {
        DBAdapter db = new DBAdapter(getActivity());
        db.open();
        ExploreCategoryList categories = new ExploreCategoryList();
        // Category selections are read first because readAllStops takes them, and the Explore pins
        // below use the same object.
        categories.readCategorySelections(db);
        Tour tour = new Tour();
        tour.readAllStops(sTourID, db, categories, null);
        // getTourByID fills db.tour, whose fields are then copied onto the Tour whose stops were
        // read above.
        db.getTourByID(sTourID);
        tour.copyFrom(db.tour);
        // The Explore tour uses category pins; every other tour uses its custom pins or default
        // markers.
        boolean bExplore = Server.EXPLORE_TOUR_ID.equals(sTourID);

        // routes are stored as segments; a segment starting at 0,0 begins a route
        Cursor c = db.getRoutesForTour(sTourID);
        if (c != null) {
            Route route = new Route();
            while (c.moveToNext()) {
                route.populateFromCursor(c);
                // A segment starting exactly at 0,0 is skipped rather than drawn, so no line runs
                // from the origin.
                if (route.Lat1 == 0.0 && route.Lon1 == 0.0) continue;
                // Each segment is drawn as its own two-point polyline; the one Route object is
                // refilled from each cursor row.
                map.addPolyline(new PolylineOptions().add(new LatLng(route.Lat1, route.Lon1), new LatLng(route.Lat2, route.Lon2))
                        .color(0xFF1565C0).width(6f));
            }
            c.close();
        }

        for (int i = 0; i < tour.stopList.size(); i++) {
            Stop stop = tour.stopList.get(i);
            // iStopNumber is compared with the list index, not with a StopID; with stop_number 2
            // the third stop in the list is the current one.
            boolean bCurrent = i == iStopNumber;
            BitmapDescriptor icon;
            if (bExplore) {
                icon = categories.getMapBitmap(stop.Category);
            } else {
                // The current stop uses CustomPinActive and the others CustomPinNormal, and pin()
                // falls back to a default marker for either.
                icon = pin(bCurrent ? tour.CustomPinActive : tour.CustomPinNormal, bCurrent);
            }
            Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(stop.Lat, stop.Lon))
                    .title(stop.Title).snippet(stop.Image).icon(icon));
            markerStops.put(marker, stop);
        }
        // The database stays open for the whole drawing and is closed once every marker has been
        // added.
        db.close();
    }

    /** the tour's own pin when it was downloaded, else a default pin, the current stop in another hue */
    private BitmapDescriptor pin(String sPinURL, boolean bCurrent) {
        if (sPinURL != null && sPinURL.length() > 0) {
            // The file is looked up by the last path segment of the pin URL inside the tour's
            // folder under external storage; a URL ending in /pins/blue.png is read as blue.png in
            // that folder.
            File file = new File(Environment.getExternalStorageDirectory() + Server.TEMP_FOLDER_PATH + sTourID + "/"
                    + sPinURL.substring(sPinURL.lastIndexOf('/') + 1));
            if (file.exists()) return BitmapDescriptorFactory.fromPath(file.getAbsolutePath());
        }
        // No URL or no downloaded file gives a default marker, azure for the current stop and red
        // for the others.
        return BitmapDescriptorFactory.defaultMarker(bCurrent ? BitmapDescriptorFactory.HUE_AZURE : BitmapDescriptorFactory.HUE_RED);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment and resumed after it, following the host's
        // lifecycle.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mapView is still null if onCreateView never ran, hence the check.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
}
