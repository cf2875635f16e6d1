/*
 * Shows a tour's calendar events as a list with Upcoming and Past tabs, and opens a detail screen
 * when an event is tapped. The list is always drawn from the local database: getCalendar reads the
 * stored events for the tour and keeps those on the chosen side of the current time, and
 * refreshList puts them in calendarItems and installs a new adapter. The first onResume starts a
 * worker thread that downloads the tour's events as XML, replaces the stored ones, and then
 * redraws the list on the UI thread. The database is opened in onCreate and closed in onDestroy,
 * and the host activity must implement FragmentNotification to show and hide its busy indicator.
 */
package com.callavia.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.Calendar;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalendarListFragment extends ListFragment {

	/**
	 * onCreate reads these argument keys: PARAM_TOUR_ID picks the tour whose events are downloaded
	 * and read, and PARAM_TYPE picks the first tab shown, with upcoming as the default.
	 */
	public static final String PARAM_TOUR_ID = "CALENDAR_PARAM_TOURID";
	public static final String PARAM_TYPE = "CALENDAR_PARAM_TYPE";
	public static final int LIST_TYPE_UPCOMING = 91;
	public static final int LIST_TYPE_PAST = 92;
	
	
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	Prefs prefs;
	private String sTourID = null;

	private int BackstackParamType = 0;
	private String BackstackParamString = "";
	private int BackstackParamInt = 0;

	/**
	 * The active tab: getCalendar filters by it, and each button sets it before refreshing.
	 */
	private int currType = LIST_TYPE_UPCOMING;
	ListView lvList = null;

	/**
	 * Makes onResume start the download only once per fragment instance; onCreate resets it, so a
	 * recreated fragment downloads again.
	 */
	boolean bHasRefreshed = false;
	/**
	 * Opened in onCreate and closed in onDestroy; the list reads and the background download both
	 * go through it.
	 */
	DBAdapter db = null;

	Button btUpcoming;
	Button btPast;
	
    private int iListType;
    
	/**
	 * The rows on screen; MyListAdapter reads this field directly instead of its own storage, so
	 * it must be assigned before setListAdapter. A null value counts as zero rows.
	 */
	List<Calendar> calendarItems;

	public static final String TAG_EVENT = "Event";	
	public static final String TAG_DATE = "eventDate";
	public static final String TAG_TIME = "eventTime";
	public static final String TAG_TYPE = "eventType";
	public static final String TAG_NAME = "eventName";
	public static final String TAG_LOCATION = "location";
	public static final String TAG_DESCRIPTION = "desc";
	
	// Download status
	protected static final int DOWNLOAD_SUCCESS = 10;
	protected static final int DOWNLOAD_FAILURE = 11;



	public CalendarListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		prefs = new Prefs(getActivity());
		
		db = new DBAdapter(getActivity());
		db.open();

		Bundle bundle = getArguments();
		// Without a tour id, the toast is shown and sTourID stays null.
		if (bundle != null && bundle.containsKey(PARAM_TOUR_ID)) {
			sTourID = getArguments().getString(
					PARAM_TOUR_ID);
			currType = getArguments().getInt(PARAM_TYPE, LIST_TYPE_UPCOMING);			
		} else {
			Toast.makeText(getActivity(), "Invalid Tour ID!", Toast.LENGTH_LONG)
					.show();
		}
		
		bHasRefreshed = false;
		
	}
	

	@Override
	public void onDestroy() {
		if (db!=null) db.close();
		db = null;

		// Hides the host's busy indicator, since a download started in onResume may still be
		// running when the fragment is destroyed.
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_BUSY, 0, null);
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		 super.onStop();
	}

	@Override
	public void onResume() {
		if (!bHasRefreshed) {
			startCommunicationThread();
			bHasRefreshed = true;
		}
		super.onResume();
	}

	/**
	 * Turns a download result message into a list refresh on success, and hides the busy indicator
	 * for either result.
	 */
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				refreshList();
				break;
			case DOWNLOAD_FAILURE:
				break;
			}
			sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_BUSY, 0, null);
		}
	};

	/**
	 * Collects every stored event for the tour with no tab filtering, and leaves calendarItems
	 * null when the cursor is null or empty.
	 */
	private void readCalendarFromDB() {
		
		Cursor c = db.getCalendar(sTourID);
		if (c==null || c.getCount()==0) {
			calendarItems = null;
		} else {
			calendarItems = new ArrayList<Calendar>();
			for (int i=0; i<c.getCount(); i++) {
				Calendar ci = new Calendar();
				ci.populateFromCursor(c);
				calendarItems.add(ci);
				c.moveToNext();
			}
		}
		if (c!=null) c.close();
	}
	
	/**
	 * Re-reads the database for the current tab and installs a fresh adapter; getView builds its
	 * own rows, so the layout id given to ArrayAdapter is not what draws them.
	 */
	public void refreshList() {
		DebugMsg("++++++++++ REFRESH LIST +++++++++++");

		calendarItems = getCalendar();

		MyListAdapter listAdapter = new MyListAdapter(getActivity(), R.layout.list_item_calendar);
		setListAdapter(listAdapter);
		
	}

	@Override
	public void onDestroyView() {
		saveParameters();
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calendar_list,
				container, false);

		// Button click events
		btUpcoming = (Button) rootView.findViewById(R.id.btUpcoming);
		btUpcoming.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currType = LIST_TYPE_UPCOMING;
				highlightButton(currType);
				DebugMsg("Refresh-button UPCOMING");
				refreshList();
			}
		});
		btPast = (Button) rootView.findViewById(R.id.btPast);
		btPast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currType = LIST_TYPE_PAST;
				highlightButton(currType);

				DebugMsg("Refresh-button Past");
				refreshList();
			}
		});

		// Gives the buttons the backgrounds for the tab chosen by the arguments before the first
		// refresh.
		highlightButton(currType);

		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(PARAM_TYPE)) {
			if (BackstackParamType != 0) {
				restoreParameters();
			}
		}

		DebugMsg("Refresh-create view");

		// Shows what is already stored for the tour at once; when the download from onResume
		// succeeds, the list is redrawn.
		refreshList();

		return rootView;
	}

	private void saveParameters() {
	}

	private void restoreParameters() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		lvList = (ListView) getListView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Opens CalendarDetailFragment for the tapped event, passing the tour id and the event's
	 * timestamp, name, location and description; the position check keeps a tap from indexing past
	 * calendarItems.
	 */
	@Override
	public void onListItemClick(ListView listView, View view,
			int position, long id) {
		super.onListItemClick(listView, view, position, id);

        if (position < calendarItems.size()) {
        	
            Calendar ci = calendarItems.get(position);
            
            // EVENT ON CLICK         	
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            
            Fragment newFragment = new com.callavia.app.CalendarDetailFragment();
            
            bundle.putString("ARG_TOURID", sTourID);
            bundle.putLong("ARG_DATETIME", ci.EventTimestamp);
            bundle.putString("ARG_NAME", ci.Name);
            bundle.putString("ARG_LOCATION", ci.Location);
            bundle.putString("ARG_DESCRIPTION", ci.Description);

            newFragment.setArguments(bundle);
            // Replacing the container and adding the transaction to the back stack lets Back
            // return to this list.
            transaction.replace(R.id.fragment_container, newFragment, "CalendarDetail");

            String sBackStateName = "customDisplay - " + String.valueOf(4);
            transaction.addToBackStack(sBackStateName);
            transaction.commit();
            
        }

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row remembered before; any other value checks that row. The
	 * position is stored either way, so onSaveInstanceState can save it.
	 */
	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Keeps a row's text views in the view's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class Holder {
		public TextView tvTitle;
		public TextView tvSub1;
		public TextView tvSub2;
		public TextView tvMonth;
		public TextView tvDay;
	
	}

	class MyListAdapter extends ArrayAdapter<Calendar> {
		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return (calendarItems == null ? 0 : calendarItems.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Holder holder;
			// A recycled convertView already has its Holder in the tag; only a new view is
			// inflated and looked up.
			if (view == null) {
				view = View.inflate(getActivity(),
						R.layout.list_item_calendar, null);

				holder = new Holder();
				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.tvSub1 = (TextView) view.findViewById(R.id.tvSub1);
				holder.tvSub2 = (TextView) view.findViewById(R.id.tvSub2);
				holder.tvMonth = (TextView) view.findViewById(R.id.tvDateMonth);
				holder.tvDay = (TextView) view.findViewById(R.id.tvDateDay);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			Calendar calendarItem = calendarItems.get(position);

			Date date = new Date(calendarItem.EventTimestamp);
			
		    // The formats use the device's default locale and time zone. For example, 14:05 on the
		    // 7th gives "2:05 PM" and "07", plus the short month name.
		    SimpleDateFormat formatterMonth = new SimpleDateFormat("MMM");
		    SimpleDateFormat formatterDay = new SimpleDateFormat("dd");
		    SimpleDateFormat formatterTime = new SimpleDateFormat("h:mm aaa");
			String formattedDate = formatterTime.format(date); 
			
			
			holder.tvTitle.setText(calendarItem.Name);
			holder.tvSub1.setText(formatterTime.format(date));
			holder.tvMonth.setText(formatterMonth.format(date));
			holder.tvDay.setText(formatterDay.format(date));
			
			
			return view;
		}

	}

	/**
	 * Any type other than upcoming highlights the Past button.
	 */
	private void highlightButton(int iListType) {
		if (iListType == LIST_TYPE_UPCOMING) {
			buttonHighlight(btUpcoming);
			buttonNormal(btPast);
		} else {
			buttonNormal(btUpcoming);
			buttonHighlight(btPast);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void buttonNormal(Button b) {
		Drawable drNormal = getResources().getDrawable(R.drawable.custom_button);
		b.setBackgroundDrawable(drNormal);
	}
	
	// Button color highlight
	@SuppressWarnings("deprecation")
	private void buttonHighlight(Button b) {
		Drawable drNormal = getResources().getDrawable(R.drawable.custom_button_list);
		b.setBackgroundDrawable(drNormal);
	}	

	/**
	 * Moves the cursor to the first row and keeps an event if its timestamp is at or after now for
	 * the upcoming tab, or at or before now for the past tab. An event falling on the exact
	 * current millisecond passes both tests. The method returns an empty list when the cursor is
	 * null or nothing matches, never null.
	 */
	private List<Calendar> getCalendar() {
		List<Calendar> items = new ArrayList<Calendar>();
		Cursor c = db.getCalendar(sTourID); 
		if (c != null) {
			int numItems = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numItems; i++) {
	
				Calendar calendarItem = new Calendar();
				calendarItem.populateFromCursor(c);

				boolean bInclude = false;
				// The current time is read again for each row, so "now" can move forward during a
				// long scan.
				long currDateTime = System.currentTimeMillis();

				if (currType == LIST_TYPE_UPCOMING) {
					if (currDateTime <= calendarItem.EventTimestamp) {
						bInclude = true;
					}
				} else {
					if (currDateTime >= calendarItem.EventTimestamp) {
						bInclude = true;
					}		
				}
				
				if (bInclude) {
					items.add(calendarItem);
				}

				c.moveToNext();
			}
			
			c.close();
		}

		if (items != null) {
			int iCount = items.size();
		}
		return items;
	}

	/**
	 * Shows the host's busy indicator, downloads on a worker thread, and then on the UI thread
	 * hides the indicator; the list is redrawn from the database only on success.
	 */
	private void startCommunicationThread() {		
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_BUSY, 1, null);
		Thread t = new Thread() {
			public void run() {
				final boolean b = getCalendarData();
				Message msg = new Message();
				if (b) {
					msg.what = DOWNLOAD_SUCCESS;
				} else {
					msg.what = DOWNLOAD_FAILURE;
				}
				// the screen may have been left while the download ran
				Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable(){
					public void run(){
						// Checked again inside the runnable, because the fragment can detach
						// between posting and running.
						if (getActivity() == null) return;
						sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_BUSY, 0, null);
						if (b) refreshList();
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Fetches the tour's XML from Server.calendarURL plus the tour id and treats each element
	 * child of the root as one event. It returns true only when every event parsed and was stored;
	 * any exception is printed and reported as false.
	 */
	private boolean getCalendarData() {
		boolean bReturn = true;
		try {
			
			String sURL = Server.calendarURL + sTourID;
			URL sourceUrl = new URL(sURL);
			InputStream stream = sourceUrl.openStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document document = builder.parse(stream);
			stream.close();
			document.getDocumentElement().normalize();
			NodeList nodeList = document.getDocumentElement().getChildNodes();
			// A root with no children returns false before the stored events are touched.
			if (nodeList.getLength() < 1) {
				return false;
			}

			// the new events are all read before the stored ones are replaced
			List<Calendar> cItems = new ArrayList<Calendar>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node eventNode = nodeList.item(i);
				// indented XML has text nodes between the events
				if (eventNode.getNodeType() != Node.ELEMENT_NODE) continue;

				String sNodeName = eventNode.getNodeName();

				NodeList eventNodeList = eventNode.getChildNodes();
			
				Calendar cItem = new Calendar();
				cItem.TourID = sTourID;
				// Sequence is the child's 1-based position among all children of the root, so any
				// text nodes before it also count.
				cItem.Sequence = i + 1;

				String sEventDate = null;
				String sEventTime = null;
				String sText = null;
				for (int j = 0; j < eventNodeList.getLength(); j++) {
					Node nd = eventNodeList.item(j);
					String sTagName = nd.getNodeName();
					sText = null; 
					
					// Date, time and name take only the value of the tag's first child node.
					if ( (nd != null) && (nd.getFirstChild() != null) ) {
						sText = nd.getFirstChild().getNodeValue();
					}

					if (sTagName.equalsIgnoreCase(TAG_DATE)) {
						sEventDate = sText; 
					} else if (sTagName.equalsIgnoreCase(TAG_TIME)) {
						sEventTime = sText;
					} else if (sTagName.equalsIgnoreCase(TAG_NAME)) {
						cItem.Name = sText;
					} else if (sTagName.equalsIgnoreCase(TAG_DESCRIPTION)) {

		    			// Description and location join the values of all child nodes, so text
		    			// split across several nodes, such as plain text next to a CDATA section,
		    			// is kept whole.
		    			StringBuilder text = new StringBuilder();
		    	        NodeList children = nd.getChildNodes();
		    	        for (int k = 0; k < children.getLength(); ++k) {
		    	        	Node item = children.item(k);
		    	        	text.append(item.getNodeValue());
		    	        }
		    	        sText = text.toString();
		    	        							
						cItem.Description = sText;						
					} else if (sTagName.equalsIgnoreCase(TAG_LOCATION)) {
		    			StringBuilder text = new StringBuilder();
		    	        NodeList children = nd.getChildNodes();
		    	        for (int k = 0; k < children.getLength(); ++k) {
		    	        	Node item = children.item(k);
		    	        	text.append(item.getNodeValue());
		    	        }
		    	        sText = text.toString();	
						cItem.Location = sText;						
					}						
				}
				
				// Convert date-time to timestamp

				String sDateTime = sEventDate + " " + sEventTime;
				
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				Date d = f.parse(sDateTime);
				long milliseconds = d.getTime();
				cItem.EventTimestamp = milliseconds;

				// ----------------------
				// Write Calendar Item
				// ----------------------
				cItems.add(cItem);
			}
			// Deleting only after every event has parsed means a failure above leaves the stored
			// events as they were.
			db.deleteCalendarForTour(sTourID);
			for (Calendar cItem : cItems) db.insertCalendar(cItem);
		} catch (ParserConfigurationException e) {
			bReturn = false;
			e.printStackTrace();
		} catch (Exception e) {
			bReturn = false;
			e.printStackTrace();
		}

		return bReturn ;
	}

	private boolean testContains(String sBigText, String sSmallText) {
		String sLowerBig = sBigText.toLowerCase();
		String sLowerSmall = sSmallText.toLowerCase();

		return sLowerBig.contains(sLowerSmall);
	}

	/**
	 * Casts the host to FragmentNotification; a host that does not implement it causes a
	 * ClassCastException.
	 */
	public void sendActivityMessage(int actionType, int actionInt,
			String actionString) {
		FragmentNotification fnActivity = (FragmentNotification) getActivity();
		fnActivity.fragmentAction(null, actionType, actionInt, actionString, 0L);
	}

	public void DebugMsg(String sMsg) {
	}

}
