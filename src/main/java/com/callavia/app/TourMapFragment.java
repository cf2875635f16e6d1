package com.callavia.app;

import android.support.v4.app.Fragment;

/** TourMapFragment
 *  The map of a tour's stops.
 */
public class TourMapFragment extends Fragment {
}
