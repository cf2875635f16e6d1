/*
 * Shows a screen of three buttons and turns each tap into a numbered action sent to the hosting
 * activity. onCreateView inflates the layout and attaches a click listener to each button it
 * finds. Each click handler passes one FragmentNotification action code, with 0 and null as the
 * extra values, through sendActivityMessage, which leaves the response entirely to the activity.
 * onCreate builds a Prefs from the activity before any view exists.
 */
package com.callavia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.callavia.R;
import com.callavia.struct.TourListItem;

import java.util.List;

public class CustomHoursFragment extends Fragment {
	
	Prefs prefs;
	Button btAboutUs;
	Button btHours;
	Button btCalendar;
	ImageView ivDeals;
	List<TourListItem> tours;
	
	private int mActivatedPosition = -1;
	double currLat = 0.0;
	double currLon = 0.0;
	boolean bHasRefreshed = false;
	DBAdapter db = null;

	/**
	 * A callback interface for item selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does nothing.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public CustomHoursFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new Prefs(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.custom_hours, container, false);

		btAboutUs = (Button)rootView.findViewById(R.id.btAboutUs);
		// A button missing from the layout is skipped rather than wired, so a layout without one
		// of the three ids still inflates and its remaining buttons work.
		if (btAboutUs != null) {
			btAboutUs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickAboutUs();
				}
			});
		}
		
		btHours = (Button)rootView.findViewById(R.id.btHours);
		if (btHours != null) {
			btHours.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickHours();
				}
			});
		}
	
		btCalendar = (Button)rootView.findViewById(R.id.btCalendar);
		if (btCalendar != null) {
			btCalendar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickCalendar();
				}
			});
		}
	
		return rootView;
	}

	protected void clickAboutUs() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_ABOUT_US, 0, null);
	}

	protected void clickHours() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_SHOW_HOURS, 0, null);
	}
	
	protected void clickCalendar() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_SHOW_CALENDAR, 0, null);
	}
	
	/**
	 * Requires the hosting activity to implement FragmentNotification, or the cast throws
	 * ClassCastException; while the fragment is detached getActivity() returns null and the call
	 * throws NullPointerException. From here the first argument is always null and the last always
	 * 0L.
	 */
	public void sendActivityMessage(int actionType, int actionInt, String actionString) {
		((FragmentNotification) getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
	}

}
