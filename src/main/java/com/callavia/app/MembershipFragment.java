/*
 * Reads the stored user level once, when the view is built, and picks the message and the badge
 * from it. The two buttons do nothing themselves but report SIGNUP or SUBSCRIBE to the host
 * activity, which must implement FragmentNotification for the cast to work on a tap.
 */
package com.callavia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavia.R;

/** MembershipFragment
 *  The user's membership level; Join signs a new user up, Subscribe shows the subscription offer.
 */
public class MembershipFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_membership, container, false);
        // Prefs is read only when the view is created, so a level changed elsewhere shows only
        // after the view is recreated.
        Prefs prefs = new Prefs(getActivity());
        TextView tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
        ImageView ivMembership = (ImageView) rootView.findViewById(R.id.ivMembership);
        if (prefs.UserLevel == Prefs.USER_LEVEL_SUBSCRIBER) {
            tvMessage.setText("You are a subscriber: every tour is yours.");
            ivMembership.setImageResource(R.drawable.subscriber_key);
        } else if (prefs.UserLevel == Prefs.USER_LEVEL_MEMBER) {
            tvMessage.setText("You are a member. Subscribe to unlock every tour.");
            ivMembership.setImageResource(R.drawable.member_icon);
        } else {
            tvMessage.setText("Join for free, or subscribe to unlock every tour.");
        }
        // The remaining arguments carry nothing for these actions: 0, null and 0L.
        rootView.findViewById(R.id.btJoin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((FragmentNotification) getActivity()).fragmentAction(MembershipFragment.this, FragmentNotification.FRAG_ACTION_SIGNUP, 0, null, 0L);
            }
        });
        rootView.findViewById(R.id.btSubscribe).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((FragmentNotification) getActivity()).fragmentAction(MembershipFragment.this, FragmentNotification.FRAG_ACTION_SUBSCRIBE, 0, null, 0L);
            }
        });
        return rootView;
    }
}
