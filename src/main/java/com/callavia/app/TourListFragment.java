/*
 * Shows the tours stored in the local database as a sorted, single-section list, filtered by the
 * list type, group and string passed in the fragment arguments. onCreate configures the image
 * loader, reads a saved position from Prefs and starts a location request that can later replace
 * it. onCreateView wires swipe-to-refresh and calls refreshList. refreshList runs getTours to
 * filter, DistanceComparator to order and MyListAdapter to bind rows inside a
 * SimpleSectionAdapter. A swipe asks Server for a new tour list, and serverHandler reports
 * progress, success or failure back to the list. The host activity must implement both Callbacks,
 * which receives clicked tour IDs, and FragmentNotification, which receives the list title.
 */
package com.callavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list fragment representing a list of Tours. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class TourListFragment extends ListFragment {

	/**
	 * Argument keys read in both onCreate and onCreateView; the other three are read only when
	 * PARAM_TYPE is present, so a bundle without it keeps the defaults.
	 */
	public static final String PARAM_TYPE = "LIST_PARAM_TYPE";
	public static final String PARAM_ARG_STRING = "LIST_ARG_STRING";
	public static final String PARAM_ARG_GROUP = "LIST_ARG_GROUP";
	public static final String PARAM_ARG_CUSTOM_APP_ID = "LIST_ARG_CUSTOM_APP_ID";

    // filter button types
    private static final int BUTTON_TYPE_NONE = 0;
    /**
     * Filter button codes; the 301–307 range does not overlap the LIST_TYPE values (1–13) or the
     * GROUP_TYPE values (91–94).
     */
    private static final int BUTTON_TYPE_ALL = 301;
    private static final int BUTTON_TYPE_NEAR_ME = 302;
    private static final int BUTTON_TYPE_FAVORITES = 303;
    private static final int BUTTON_TYPE_PURCHASED = 304;
    private static final int BUTTON_TYPE_VIEWED = 305;
    private static final int BUTTON_TYPE_FREE = 306;
    private static final int BUTTON_TYPE_PREMIUM = 307;

    // values passed to fragment
	public static final int LIST_TYPE_NEAR_ME = 1;
	/**
	 * A list type selects both the title in getTitle and the filter branch in getTours;
	 * LIST_TYPE_ALL_CATEGORIES hides the list view in refreshList and has no filter branch, so
	 * getTours returns no tours for it.
	 */
	public static final int LIST_TYPE_MY_TOURS = 2;
	public static final int LIST_TYPE_ALL_CATEGORIES = 3;
	public static final int LIST_TYPE_CATEGORY = 4;
	public static final int LIST_TYPE_SEARCH = 5;
	public static final int LIST_TYPE_ALL = 6;
	public static final int LIST_TYPE_FAVORITES = 7;
	public static final int LIST_TYPE_PURCHASED = 8;
	public static final int LIST_TYPE_VIEWED = 9;
	public static final int LIST_TYPE_FREE = 10;
	public static final int LIST_TYPE_PREMIUM = 11;
	public static final int LIST_TYPE_FEATURED = 12;
	public static final int LIST_TYPE_MORE = 13;

    // group types
    public static final int GROUP_TYPE_BROWSE = 91;
    /**
     * Of these, only GROUP_TYPE_CUSTOM_TOURS changes behaviour here: in getTours it takes priority
     * over paramType and keeps tours whose CustomAppID equals paramCustomAppID.
     */
    public static final int GROUP_TYPE_MYTOURS = 92;
    public static final int GROUP_TYPE_CUSTOM_TOURS = 93;
    public static final int GROUP_TYPE_CUSTOM_NETWORK = 94;

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * onCreate replaces this initial value with LIST_TYPE_NEAR_ME before it reads the arguments.
     */
    private int paramType = LIST_TYPE_MY_TOURS;
    private String paramString = "";
    private String paramCustomAppID = "";

    /**
     * A new dialog is created on each swipe refresh; it is dismissed when serverHandler gets a
     * success or failure status, or in onDestroy.
     */
    ProgressDialog progressDialog = null;

    /**
     * Filled by saveParameters in onDestroyView; a nonzero BackstackParamType shows the view was
     * destroyed before, and onCreateView then restores these over the arguments.
     */
    private int BackstackParamType = 0;
    private String BackstackParamString = "";
    private int BackstackParamGroup = 0;
    private String BackstackParamCustomAppID = "";

	/**
	 * Filtered and sorted result of the last refreshList; it is null when getTours ran with no
	 * attached activity.
	 */
	List<TourListItem> tours;

	private int currButton = BUTTON_TYPE_ALL;

	/**
	 * Starts at 0, which matches no GROUP_TYPE, so without arguments getTours filters by paramType
	 * alone.
	 */
	private int paramGroup;
	/**
	 * Set only in onActivityCreated, which runs after onCreateView, so on first creation the
	 * refresh done inside onCreateView finds it null and skips the visibility change.
	 */
	ListView lvList = null;

    /**
     * Shared ImageLoader instance, configured in onCreate and stopped in onStop.
     */
    protected ImageLoader imageLoader = null;
	/**
	 * Shows a transparent stub while a thumbnail loads and caches images in memory and on disc.
	 */
	private DisplayImageOptions options;  

    /**
     * Reference point for every distance; seeded from the Prefs LastLat/LastLon values and
     * overwritten when a location fix arrives, which affects only later calls to refreshList.
     */
    double currLat = 0.0;
    double currLon = 0.0;
    Prefs prefs;
    /**
     * Cleared at the start of onCreate and set true when the location callback receives a non-null
     * fix.
     */
    boolean bHasRefreshed = false;

	/**
	 * Location request started in onCreate; onDestroy cancels its timer and drops the reference.
	 */
	MyLocation myLocation = null;
    /**
     * A new adapter is created, opened and closed inside each getTours call.
     */
    DBAdapter db = null;

    /**
     * Its refresh listener starts the server fetch, and serverHandler turns the spinner off when
     * the fetch ends.
     */
    SwipeRefreshLayout swipeRefreshLayout;


	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public TourListFragment() {
	}

	/**
	 * Sets up the image loader and Prefs, reads the list parameters, then starts an asynchronous
	 * location request; no list is built here, since that happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        imageLoader=ImageLoader.getInstance();

        // The memory cache is capped at 2 × 1024 × 1024 = 2,097,152 bytes and keeps one size per
        // image; disc cache file names come from hash codes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation
        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
        .build();
        imageLoader.init(config); 

        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.transparent)
        .cacheInMemory()
        .cacheOnDisc()
        .build();  

        prefs = new Prefs (getActivity());

		currLat = prefs.LastLat;
		currLon = prefs.LastLon;

		// get the parameters passed in to this fragment
		Bundle bundle = getArguments();
		// Near-me is the default when no usable arguments exist; onCreateView reads the same
		// arguments again and may also restore back-stack values.
		paramType = LIST_TYPE_NEAR_ME;
        if (bundle != null) {								// set parameters
        	if (bundle.containsKey(PARAM_TYPE)) {
		        paramType = getArguments().getInt(PARAM_TYPE);
		        paramString = getArguments().getString(PARAM_ARG_STRING);
		        paramGroup = getArguments().getInt(PARAM_ARG_GROUP);
		        paramCustomAppID = getArguments().getString(PARAM_ARG_CUSTOM_APP_ID);
        	}
        }
		
		// get last known location
		bHasRefreshed = false;
		// The callback only updates the coordinates and the flag; a null location leaves the Prefs
		// position in place, and the list is not re-sorted until refreshList runs again.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
	        @Override
	        public void gotLocation(Location location){
	            //Got the location!
	        	if (location != null) {
	        		currLat = location.getLatitude();
	        		currLon = location.getLongitude();
        			bHasRefreshed = false;
	        		bHasRefreshed = true;
	        	}
	        }
	    };
		myLocation = new MyLocation();
		myLocation.getLocation(getActivity(), locationResult, false);
	}

	/**
	 * Cancels the location timer and dismisses any progress dialog still open, so neither outlives
	 * the fragment.
	 */
	@Override
	public void onDestroy() {
		if (myLocation != null) {
			myLocation.cancelTimer();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		myLocation = null;
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
        // Halts pending thumbnail loads while the fragment is stopped.
        imageLoader.stop();
        super.onStop();
	}

	/**
	 * Calls prefs.Read on every resume before resending the title; MyListAdapter reads
	 * prefs.UserLevel when it binds each row.
	 */
	public void onResume() {
		prefs.Read();
		super.onResume();
		// The list title goes to the host activity, which must implement
		// FragmentNotification.
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, 0, getTitle(paramType));
	}
	
	/**
	 * Rebuilds the list. It sends the title, shows or hides the list view, gets the filtered
	 * tours, sorts them around a dummy item placed at the user position, and installs a
	 * SimpleSectionAdapter wrapping MyListAdapter. Called from onCreateView and after a successful
	 * server refresh.
	 */
	public void refreshList() {		
		DebugMsg("++++++++++ REFRESH LIST +++++++++++");
		// Update header
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, 0, getTitle(paramType));

    	// Only the all-categories type hides the list; every other type shows it again, so
    	// switching away from that type restores visibility.
    	if (paramType == LIST_TYPE_ALL_CATEGORIES) {										// set parameters
            if (lvList != null)
            	lvList.setVisibility(View.GONE);
    	} else {
            if (lvList != null)
            	lvList.setVisibility(View.VISIBLE);
    	}

		tours = getTours();
		// A null result means there is no activity; the current adapter is then left unchanged.
		if (tours != null) {								// display tours if they exist
			// The dummy item carries only the user's coordinates and serves as the origin for the
			// comparator distances.
			TourListItem dummyItem = new TourListItem();
			dummyItem.setLatitude(currLat);
			dummyItem.setLongitude(currLon);
			Comparator <TourListItem> distanceComparator = new DistanceComparator(dummyItem);
			// Sorting must come before the adapters are built, because MyListAdapter indexes the
			// list in its current order.
			Collections.sort(tours, distanceComparator);

	        MyListAdapter listAdapter = new MyListAdapter(getActivity(), R.layout.list_item_city, tours);
			Sectionizer <TourListItem> distanceSectionizer = new DistanceSectionizer(dummyItem);
			SimpleSectionAdapter<TourListItem> sectionAdapter = new SimpleSectionAdapter<TourListItem>(getActivity(), listAdapter, 
					R.layout.section_header, R.id.title, distanceSectionizer);
			
			setListAdapter(sectionAdapter);
			
			// An empty list still replaces the adapter, so old rows disappear, and the toast
			// explains the blank screen.
			if (tours.size() == 0) {
				Toast.makeText(getActivity(), "Sorry, no items to display", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onDestroyView() {
        // Saves the current parameters before the view goes away, so a view recreated from the
        // back stack shows the same list.
        saveParameters();
		super.onDestroyView();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must hold lySwipeRefresh and the list view that ListFragment looks up by the
		// standard android list id.
		View rootView = inflater.inflate(R.layout.fragment_tour_list, container, false);

    	swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.lySwipeRefresh);
    	swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    	    @Override
    	    public void onRefresh() {
                // Each pull creates a fresh dialog; the field holds only the latest one, and
                // serverHandler and onDestroy dismiss that one.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Refreshing...");
                progressDialog.setCancelable(true);
                progressDialog.setProgress(0);
                progressDialog.show();
                Server server = new Server(getActivity(), getActivity().getContentResolver());			// fetch the tour list
                // Results arrive as status messages on serverHandler and do not come back as a
                // return value.
                server.retrieveListOfTours(serverHandler, Server.PARSE_AND_REPLACE, false, null, null);
    	    }
    	});
    	swipeRefreshLayout.setColorScheme(
    	        android.R.color.holo_blue_light,
    	        android.R.color.white, 
    	        android.R.color.holo_blue_light,
    	        android.R.color.white);

		// get the parameters passed in to this fragment
		Bundle bundle = getArguments();											// get parameters
        // This read repeats onCreate's; any back-stack restore below runs after it, so saved
        // values win over the arguments.
        if (bundle != null) {								// set parameters
        	if (bundle.containsKey(PARAM_TYPE)) {
		        paramType = getArguments().getInt(PARAM_TYPE);
		        paramString = getArguments().getString(PARAM_ARG_STRING);
		        paramGroup = getArguments().getInt(PARAM_ARG_GROUP);
		        paramCustomAppID = getArguments().getString(PARAM_ARG_CUSTOM_APP_ID);

	            // Example: on first creation BackstackParamType is 0 and the arguments stand; if
	            // onDestroyView had saved LIST_TYPE_SEARCH (5) with its search string, a recreated
	            // view shows that search again.
	            if (BackstackParamType != 0)
		        	restoreParameters();
        	}
        }
        
		DebugMsg("Refresh-create view");
		// Builds the list straight from the local database; no server request is made here.
		refreshList();

		return rootView;
	}

	
	/**
	 * Snapshot taken in onDestroyView and read back by restoreParameters.
	 */
	private void saveParameters() {
		BackstackParamType = paramType;
		BackstackParamString = paramString;
		BackstackParamGroup = paramGroup;
		BackstackParamCustomAppID = paramCustomAppID;
	}
	
	/**
	 * Counterpart of saveParameters; onCreateView calls it only when a snapshot with a nonzero
	 * type exists.
	 */
	private void restoreParameters() {
		paramType = BackstackParamType;
		paramString = BackstackParamString;
		paramGroup = BackstackParamGroup;
		paramCustomAppID = BackstackParamCustomAppID;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Caches the list view for refreshList's visibility toggle.
		lvList = getListView();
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

	/**
	 * Throws if the host lacks Callbacks; sendActivityMessage also casts the host to
	 * FragmentNotification, so the host needs both interfaces.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Looks the row up through the section adapter installed by refreshList, which resolves the
	 * position; the selected tour's ID goes to the host.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// get the TourID
		TourListItem tli = (TourListItem)this.getListAdapter().getItem(position);
		
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(tli.getID());
	}

	/**
	 * Saves the activated position only when one is set, so onViewCreated restores only a real
	 * selection.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically give
		// items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * For INVALID_POSITION it unchecks the previously activated row; otherwise it checks the new
	 * one. The field then records the new position in both cases.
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
	 * Restores the default button background.
	 */
	private void buttonNormal(Button b) {
        Drawable drNormal = getResources().getDrawable(R.drawable.custom_button);
		b.setBackgroundDrawable(drNormal);
	}

	/**
	 * Gives a button the list-style background used for the selected filter.
	 */
	private void buttonHighlight(Button b) {
        Drawable drNormal = getResources().getDrawable(R.drawable.custom_button_list);
		b.setBackgroundDrawable(drNormal);
	}

	/**
	 * Maps a list type to its header text; unmatched types fall back to "Tours". For categories it
	 * reads the paramString field, and its case-sensitive match means "Ghost" gives "Ghostly
	 * Expeditions" while "ghost" gives "Tours", although getTours matches categories ignoring
	 * case.
	 */
	private String getTitle(int paramType) {
		String sTitle = "Tours";
		
		if (paramType == LIST_TYPE_NEAR_ME) {
			sTitle = "Near By";
		} else if (paramType == LIST_TYPE_FAVORITES) {
			sTitle = "Favorites";
		} else if (paramType == LIST_TYPE_SEARCH) {
			sTitle = "Search Results";
		} else if (paramType == LIST_TYPE_MY_TOURS) {
			sTitle = "My Tours";
		} else if (paramType == LIST_TYPE_CATEGORY) {
            if (paramString.equals("Movie")) {
        		sTitle = "Movie Excursions";
            } else if (paramString.equals("Tour")) {
            	sTitle = "Tours";
            } else if (paramString.equals("Ghost")) {
            	sTitle = "Ghostly Expeditions";
            } else if (paramString.equals("Outdoor")) {
            	sTitle = "Outdoor Adventures";
            }
		} else if (paramType == LIST_TYPE_PURCHASED) {
			sTitle = "Purchased";
		} else if (paramType == LIST_TYPE_VIEWED) {
			sTitle = "Viewed";
		} else if (paramType == LIST_TYPE_FREE) {
			sTitle = "Free";
		} else if (paramType == LIST_TYPE_PREMIUM) {
			sTitle = "Premium";
		} else if (paramType == LIST_TYPE_FEATURED) {
			sTitle = "Featured";
		} else if (paramType == LIST_TYPE_MORE) {
			sTitle = "More Tours";
		} 

		return sTitle;
	}
	
	/**
	 * distanceTo returns metres, so dividing by 1000 gives kilometres; for example, 2500 m becomes
	 * 2.5 km.
	 */
	private float getDistanceInKm(TourListItem sourceCity, TourListItem destinationCity) {
		
	    Location sourceCityLocation = new Location("");
	    sourceCityLocation.setLatitude(sourceCity.getLatitude());
	    sourceCityLocation.setLongitude(sourceCity.getLongitude());
	     
	    Location destinationCityLocation = new Location("");
	    destinationCityLocation.setLatitude(destinationCity.getLatitude());
	    destinationCityLocation.setLongitude(destinationCity.getLongitude());
	          
	    /* to calculate km - multiply the value by 0.001 and for miles multiply the value by 0.000621371 */ 
	    float distance = (sourceCityLocation.distanceTo(destinationCityLocation))/1000; 
	    
	    return distance;
	}
	
	/**
	 * Converts kilometres to miles; for example, 2.5 km × 0.621371 ≈ 1.553 miles.
	 */
	private float getDistanceInMiles(TourListItem sourceCity, TourListItem destinationCity) {
		float fKM = getDistanceInKm(sourceCity, destinationCity);
		float fMiles = fKM * 0.621371f;
		
		return fMiles;
	}

	/**
	 * Same metre-to-mile conversion from raw coordinates; getTours uses it to set each tour's
	 * DistanceFromUser relative to currLat/currLon.
	 */
	private float getDistanceInMilesGPS(double lat1, double lon1, double lat2, double lon2) {
		
	    Location sourceCityLocation = new Location("");
	    sourceCityLocation.setLatitude(lat1);
	    sourceCityLocation.setLongitude(lon1);
	     
	    Location destinationCityLocation = new Location("");
	    destinationCityLocation.setLatitude(lat2);
	    destinationCityLocation.setLongitude(lon2);
	          
	    /* to calculate km - multiply the value by 0.001 and for miles multiply the value by 0.000621371 */ 
	    float fKM = (sourceCityLocation.distanceTo(destinationCityLocation))/1000; 
		float fMiles = fKM * 0.621371f;
		
		return fMiles;		
	}

	/**
	 * Reads every tour row, computes its distance from the user, and decides inclusion from the
	 * group first and then the list type; the explore tour is dropped last. Returns null when no
	 * activity is attached, and an empty list when the cursor is null or nothing matches.
	 */
	private List<TourListItem> getTours () {

		List<TourListItem> cities = new ArrayList <TourListItem> ();
		if (getActivity() == null)
			cities = null;
		else {
			db = new DBAdapter(getActivity());
			if (db == null) {
				cities = null;
			} else {
				db.open();
				
				// Rows are read by count and walked forward one at a time with moveToFirst and
				// moveToNext.
				Cursor c = db.getAllTours(false);
				if (c != null) {
					int i;
					int numTours = c.getCount();
					c.moveToFirst();
					for (i = 0; i < numTours; i++) {
						Tour tour = new Tour();
						tour.populateFromCursor(c);
						// Distance in miles is computed for every row before filtering, because
						// the near-me branch depends on it.
						tour.DistanceFromUser = getDistanceInMilesGPS(currLat, currLon, tour.Lat, tour.Lon);
						
						boolean bInclude = false;
                        // The custom-tours group overrides paramType, so none of the list-type
                        // branches run for it.
                        if (paramGroup == GROUP_TYPE_CUSTOM_TOURS) {
                        	if (isCustomTour(tour.CustomAppID)) {
                        		bInclude = true;
                        	}
                        } else if (paramType == LIST_TYPE_CATEGORY) {
							// Category matching ignores case, so "outdoor" matches "Outdoor".
							if (paramString.equalsIgnoreCase(tour.Category)) {
                        		bInclude = true;
							}                        	
						} else if (paramType == LIST_TYPE_SEARCH) {
							// Case-insensitive substring match on title or description; for
							// example, "harbor" matches a title of "Haunted Harbor".
							boolean bSearchTitle = testContains(tour.Title, paramString);
							boolean bSearchDescription = testContains(tour.Description, paramString);
							if (bSearchTitle || bSearchDescription) {
                        		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_NEAR_ME) {
							// Near-me keeps tours within 1000 miles of the user whose category is
							// not exactly "Outdoor".
							if (tour.DistanceFromUser <= 1000) {				// within distance
								if (!"Outdoor".equals(tour.Category)) {
	                        		bInclude = true;
								}
							}
						} else if (paramType == LIST_TYPE_MY_TOURS) {
							if (tour.IsOwned != 0) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_FAVORITES) {
							if (tour.IsFavorite != 0) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_MORE) {			// Indoor tours or no excursions
							// Keeps indoor tours and tours whose category is exactly "Tour".
							if (tour.IndoorTour != 0 || tour.Category.equals("Tour")) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_FEATURED) {
							if (tour.IsFeatured == Tour.IS_FEATURED_YES) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_PURCHASED) {
							// Purchased uses the same IsOwned test as My Tours, so both types list
							// the same tours.
							if (tour.IsOwned != 0) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_FREE) {
							if (tour.IsFree != 0) {
								if (!"Outdoor".equals(tour.Category)) {
	                        		bInclude = true;
								}
							}
						} else if (paramType == LIST_TYPE_PREMIUM) {
	                		if (!"Outdoor".equals(tour.Category)) {
		                		if (tour.IsFree == 0) {
		                			bInclude = true;
		                		}
	                		}
						} else if (paramType == LIST_TYPE_VIEWED) {
							if (tour.IsDownloaded != 0) {
		                		bInclude = true;
							}
						} else if (paramType == LIST_TYPE_ALL) {
	                		// All keeps every tour except those in the exact "Outdoor" category.
	                		if (!"Outdoor".equals(tour.Category))
                        		bInclude = true;
                        }

						// Runs after every filter branch, so the explore tour is removed even when
						// it matched.
						if (tour.TourID.equals(Server.EXPLORE_TOUR_ID)) {	// never include the explore tour
							bInclude = false;
						}
						
						if (bInclude) {
							cities.add(new TourListItem(tour));
						}
						
						c.moveToNext();
					}
					c.close();
				}
				int numTours = cities.size();
				db.close();
			}
		}
		
		return cities;
	}
	
	/**
	 * True only when both IDs are non-null and equal; a null on either side excludes the tour.
	 */
	private boolean isCustomTour (String sTourCustomAppID) {
		boolean bRet = false;
		
		if (paramCustomAppID != null) {
			if (sTourCustomAppID != null) {
				if (paramCustomAppID.equals(sTourCustomAppID)) {
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Caches a row's child views in its tag, so findViewById runs only when a row is inflated.
	 */
	class Holder
	{
	    public TextView tvTitle;
	    public TextView tvSub1;
	    public TextView tvSub2;
	    public RelativeLayout llBackground;
	    public TextView tvStarCount;
	    public RatingBar ratingStarValue;
	    public ImageView ivFavorite;
	    public ImageView ivMembership;
	    public ImageView imageView1;
	}
	
	/**
	 * Lowercases both strings before the substring test, which makes the search case-insensitive.
	 */
	private boolean testContains (String sBigText, String sSmallText) {
		
		String sLowerBig = sBigText.toLowerCase();
		String sLowerSmall = sSmallText.toLowerCase();
		boolean bFound = sLowerBig.contains(sLowerSmall);
		
		return bFound;
	}
	
	/**
	 * Binds sorted TourListItems to list_item_city rows; it keeps its own reference to the list,
	 * so position indexes the same sorted order refreshList produced.
	 */
	class MyListAdapter extends ArrayAdapter<TourListItem>
	{
	    private List<TourListItem> itemlist;

	    public MyListAdapter(Context context, int textViewResourceId, List<TourListItem> itemlist) {
	        super(context, textViewResourceId, itemlist);
	        this.itemlist = itemlist;
	    }
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	         View view = convertView;
	         Holder holder;
	         // A null convertView means a new row must be inflated and its Holder built; otherwise
	         // the recycled row's Holder is reused.
	         if(view==null)
	         {
	              view=View.inflate(getActivity(), R.layout.list_item_city, null);
	              holder = new Holder();
	              holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
	              holder.tvSub1 = (TextView) view.findViewById(R.id.tvSub1);
	              holder.tvSub2 = (TextView) view.findViewById(R.id.tvSub2);
	              holder.imageView1 = (ImageView) view.findViewById(R.id.ivListImage);
	              holder.imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
	              holder.llBackground = (RelativeLayout) view.findViewById(R.id.llBackground);
	              holder.tvStarCount = (TextView) view.findViewById(R.id.tvStarCount);
	              holder.ratingStarValue = (RatingBar) view.findViewById(R.id.ratingStarValue);
	              holder.ivFavorite = (ImageView) view.findViewById(R.id.ivFavorite);
	              holder.ivMembership = (ImageView) view.findViewById(R.id.ivMembership);

	              view.setTag(holder);
	         }
	         else
		         holder = (Holder) view.getTag();
	         TourListItem item = itemlist.get(position);
	         holder.tvTitle.setText(item.getName());
	         
	         String sLoc = item.getLocation();
	         // The location line is hidden when null or empty, so recycled rows don't keep a stale
	         // gap.
	         if (sLoc != null && sLoc.length() >= 1)
	        	 holder.tvSub1.setVisibility(View.VISIBLE);
	         else
	        	 holder.tvSub1.setVisibility(View.GONE);
	         holder.tvSub1.setText(sLoc);
        	 holder.tvSub2.setText("Length: " + item.getAudioLength() + ", Stops: " + item.getStopCount());

	         holder.ratingStarValue.setRating((float) item.getRating());
	         holder.tvStarCount.setText("(" + item.getRatingCount() + ")");
	         
	         if (item.getIsFavorite() == Tour.IS_FAVORITE_YES) {
	        	 holder.ivFavorite.setImageResource(R.drawable.heart_full);
	         } else {
        		 holder.ivFavorite.setImageResource(R.drawable.heart_empty);
	         }
	         // A free tour or a subscriber user gets the member icon. Otherwise a member-only tour
	         // shown to a member also gets it, and everything else gets the key. Example: a paid,
	         // member-only tour for USER_LEVEL_MEMBER shows member_icon, while a paid,
	         // non-member-only tour for the same user shows subscriber_key.
	         if (item.getIsFree() == Tour.IS_FREE_YES || prefs.UserLevel == Prefs.USER_LEVEL_SUBSCRIBER) {
        		 holder.ivMembership.setImageResource(R.drawable.member_icon);
	         } else {
	        	 if (item.isMemberOnly() && (prefs.UserLevel == Prefs.USER_LEVEL_SUBSCRIBER || prefs.UserLevel == Prefs.USER_LEVEL_MEMBER)) {
	        		 holder.ivMembership.setImageResource(R.drawable.member_icon);
	        	 } else {
	        		 holder.ivMembership.setImageResource(R.drawable.subscriber_key);
	        	 }
	         }

	         	DebugMsg(item.getName() + " - level = " + item.getLevel() + ", user level = " + prefs.UserLevel);
		     // Rows with a thumbnail URL tag their image view with it and load it through the
		     // shared options.
		     String sThumbnailURL = item.getThumbnail();
		     if (sThumbnailURL != null && sThumbnailURL.length() > 0) {
		         holder.imageView1.setTag(sThumbnailURL); 
		         imageLoader.displayImage(sThumbnailURL, holder.imageView1, options);
		     } else {
		         // no URL: the loader cancels the recycled view's load and clears its image
		         imageLoader.displayImage(null, holder.imageView1, options);
		     }
		     
	         return view;
	    }
	}
	

	/**
	 * The featured list sorts by featured order ascending; every other type sorts by section
	 * priority descending, then by distance ascending. Example: priorities 2 and 1 put the 2
	 * first; equal priorities at 3 and 10 miles put the 3-mile tour first.
	 */
	class DistanceComparator implements Comparator<TourListItem> {
		private TourListItem currentCity;
		 
		public DistanceComparator(TourListItem currentCity) {
	    	this.currentCity = currentCity;
		}
	 
		@Override
		public int compare(TourListItem city1, TourListItem city2) {
			// Each branch below assigns iRet, so this initial value is always replaced.
			int iRet = 1;

			int p1 = city1.getSectionPriority();
			int p2 = city2.getSectionPriority();
			if (paramType == LIST_TYPE_FEATURED) {
				int iOrder1 = city1.getFeaturedOrder();
				int iOrder2 = city2.getFeaturedOrder();
				if (iOrder1 > iOrder2) {
					iRet = 1;
				} else if (iOrder1 < iOrder2) {
					iRet = -1;
				} else {
					iRet = 0;
				}				
			} else {
				if (p1 > p2) {
					iRet = -1;
				} else if (p1 < p2) {
					iRet = 1;
				} else {
					
					// Distances are measured from the dummy item at the user position and
					// recomputed on every comparison.
					float currentCityToCity1 = getDistanceInMiles(currentCity, city1);
					float currentCityToCity2 = getDistanceInMiles(currentCity, city2);
					
					if(currentCityToCity1 > currentCityToCity2){
						iRet = 1;
					}else if(currentCityToCity1 < currentCityToCity2){
						iRet = -1;
					}else{
						iRet = 0;
					}
				}
			}
			return iRet;
		}       
	}
	 
	/**
	 * Returns the same list title for any item, so the section adapter groups all rows under one
	 * header.
	 */
	class DistanceSectionizer implements Sectionizer<TourListItem> {
		 
		private TourListItem currentCity;
		 
		public DistanceSectionizer(TourListItem currentCity) {
			this.currentCity = currentCity;
		}
		 
		@Override
		public String getSectionTitleForItem(TourListItem item) {
			// just return the title
			return getTitle(paramType);
		}
	}
	
	/**
	 * Does nothing when detached; otherwise it forwards the action to the host with a null first
	 * argument and 0L as the last.
	 */
	public void sendActivityMessage (int actionType, int actionInt, String actionString) {
		if (getActivity() != null) {
			((FragmentNotification)getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
		}
	}
	
	/**
	 * Has an empty body, so every DebugMsg call produces no output.
	 */
	public void DebugMsg (String sMsg) {
	}

	/**
	 * Receives Server status messages; all of them are ignored once the fragment has no activity.
	 */
	private Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (getActivity() != null) {
            	switch (message.what) {
                // counting / displaying progress of task "arg1 of arg2"
                case Server.STATUS_SERVER_PERCENT_DONE:
                    // Progress as arg1 of arg2. The maximum is updated only
                    // when arg2 is positive, so a zero total leaves the previous maximum in place.
                    if (progressDialog != null) {
                        if (message.arg2 > 0)
                            progressDialog.setMax(message.arg2);
                        progressDialog.setProgress(message.arg1);
                    }
                    break;
                // The server refresh finished. It stops the spinner and reloads
                // the list from the database.
                case Server.STATUS_SERVER_OK:
                {
        			DebugMsg("Tour list refresh completed.");
        			getActivity().runOnUiThread(new Runnable() {
        				  @Override
        				  public void run() {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // Nulling the field keeps onDestroy from dismissing the same dialog
                            // again.
                            progressDialog = null;
      		            	swipeRefreshLayout.setRefreshing(false);
                            refreshList();		// refresh list anyway
        				  }
        				});
        		}
            		break;
                // The refresh failed. message.obj, when present, is shown as
                // the error text; otherwise a generic message is used.
                case Server.STATUS_SERVER_FAIL:
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = null;
        			String sError;
        			if (message.obj == null)
        				sError = "Server request failed.";
        			else
        				sError = message.obj.toString();
        			// A final copy is needed so the anonymous Runnable can capture the message.
        			final String s = sError;
        			getActivity().runOnUiThread(new Runnable() {
      				  @Override
      				  public void run() {
      		            	swipeRefreshLayout.setRefreshing(false);
      				        // The alert cannot be cancelled by back or outside touches; only OK
      				        // closes it.
      				        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      				        builder.setMessage(s)
      				                .setCancelable(false)
      				                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
      				                    public void onClick(DialogInterface dialog, int id) {
      				                    	dialog.cancel();
      				                    }
      				                });
      				        AlertDialog alert = builder.create();
      				        alert.setCancelable(false);
      				        alert.show();
      				  }
      				});
        			DebugMsg(sError);
                }
            		break;
            	}
            }
        }
    };

}
