package com.callavia.app;

import android.support.v4.app.Fragment;

/** TourPreviewFragment
 *  The preview of one tour.
 */
public class TourPreviewFragment extends Fragment {

    public void displayPreview() {
    }
}
