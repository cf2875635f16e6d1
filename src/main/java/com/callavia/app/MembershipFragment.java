package com.callavia.app;

import android.support.v4.app.Fragment;

/** MembershipFragment
 *  The membership screen.
 */
public class MembershipFragment extends Fragment {
}
