package com.callavia.app;

import android.support.v4.app.Fragment;

/** SubscribeFragment
 *  The subscribe screen.
 */
public class SubscribeFragment extends Fragment {
}
