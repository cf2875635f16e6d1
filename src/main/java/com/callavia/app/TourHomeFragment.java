/*
 * Builds a home screen in one of two layouts chosen by iHomeStyle: a normal grid of rotating
 * feature boxes with an Active Explore toggle, or a custom set of buttons for a single tour. In
 * the normal layout, tours are read from the local database and sorted nearest first from the
 * current coordinates. They are then handed to FeatureBox objects that a self-reposting Handler
 * runnable advances every ten seconds. Most clicks become an action code passed to the hosting
 * activity through sendActivityMessage; the explore settings, tutorial and explore tour screens
 * are started directly. The lifecycle sets the order: onCreate opens the database and starts a
 * location request, onCreateView builds views, onResume registers a broadcast receiver and starts
 * the timer, onPause undoes both, and onDestroy closes the database.
 */
package com.callavia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.callavia.R;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.callavia.tutorial.TutorialActivity;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TourHomeFragment extends Fragment 
{
	private LinearLayout mainLayout;
	private int mActivatedPosition = -1;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * No-op Callbacks implementation whose onItemSelected ignores the id it is given.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() 
	{@Override public void onItemSelected(String id) {} };
	
	/**
	 * Reset in onCreate and set true in onCreateView; onResume only recounts explore points once
	 * it is true, because the count button is looked up in onCreateView.
	 */
	private boolean bOnCreateViewCalled = false;
	/**
	 * Seeded from the saved last position in onCreate and overwritten by the location callback;
	 * getTours measures every tour's distance from these two fields.
	 */
	double currLat = 0;
	double currLon = 0;
	
	//Home I Buttons
	RelativeLayout llNearBy, llGhost, llFeatured, llTVMovies, llMore, llExplore;
	TextView tvNearBy, tvGhost, tvFeatured, tvTVMovies, tvMore, tvExplore, tvExplore1;
	ImageView ivNearBy, ivGhost, ivFeatured, ivTVMovies, ivMore, ivExplore;
	ToggleButton toggleActiveExplore;
	Button btGhostCount, btTVMoviesCount, btMoreCount, btExploreCount;
	ImageButton ibExploreSettings;
	Tour exploreTour;
	ExploreCategoryList categories;
	GestureDetector tapGestureDetector;
	
	//Home II Buttons
	ImageView ivHome;
	TextView tvTitle1, tvTitle2;
	Button btHours, btCalendar, btDonate, btFollow, btMore, btNetwork, btAboutUs, btWebsite;
	
	/**
	 * Codes passed to handleCustomButton by the custom layout's views; each one maps to a single
	 * FRAG_ACTION_CUSTOM_* action for the activity.
	 */
	public static final int CUSTOM_BUTTON_TOUR = 7001;
	public static final int CUSTOM_BUTTON_HOURS = 7002;
	public static final int CUSTOM_BUTTON_CALENDAR= 7003;
	public static final int CUSTOM_BUTTON_DONATE = 7004;
	public static final int CUSTOM_BUTTON_FOLLOW = 7005;
	public static final int CUSTOM_BUTTON_MORE = 7006;
	public static final int CUSTOM_BUTTON_NETWORK = 7007;
	public static final int CUSTOM_BUTTON_ABOUT_US = 7008;
	public static final int CUSTOM_BUTTON_WEBSITE = 7009;
	
	/**
	 * Codes passed to handleClick by the normal layout's boxes and count buttons.
	 */
	private static final int ITEM_PROMO_TOUR = 9001;
	private static final int ITEM_PROMO_MOVIE = 9003;
	private static final int ITEM_PROMO_GHOST = 9004;
	private static final int ITEM_PROMO_OUTDOOR = 9005;
	private static final int ITEM_PROMO_NEARBY = 9006;
	private static final int ITEM_PROMO_EXPLORE = 9007;
	private static final int ITEM_PROMO_FEATURED = 9008;
	private static final int ITEM_PROMO_MORE = 9010;
	
	/**
	 * Values for iHomeStyle: NORMAL inflates fragment_tour_home and CUSTOM inflates
	 * custom_fragment_tour_home; any other value leaves onCreateView returning null.
	 */
	public static final int HOME_STYLE_NORMAL = 8001;
	public static final int HOME_STYLE_CUSTOM = 8002;
	private int iHomeStyle = HOME_STYLE_NORMAL;
	/**
	 * Sent with FRAG_ACTION_CUSTOM_SHOW_TOUR, and compared with the explore tour id before the
	 * tutorial is shown.
	 */
	private String sTourID;
	
	/**
	 * Defaults to the normal layout and tour id "0". The system uses this constructor when it
	 * recreates the fragment, and onCreate then restores the saved values from the bundle.
	 */
	public TourHomeFragment()
	{
		iHomeStyle = HOME_STYLE_NORMAL;
		sTourID = "0";
	}
	
	/**
	 * Has to run before onCreateView, because that method picks the layout from iHomeStyle;
	 * afterwards both values travel through onSaveInstanceState across recreation.
	 */
	public void TourHomeFragmentInit(int homestyle, String sID)
	{
		iHomeStyle = homestyle;
		sTourID = sID;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putInt("iHomeStyle", iHomeStyle);
		savedInstanceState.putString("myTourID", sTourID);
	}
	/**
	 * Location request started in onCreate; onDestroy cancels its timer and drops this reference.
	 */
	MyLocation myLocation = null;
	/**
	 * Opened in onCreate and closed and nulled in onDestroy; getTours returns null while it is
	 * null.
	 */
	DBAdapter db = null;
	/**
	 * Current tour list, rebuilt by onCreateView and refresh and handed to every FeatureBox.
	 */
	List<TourListItem> tours;
	/**
	 * Number of explore stops left after category filtering, shown on btExploreCount while Active
	 * Explore is on.
	 */
	int iPOICount = 0;
	/**
	 * Holds ActiveOn, FirstTimeExplore and the last saved coordinates; Read is called before
	 * ActiveOn is used so values saved elsewhere are seen.
	 */
	Prefs prefs; 
	
	//Imageloader variables
	protected ImageLoader imageLoader = null;
	/**
	 * Built once in onCreate and passed to every FeatureBox call.
	 */
	private DisplayImageOptions displayOptions;
	
	
	private int images[] = {
			R.drawable.home_featured,
			R.drawable.promo_tour_1,
			R.drawable.promo_tour_2,
			R.drawable.promo_tour_3	}; 
	/**
	 * Index 0 holds empty strings because tapping entry 0 opens the nearby list instead of a
	 * preview.
	 */
	private String featured_tourIDs[] = { "","2","14","15"}; //Theseare tour ID numbers corresponding to the paired images
	private String featured_tourNames[] = { "","Williamsburg Ghost Tour", "Ghosts of Key West", "Historic Williamsburg"};
	/**
	 * Selected entry in the arrays above, read by TapGestureListener; 0 means the nearby entry.
	 */
	private int vpID=0;
	private TextView vptext;
	private View vpcell;
	
	/**
	 * Set in onResume each time the timer is started.
	 */
	long startTime = 0;

	//runs without a timer by reposting this handler at the end of the runnable
	Handler timerHandler = new Handler();
	/**
	 * Advances each box that already exists to its next tour; boxes stay null until the posted
	 * setup runnables in onCreateView have run, hence the null checks. In the custom style it runs
	 * once and does not repost, since that layout has no boxes.
	 */
	Runnable timerRunnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	        long millis = System.currentTimeMillis() - startTime;
	        int seconds = (int) (millis / 1000);
	        int minutes = seconds / 60;
	        seconds = seconds % 60;
	        
	        if (iHomeStyle != HOME_STYLE_CUSTOM)
	        {
		        if (boxNearby != null)
		        	boxNearby.showNextTour(imageLoader, displayOptions);
		        if (boxGhost != null)
		        	boxGhost.showNextTour(imageLoader, displayOptions);
		        if (boxMovies != null)
		        	boxMovies.showNextTour(imageLoader, displayOptions);
		        if (boxFeatured != null)
		        	boxFeatured.showNextTour(imageLoader, displayOptions);
		        if (boxMore != null)
		        	boxMore.showNextTour(imageLoader, displayOptions);
		        
		        // Reposting keeps the cycle alive; onPause removes the pending post, so resuming
		        // again does not stack a second chain.
		        timerHandler.postDelayed(this, REFRESH_INTERVAL_MILLISECONDS);
	        }
	    }
	};
	/**
	 * 10000 ms, so with the repost above every box changes tour every 10 seconds.
	 */
	private static int REFRESH_INTERVAL_MILLISECONDS = 10000; //Set to ten seconds

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		bOnCreateViewCalled = false;
		
		// Until a location result arrives, distances are measured from the last saved position.
		prefs = new Prefs(getActivity());
		currLat = prefs.LastLat;
		currLon = prefs.LastLon;
		
		//Open the database
		db = new DBAdapter(getActivity());
		// Must be open before categories are read below and before getTours runs in onCreateView.
		db.open();
    
		categories = new ExploreCategoryList();
		// Loads the saved category filter that readAllStops later applies to explore stops.
		categories.readCategorySelections(db);
		
		// Only a recreated fragment has a bundle; the restored values replace the constructor
		// defaults.
		if (savedInstanceState != null) 
		{
			//Restore values saved in onSaveInstanceState
			iHomeStyle = savedInstanceState.getInt("iHomeStyle");
			sTourID = savedInstanceState.getString("myTourID");
		}
		
		
		bHasRefreshed = false;
		// The callback only stores new coordinates and sets bHasRefreshed; nothing is re-sorted
		// until getTours runs again in onCreateView or refresh. A null location leaves the
		// previous values in place.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
		{
		    @Override
		    public void gotLocation(Location location)
		    {
		        //Got the location!
		    	if (location != null)
		    	{
		    		currLat = location.getLatitude();
			    	currLon = location.getLongitude();
			    	bHasRefreshed = true;
		    	}
		    }
		};
		myLocation = new MyLocation();
		myLocation.getLocation(getActivity(), locationResult, false);
	
	   
	    imageLoader = ImageLoader.getInstance();
		// Configures the shared ImageLoader singleton with a 2 * 1024 * 1024 = 2,097,152-byte
		// frequency-limited memory cache and hash-code disk file names; only one size per image is
		// kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation
        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
        .build();
    	imageLoader.init(config);
    	
    	// Every FeatureBox image shows a transparent placeholder while loading, is cached in
    	// memory and on disk, and fades in over 1500 ms.
    	displayOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.transparent)
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new FadeInBitmapDisplayer(1500))
		.build();
	}
	
	@Override
	public void onDestroy()
	{
		// Tears down what onCreate and onResume set up; db is nulled so a later getTours returns
		// null instead of touching a closed adapter.
		if (myLocation != null)
			myLocation.cancelTimer();
		myLocation = null;
		
		if (timerHandler != null)
			timerHandler.removeCallbacks(timerRunnable);
		
		// close table
		if (db != null)
			db.close();
		db = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onStop() 
	{
		// Stops the image loader's running display tasks while the fragment is not visible.
		imageLoader.stop();
		super.onStop();
	}
	
	/**
	 * A new receiver is created and registered in every onResume and unregistered in onPause; the
	 * two calls must stay paired, since unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	ReceiveMessages myReceiver = null;
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Re-read so ActiveOn reflects values saved while the fragment was paused.
        prefs.Read();
        
        // Sets the activity title on every resume.
        sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, 0, "Explore");
        
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, REFRESH_INTERVAL_MILLISECONDS);
        
        myReceiver = new ReceiveMessages();
		// One receiver serves both actions; its onReceive tells them apart by the action string.
		getActivity().registerReceiver(myReceiver, new IntentFilter("com.callavia.app.serviceshutdown"));
		getActivity().registerReceiver(myReceiver, new IntentFilter("com.callavia.app.updated_explore_points"));
		
		// The count button only exists after onCreateView, so the recount waits for it.
		if (bOnCreateViewCalled)
			UpdateActiveExplorePoints();
    }
    
    /**
     * Makes sure the explore tour row exists, reloads its stops under the current category filter,
     * and shows the count or Off. Nothing inside the check runs in the custom layout, because
     * btExploreCount is only looked up in the normal one.
     */
    private void UpdateActiveExplorePoints()
    {
    	// Created on first use, so later calls reuse one object.
    	if (exploreTour == null)
    		exploreTour = new Tour();
    	
    	if (btExploreCount != null)
    	{
    		// The explore tour shares the table with other tours; when no row has its id, a free
    		// stub is inserted with that id repeated as title, description and in-app id.
    		boolean bFound = db.getTourByID(Server.EXPLORE_TOUR_ID);
    		if (bFound == false)
    		{
    			//Add an Explore Tour stub
    			exploreTour.TourID = Server.EXPLORE_TOUR_ID;
    			exploreTour.Title = Server.EXPLORE_TOUR_ID;
    			exploreTour.Description = Server.EXPLORE_TOUR_ID;
    			exploreTour.InAppID = Server.EXPLORE_TOUR_ID;
    			exploreTour.Vid = "";
    			exploreTour.VidStill = "";
    			exploreTour.IsGhostTour = 0;
    			exploreTour.Zip = "";
    			exploreTour.IsFree = Tour.IS_FREE_YES;
    			// The insert result is only logged when below 1; the stops are still read
    			// afterwards.
    			if(db.insertTour(exploreTour) < 1)
    			{
    				DebugMsg("Couldn't insert new explore tour");
    			}
    		}
    		// Re-reading the categories picks up any filter change made since onCreate.
    		categories.readCategorySelections(db);
    		exploreTour.readAllStops(Server.EXPLORE_TOUR_ID, db, categories, null);
    		iPOICount = exploreTour.stopList.size();
    		
    		// Off takes priority over the count: with 12 matching stops and ActiveOn false the
    		// button shows Off, and with ActiveOn true it shows 12.
    		if (prefs.ActiveOn == false)
    			btExploreCount.setText("Off");
    		else
    			btExploreCount.setText(String.valueOf(iPOICount));
    	}
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        if (timerHandler != null)
			timerHandler.removeCallbacks(timerRunnable);
        // Pairs with the two registerReceiver calls in onResume.
        getActivity().unregisterReceiver(myReceiver);
    }
    

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	 bOnCreateViewCalled = true;
    	
    	// Loads tours before inflating so the boxes created below share the fresh list.
    	tours = getTours(); //Always get the latest tour list
    	
    	View rootView = null;
    	
    	if (iHomeStyle == HOME_STYLE_NORMAL)
    	{
			rootView = inflater.inflate(R.layout.fragment_tour_home,container, false);
	
			//Setup the Nearby Box
			tvNearBy = (TextView) rootView.findViewById(R.id.tvNearBy1);
			ivNearBy = (ImageView) rootView.findViewById(R.id.ivNearBy);
			
			llNearBy = (RelativeLayout) rootView.findViewById(R.id.llNearBy);
			llNearBy.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_NEARBY);}
			});
			
			// Each box is built inside post, which queues it on the UI thread to run after the
			// view is attached, so the box field is null until then and the timer checks for that.
			llNearBy.post(new Runnable() {
	            @Override
	            public void run() {
	            		// The last argument is the count button; Nearby and Featured have none and
	            		// pass null.
	            		boxNearby = new FeatureBox("Nearby", tours, llNearBy, tvNearBy, ivNearBy,  null);
	           			boxNearby.showFirstTour(imageLoader, displayOptions);
	            }
			});
	
			//Setup the Ghost Box
			tvGhost = (TextView) rootView.findViewById(R.id.tvGhost1);
			ivGhost = (ImageView) rootView.findViewById(R.id.ivGhost);
			btGhostCount = (Button) rootView.findViewById(R.id.btGhostCount);
			btGhostCount.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_GHOST);}
			});
			llGhost = (RelativeLayout) rootView.findViewById(R.id.llGhost);
			llGhost.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_GHOST);}
			});
			llGhost.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					boxGhost = new FeatureBox("Ghost", tours, llGhost, tvGhost, ivGhost, btGhostCount);
					boxGhost.showFirstTour(imageLoader, displayOptions);
				}
			});
			
			//Setup the Explore Box
			llExplore = (RelativeLayout) rootView.findViewById(R.id.llExplore);
			ivExplore = (ImageView) rootView.findViewById(R.id.ivExplore);
			// The explore box is optional in the layout, so its listener is only set when the view
			// is present.
			if (llExplore != null)
			{
				llExplore.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleClick(ITEM_PROMO_EXPLORE);}
				});
			}
			
			//Setup the Featured Box
			tvFeatured = (TextView) rootView.findViewById(R.id.tvFeatured1);
			ivFeatured = (ImageView) rootView.findViewById(R.id.ivFeatured);
			llFeatured = (RelativeLayout) rootView.findViewById(R.id.llFeatured);
			llFeatured.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_FEATURED);}
			});
			llFeatured.post(new Runnable() {
	            @Override
	            public void run() {
	            		boxFeatured = new FeatureBox("Featured", tours, llFeatured, tvFeatured, ivFeatured, null);
	           			boxFeatured.showFirstTour(imageLoader, displayOptions);
	            }
			});
	
			//Setup the Movies Box
			tvTVMovies = (TextView) rootView.findViewById(R.id.tvTVMovies1);
			btTVMoviesCount = (Button) rootView.findViewById(R.id.btTVMoviesCount);	
			btTVMoviesCount.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_MOVIE);}
			});
			ivTVMovies = (ImageView) rootView.findViewById(R.id.ivMovies);
			llTVMovies = (RelativeLayout) rootView.findViewById(R.id.llTVMovies);
			llTVMovies.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_MOVIE);}
			});
			llTVMovies.post(new Runnable() {
	            @Override
	            public void run() {
	            	boxMovies = new FeatureBox("Movie", tours, llTVMovies, tvTVMovies, ivTVMovies, btTVMoviesCount);
	            	boxMovies.showFirstTour(imageLoader, displayOptions);
	            }
			});
			
			//Setup the More Tours box
			tvMore = (TextView) rootView.findViewById(R.id.tvMore1);
			ivMore = (ImageView) rootView.findViewById(R.id.ivMore);
			btMoreCount = (Button) rootView.findViewById(R.id.btMoreCount);
			btMoreCount.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_MORE);}
			});
			llMore = (RelativeLayout) rootView.findViewById(R.id.llMore);
			llMore.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) { handleClick(ITEM_PROMO_MORE);}
			});
			llMore.post(new Runnable() {
	            @Override
	            public void run() {
			    	boxMore = new FeatureBox("More", tours, llMore,  tvMore, ivMore, btMoreCount);
			    	boxMore.showFirstTour(imageLoader, displayOptions);
	            }
			});
			
			//Setup the Active Explore Toggle
			toggleActiveExplore = (ToggleButton) rootView.findViewById(R.id.toggleActiveExplore);
			tvExplore1 = (TextView) rootView.findViewById(R.id.tvExplore1);
			btExploreCount = (Button) rootView.findViewById(R.id.btExploreCount);
			// Syncs the toggle, the saved preference and the service message with the stored value
			// before the listener is attached, so this first setChecked does not call the
			// listener.
			handleActiveExploreToggle(prefs.ActiveOn);
			toggleActiveExplore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
		            handleActiveExploreToggle(isChecked);
		        }
			 });
			ibExploreSettings = (ImageButton) rootView.findViewById(R.id.ibExploreSettings);
			// Opens explore settings directly; returning to this fragment runs onResume, which
			// recounts the points.
			ibExploreSettings.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
			    {
					Intent detailIntent = new Intent(getActivity(), ExploreSettingsActivity.class);
				    startActivity(detailIntent);
			    }
			});
    	}
    	else if (iHomeStyle == HOME_STYLE_CUSTOM)
    	{
    		// Every custom view is looked up and null-checked, so the layout may omit any of them.
    		rootView = inflater.inflate(R.layout.custom_fragment_tour_home,container, false);
    		ivHome = ( ImageView) rootView.findViewById(R.id.ivHome);
			if (ivHome != null)
			{
				// The home image and both titles all trigger CUSTOM_BUTTON_TOUR.
				ivHome.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_TOUR);}
				});
			}
			
			tvTitle1 = ( TextView) rootView.findViewById(R.id.tvTitle1);
			if (tvTitle1 != null)
			{
				tvTitle1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_TOUR);}
				});
			}
			
			tvTitle2 = ( TextView) rootView.findViewById(R.id.tvTitle2);
			if (tvTitle2 != null)
			{
				tvTitle2.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_TOUR);}
				});
			}
				
			btHours = ( Button) rootView.findViewById(R.id.btHours);
			if (btHours != null)
			{
				btHours.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_HOURS);}
				});
			}
			
			btAboutUs = ( Button) rootView.findViewById(R.id.btAboutUs);
			if (btAboutUs != null)
			{
				btAboutUs.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_ABOUT_US);}
				});
			}
				
			btWebsite = ( Button) rootView.findViewById(R.id.btWebsite);
			if (btWebsite != null)
			{
				btWebsite.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_WEBSITE);}
				});
			}
			
			 btCalendar = ( Button) rootView.findViewById(R.id.btCalendar);
			if (btCalendar != null)
			{
				btCalendar.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_CALENDAR);}
				});
			}
			
			btDonate = ( Button) rootView.findViewById(R.id.btDonate);
			if (btDonate != null)
			{
				btDonate.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_DONATE);}
				});
			}
				
			btFollow = ( Button) rootView.findViewById(R.id.btFollow);
			if (btFollow != null)
			{
				btFollow.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_FOLLOW);}
				});
			}
				
			btMore = ( Button) rootView.findViewById(R.id.btMore);
			if (btMore != null)
			{
				btMore.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_MORE);}
				});
			}
			
			btNetwork = ( Button) rootView.findViewById(R.id.btNetwork);
			if (btNetwork != null)
			{
				btNetwork.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) { handleCustomButton(CUSTOM_BUTTON_NETWORK);}
				});
			}
    	}
		
		return rootView;
    }
    
    /**
     * Saves the new on/off state, mirrors it on the toggle, sends
     * FRAG_ACTION_START_EXPLORE_SERVICE with 1 when on and 0 when off, then recounts the points.
     * Read runs before ActiveOn is changed and saved.
     */
    private void handleActiveExploreToggle(boolean b)
    {
    	prefs.Read();
    	prefs.ActiveOn = b;
    	prefs.Save();
    	
		if (prefs.ActiveOn)
		{
			// Calling setChecked from inside the change listener with the value it already has
			// does not fire the listener again, so this does not loop.
			// the custom home style has no toggle
			if (toggleActiveExplore != null) toggleActiveExplore.setChecked(true);
			sendActivityMessage(FragmentNotification.FRAG_ACTION_START_EXPLORE_SERVICE, 1, null);
		}
		else
		{
			if (toggleActiveExplore != null) toggleActiveExplore.setChecked(false);
			sendActivityMessage(FragmentNotification.FRAG_ACTION_START_EXPLORE_SERVICE, 0, null);
		}
		UpdateActiveExplorePoints();
    }
    
    
    /**
     * Rebuilds all five boxes at once, without post, from a new tour list. In the normal style it
     * needs onCreateView to have run, since it passes the view fields straight to FeatureBox;
     * while the database is closed getTours returns null and nothing changes.
     */
    public void refresh()
    {
    	tours = getTours(); //Always get the latest tour list
    	
    	if (tours != null)
    	{
	    	if (iHomeStyle != HOME_STYLE_CUSTOM)
	    	{
		    	boxNearby = new FeatureBox("Nearby", tours, llNearBy, tvNearBy, ivNearBy,  null);
		    	boxNearby.showFirstTour(imageLoader, displayOptions);
		    	
	    		boxGhost = new FeatureBox("Ghost", tours, llGhost, tvGhost, ivGhost, btGhostCount);
	    		boxGhost.showFirstTour(imageLoader, displayOptions);
	    			
	    		boxFeatured = new FeatureBox("Featured", tours, llFeatured, tvFeatured, ivFeatured, null);
	    		boxFeatured.showFirstTour(imageLoader, displayOptions);
    			
    			boxMovies = new FeatureBox("Movie", tours, llTVMovies, tvTVMovies, ivTVMovies, btTVMoviesCount);
    			boxMovies.showFirstTour(imageLoader, displayOptions);
    	    		
    			boxMore = new FeatureBox("More", tours, llMore, tvMore, ivMore, btMoreCount);
    			boxMore.showFirstTour(imageLoader, displayOptions);
		    	}
    		}
    }
        
    /**
     * Only the tour code carries data, sTourID; every other code sends its action with 0 and null,
     * and an unknown code sends nothing.
     */
    private void handleCustomButton(int iButton)
    {
		if (iButton == CUSTOM_BUTTON_TOUR)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_SHOW_TOUR, 0, sTourID);
		}
		else if (iButton == CUSTOM_BUTTON_HOURS)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_SHOW_HOURS, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_CALENDAR)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_SHOW_CALENDAR, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_DONATE)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_DONATE, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_FOLLOW)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_FOLLOW, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_MORE)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_MORE, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_NETWORK)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_NETWORK, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_ABOUT_US)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_ABOUT_US, 0, null);
		}
		else if (iButton == CUSTOM_BUTTON_WEBSITE)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_WEBSITE, 0, null);
		}
    }
    
    
    /**
     * Asks the activity to preview the given tour id.
     */
    private void launchPreview(String sID)
    {
    	sendActivityMessage(FragmentNotification.FRAG_ACTION_PREVIEW, 0, sID);
    }
    
    /**
     * Starts TourDetailActivity directly; the id travels in the item_id extra.
     */
    private void launchTour(String sID)
    {
    	 Intent detailIntent = new Intent(getActivity(), TourDetailActivity.class);
	     detailIntent.putExtra("item_id", sID);
	     startActivity(detailIntent);
    }
    
    /**
     * FRAG_ACTION_SHOW_LIST opens a tour list. Its int and string select the list: nearby,
     * featured, more, or a category with its name, Tour, Movie, Ghost or Outdoor.
     */
    private void handleClick(int iButton)
    {
    	if (iButton == ITEM_PROMO_NEARBY)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_NEAR_ME, null);
    	}
    	if (iButton == ITEM_PROMO_FEATURED)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_FEATURED, null);
    	}
    	else if (iButton == ITEM_PROMO_MORE)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_MORE, "More");
    	}
    	else if (iButton == ITEM_PROMO_TOUR)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_CATEGORY, "Tour");
    	}
    	else if (iButton == ITEM_PROMO_MOVIE)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_CATEGORY, "Movie");
    	}
    	else if (iButton == ITEM_PROMO_GHOST)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_CATEGORY, "Ghost");
    	}
    	else if (iButton == ITEM_PROMO_OUTDOOR)
    	{
    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_CATEGORY, "Outdoor");
    	}
    	else if (iButton == ITEM_PROMO_EXPLORE)
    	{
    		// With Active Explore off, the tutorial is shown only when this fragment's tour id
    		// equals the explore tour id and the first-time flag is set; otherwise a toast asks
    		// the user to turn it on. With it on, zero filtered stops gives a toast instead of an
    		// empty tour.
    		if (prefs.ActiveOn == false)
    		{
    			if (sTourID != null && sTourID.equals(Server.EXPLORE_TOUR_ID) && prefs.FirstTimeExplore)
    			{
    				Intent tutorialIntent = new Intent(getActivity(), TutorialActivity.class);
    			    startActivity(tutorialIntent);
    			}
    			else
    			{
    				Toast.makeText(getActivity(), "Turn on Active Explore to view Points of Interest", Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (exploreTour.stopList.size() == 0)
    		{
    			Toast.makeText(getActivity(), "No matching Points of Interest found", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
	    		// Asks the activity to show its busy state (int 1) before the explore tour detail
	    		// screen starts.
	    		sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_BUSY, 1, null);
	    		launchTour(Server.EXPLORE_TOUR_ID);
    		}
    	}
    }

    /**
     * Location.distanceTo returns metres, so dividing by 1000 gives kilometres: 2500 m becomes
     * 2.5.
     */
    private float getDistanceInKm(TourListItem sourceCity, TourListItem destinationCity) 
    {
    	Location sourceCityLocation = new Location("");
    	sourceCityLocation.setLatitude(sourceCity.getLatitude());
    	sourceCityLocation.setLongitude( sourceCity.getLongitude());
    	
    	Location destinationCityLocation = new Location("");
    	destinationCityLocation.setLatitude(destinationCity.getLatitude());
    	destinationCityLocation.setLongitude( destinationCity.getLongitude());

    	return sourceCityLocation.distanceTo(destinationCityLocation)/1000;
    }
    
    /**
     * Returns null when the database is closed, and an empty list when there are no tours, after
     * telling the activity with FRAG_ACTION_GET_TOURS_FROM_SERVER. Otherwise the list is sorted nearest first from the
     * current coordinates.
     */
    private List<TourListItem> getTours() 
    {
		List<TourListItem> cities = new ArrayList<TourListItem>();
		final Comparator<TourListItem> comparator;
		int numTours = 0;
		TourListItem li;

		if (db == null)
			return null;
		
		Cursor c = db.getAllTours(false);
		
		if (c != null)
		{
			numTours = c.getCount();
			// Each row becomes a Tour, then a TourListItem carrying its distance in miles from the
			// current coordinates.
			c.moveToFirst();
			for (int i = 0; i < numTours; i++) 
			{
				Tour tour = new Tour();
				tour.populateFromCursor(c);
				li = new TourListItem(tour);
				float dist = getDistanceInMilesGPS(currLat, currLon, tour.Lat, tour.Lon);
				li.setDistance(dist);
				cities.add(li);
				c.moveToNext();
			}
			c.close();
		}
		
		// A null cursor also leaves numTours at 0, so the activity is asked to fetch tours from
		// the server and an empty list is returned.
		if (numTours == 0)
		{
			sendActivityMessage(FragmentNotification.FRAG_ACTION_GET_TOURS_FROM_SERVER, 0, "");
		}
		else //Sort the list according to distance
		{
			// The comparator recomputes each distance from the item's own coordinates rather than
			// reading the stored value; with currLat and currLon unchanged both give the same
			// order.
			comparator = new Comparator<TourListItem>() 
			{
				public int compare(TourListItem c1, TourListItem c2) 
				{
					float distance1 = getDistanceInMilesGPS(c1.getLatitude(), c1.getLongitude(), currLat, currLon);
					float distance2 = getDistanceInMilesGPS(c2.getLatitude(), c2.getLongitude(), currLat, currLon);
					
					// Nearer first: 1.2 mi against 3.4 mi returns -1, so the 1.2 mi tour sorts
					// ahead.
					return (distance1 == distance2 ? 0 : (distance1 < distance2 ? -1 : 1));
				}
			};
			Collections.sort(cities, comparator);
		}


		return cities;
	}
    
    
    /**
     * Casts the host activity to FragmentNotification, so the fragment must be attached to an
     * activity that implements it; the first argument is always null and the last 0L.
     */
    public void sendActivityMessage(int actionType, int actionInt, String actionString)	
    {
    	((FragmentNotification)getActivity()).fragmentAction(null,actionType, actionInt, actionString, 0L);
    }
    
    /**
     * Metres from distanceTo, divided by 1000 for kilometres, times 0.621371 for miles: 10,000 m
     * gives 10 km and about 6.21 miles.
     */
    private float getDistanceInMilesGPS(double lat1, double lon1, double lat2, double lon2)
	{
    	Location loc1 = new Location("");
		loc1.setLatitude(lat1);
		loc1.setLongitude(lon1);
		
		
		Location loc2 = new Location("");
		loc2.setLatitude(lat2);
		loc2.setLongitude(lon2);
		return (loc1.distanceTo(loc2)/1000 * 0.621371f);
	}
    
    /**
     * Null until the posted runnables in onCreateView or a call to refresh create them.
     */
    FeatureBox boxNearby;
    FeatureBox boxGhost;
    FeatureBox boxFeatured;
    FeatureBox boxMovies;
    FeatureBox boxMore;
    
    //set once a location fix has been received
    boolean bHasRefreshed = false; 
    
    /**
     * Single-method contract taking an id; the no-op instance near the top of the class implements
     * it.
     */
    public interface Callbacks {void onItemSelected(String id); }
    /**
     * Logs at debug level under a fixed tag.
     */
    private void DebugMsg(String s) { Log.d("iTour TourHomeFrag", s); }
    
    /**
     * Single-tap handler for the featured entries: vpID 0 opens the nearby list, and any other
     * index sends that entry's tour id as a preview, so vpID 2 sends "14".
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		
		@Override public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			String sTourTemp;
			
			if (vpID == 0)
			{
				// show the nearby tour list
				sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_LIST, TourListFragment.LIST_TYPE_NEAR_ME, null);
			}
			else
			{
				if(featured_tourIDs.length >= vpID)
				{
					if(featured_tourIDs[vpID] != null)
					{
						sTourTemp = featured_tourIDs[vpID];
						
						sendActivityMessage(FragmentNotification.FRAG_ACTION_PREVIEW, 0,sTourTemp);
					}
				}
			}
			
			return true;
		}
    }
    
    /**
     * Handles the two actions registered in onResume.
     */
    class ReceiveMessages extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if ("com.callavia.app.serviceshutdown".equals(intent.getAction().toString()))
			{
				Log.d("TourHomeFragment", "Received shutdown broadcast");
				//Turn Active Explore off
				prefs.Read();
				prefs.ActiveOn = false;
				prefs.Save();
				handleActiveExploreToggle(prefs.ActiveOn);
			}
			else if ("com.callavia.app.updated_explore_points".equals(intent.getAction().toString()))
			{
				// New explore points only trigger a recount of the filtered stops.
				UpdateActiveExplorePoints();
			}
		}
	};
}
