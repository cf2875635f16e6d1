package com.callavia.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

/**
 * A list fragment showing the stops of a tour. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class TourStopFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int position);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int position) {
		}
	};

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private String sTourID;
	/**
	 * Holds sTourID across onDestroyView so it can be put back when the view is rebuilt from the
	 * back stack.
	 */
	private String BackstackParamTourID = null;
	
	ListView lvList = null;
	Stop[] stopList = null;
	DBAdapter db = null;
	Prefs prefs;
	
	
	public static final String PARAM_TOUR_ID = "PARAM_TOUR_ID";	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new Prefs(getActivity());

		// get the fragment's parameters
		Bundle b = this.getArguments();
		// All loading happens here, once per fragment instance; without a tour ID the list stays
		// empty.
		if (b != null && b.containsKey(PARAM_TOUR_ID)) {
			sTourID = this.getArguments().getString(PARAM_TOUR_ID);
			
			db = new DBAdapter(getActivity());
			db.open();

			boolean bFound = db.getTourByID(sTourID);
			if (bFound) {
				// The array is sized from the tour's stored StopCount, not from the cursor; it is
				// cut to the rows read below.
				stopList = new Stop[db.tour.StopCount];

				Cursor stopsCursor = db.getStopsForTour(sTourID);
				if (stopsCursor == null) {
					showToast("Could not find Tour ID in database");
				} else {
					int stopcount = stopsCursor.getCount();
					// A tour with no stop rows is marked as not downloaded, both in memory and in
					// the database.
					if (stopcount > 0) {
						stopsCursor.moveToFirst();
					} else {
						// This tour does not have any stops, so mark it as not downloaded
						db.tour.IsDownloaded = Tour.IS_DOWNLOADED_NO;
						db.updateTourDownloaded(db.tour.InAppID, false);
					}
					// Copies at most StopCount rows; extra cursor rows are ignored and missing
					// ones shorten the list.
					for (int i = 0; i < db.tour.StopCount; i++) {
						if (i < stopcount) {
							stopList[i] = new Stop();
							stopList[i].populateFromCursor(stopsCursor);
							stopsCursor.moveToNext();
						}
					}
					if (stopcount < stopList.length) stopList = Arrays.copyOf(stopList, stopcount);
					stopsCursor.close();
					// The database is closed here only on the cursor path; onDestroy closes it in
					// the other cases.
					db.close();
					db = null;
				}
			}

		} else {
			showToast("Invalid Tour ID");
		}
	}
	
	@Override
	public void onDestroy()  {
		if (db != null) db.close();
		
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void refreshList() {
		DebugMsg("++++++++++ REFRESH LIST +++++++++++");
		// A new adapter is built over the current array each time, so the list shows whatever
		// stopList holds at that moment.
		MyListAdapter myAdapter = new MyListAdapter(getActivity(), R.layout.list_view, stopList);
		setListAdapter(myAdapter);
	}
	
	@Override
	public void onDestroyView() {
		saveParameters();
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.list_view, container, false);
		
		// Restore parameters
		Bundle b = this.getArguments();
		if (b != null) {
			if (b.containsKey(PARAM_TOUR_ID)) {
				sTourID = this.getArguments().getString(PARAM_TOUR_ID);
				
				// BackstackParamTourID is only set in onDestroyView, so this runs only when the
				// view is recreated from the back stack.
				if (BackstackParamTourID != null) {
					restoreParameters();
				}
			}
		}

		DebugMsg("Refresh-create view");
		refreshList();
		
		return rootView;
	}
	
	private void saveParameters() {
		BackstackParamTourID = sTourID;
	}
	
	private void restoreParameters() {
		sTourID = BackstackParamTourID;
	}
	
	class Holder {
		public TextView	tvStopTitle;
		public ImageView	ivIcon;
	}
	
	class MyListAdapter extends ArrayAdapter<TourListItem> {
		
		private Stop[] itemlist = null;
		
		public MyListAdapter(Context context, int layoutResourceId, Stop[] list) {
			super(context, layoutResourceId);
			itemlist = list;
		}
		
		public int getCount() {
			// Counts every slot in the array, including null slots left when the cursor had fewer
			// rows than StopCount.
			return itemlist == null ? 0 : itemlist.length; 
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Holder holder;
			
			Stop stop;

			view = convertView; 
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.stop_list_item, null);
				holder = new Holder();
				holder.tvStopTitle = (TextView)view.findViewById(R.id.stoptitle);
				holder.ivIcon = (ImageView)view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (Holder)view.getTag();
			}
			
			// Populate the item
			stop = itemlist[position];
			
			// Note: using AltSeq as sequential number (if one provided)
			if (stop.AltSeq != 0) {
				holder.tvStopTitle.setText(String.valueOf(stop.AltSeq) + " " + stop.Title);
			} else {
				holder.tvStopTitle.setText(String.valueOf(position+1) + " " + stop.Title);
			}

			Uri uri;
			// Load the small thumbnail image
		    String sThumbnailURL =  stop.SmallImage;
		    if ((sThumbnailURL != null) && (sThumbnailURL.length() > 0)) {
		    	holder.ivIcon.setTag(sThumbnailURL);
		    	uri = Uri.parse(sThumbnailURL);
		    	loadImage(uri, holder.ivIcon);
		    } else {
		    	// a recycled row loses the image and the pending load of the stop it showed
		    	Picasso.with(getActivity()).cancelRequest(holder.ivIcon);
		    	holder.ivIcon.setImageDrawable(null);
		    }
			
			return view;
		} 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getListView needs the inflated list_view layout, which exists once onCreateView has
		// returned.
		lvList = getListView();
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode.When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			// Clearing unchecks the previously activated row, since INVALID_POSITION names no row
			// itself.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
   	private void loadImage(Uri uri, final ImageView iv) {
   	  Picasso.with(getActivity()).load(uri).into(iv, new Callback() {
 			@Override
 			public void onSuccess() 
 			{
 			}
 			
 			@Override
 			public void onError() 
 			{
 				DebugMsg("Picasso onError");
 			}
 		  
 	  });
     }
	
	/**
	 * Case-insensitive substring test; both arguments must be non-null.
	 */
	private boolean testContains(String sBigText, String sSmallText) {
    	String sTemp1 = sBigText.toLowerCase();
    	String sTemp2 = sSmallText.toLowerCase();
    	return sTemp1.contains(sTemp2);
    }
    
    /**
     * Requires the host activity to implement FragmentNotification; otherwise the cast throws
     * ClassCastException.
     */
    public void sendActivityMessage(int actionType, int actionInt, String actionString) {
    	((FragmentNotification)getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
    }
    

    public void DebugMsg(String message) {
    }
    
    public void showToast(String message) {
    	Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
