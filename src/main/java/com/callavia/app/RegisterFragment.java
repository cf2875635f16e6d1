/*
 * Inflates a screen with two buttons and forwards each tap to the host activity as a
 * FragmentNotification action, SIGNUP or SIGNIN, with no payload; the host decides what to show
 * next.
 */
package com.callavia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callavia.R;

/** RegisterFragment
 *  The first-launch screen: Sign Up and Sign In hand the user to their screens.
 */
public class RegisterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        // The host is looked up at tap time, not captured now, and must implement
        // FragmentNotification.
        rootView.findViewById(R.id.btSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentNotification) getActivity()).fragmentAction(RegisterFragment.this, FragmentNotification.FRAG_ACTION_SIGNUP, 0, null, 0L);
            }
        });
        rootView.findViewById(R.id.btSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentNotification) getActivity()).fragmentAction(RegisterFragment.this, FragmentNotification.FRAG_ACTION_SIGNIN, 0, null, 0L);
            }
        });
        return rootView;
    }
}
