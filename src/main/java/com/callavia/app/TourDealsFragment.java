package com.callavia.app;

import android.support.v4.app.Fragment;

/** TourDealsFragment
 *  The deals page; no part of the app opens it yet (nothing sends ITEM_BUTTON_DEALS).
 */
public class TourDealsFragment extends Fragment {
}
