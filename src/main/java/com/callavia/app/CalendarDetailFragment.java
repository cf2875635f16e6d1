/*
 * Builds a read-only event view from the fragment's argument Bundle; the caller must set ARG_NAME,
 * ARG_DATETIME, ARG_LOCATION and ARG_DESCRIPTION before the fragment is shown, and no other state
 * is read.
 */
package com.callavia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavia.R;

import java.util.Date;

/** CalendarDetailFragment
 *  One calendar event: name, date and time, location and description.
 */
public class CalendarDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_detail, container, false);
        // The arguments must have been set; a missing ARG_DATETIME reads as 0, which is the epoch.
        Bundle args = getArguments();
        // The long is taken as epoch milliseconds; the day and the time below are both formatted
        // from this one Date, using the device's locale and its 12 or 24 hour setting.
        Date date = new Date(args.getLong("ARG_DATETIME"));
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(args.getString("ARG_NAME"));
        ((TextView) rootView.findViewById(R.id.tvDateDay)).setText(DateFormat.getLongDateFormat(getActivity()).format(date));
        ((TextView) rootView.findViewById(R.id.tvTime)).setText(DateFormat.getTimeFormat(getActivity()).format(date));
        ((TextView) rootView.findViewById(R.id.tvLocationTitle)).setText(args.getString("ARG_LOCATION"));
        ((TextView) rootView.findViewById(R.id.tvDescription)).setText(args.getString("ARG_DESCRIPTION"));
        return rootView;
    }
}
