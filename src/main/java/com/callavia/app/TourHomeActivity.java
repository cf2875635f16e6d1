/*
 * Runs the main tour-browsing screen. It sets up a navigation drawer, toolbar menu and search box,
 * then swaps fragments into fragment_container when the user picks a drawer item, menu item or
 * search, or when a child fragment calls fragmentAction. Requests for the tour list, a full tour
 * and the user status go to Server objects with serverHandler as the reply target. The handler
 * dismisses the shared progressDialog and refreshes whichever of fragHome, fragList and
 * fragPreview exist. onCreate must run first because it opens db and builds prefs, lm and
 * criteria, which onResume, the handler and the menu code all use; onDestroy releases them.
 */
package com.callavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.callavia.FunnelActivity;
import com.callavia.InfoActivity;
import com.callavia.R;
import com.callavia.struct.CustomApp;
import com.callavia.struct.Tour;
import com.callavia.tutorial.TutorialActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Acts as the list fragment's item callback through onItemSelected, as the search box listener
 * through onQueryTextChange and onQueryTextSubmit, and as the fragments' FragmentNotification
 * target through fragmentAction.
 */
public class TourHomeActivity extends BaseActivity implements FragmentNotification, TourListFragment.Callbacks, SearchView.OnQueryTextListener {
    /**
     * Intent extra keys read in onCreate only when there is no saved state. After recreation the
     * same values come from the "my..." keys that onSaveInstanceState writes.
     */
    public static final String PARAM_TOUR_ID = "PARAM_TOUR_ID";
    public static final String PARAM_HASH_CODE = "PARAM_HASH_CODE";
    /**
     * When a deep link names a stored tour, onCreate copies this value into sLaunchHashValue. The
     * URL launch check then compares sLaunchHashValue against it with equals.
     */
    public static final String PARAM_HASH_CODE_VALUE = "YOUR_LAUNCH_HASH_CODE";
    public static final String PARAM_HOME_STYLE = "HOME_STYLE";
    public static final String PARAM_HOME_CUSTOM_APP_ID = "HOME_CUSTOM_APP_ID";
    public static final String PARAM_HOME_MULTI_TOURS = "MULTI_TOURS";

    /**
     * Request code matched in onActivityResult; a RESULT_OK for it leads to no action there.
     */
    public static final int ACTIVITY_RESULT_RATE_TOUR = 5001;

    /**
     * Static, so it outlives activity recreation within the process. Only the first onResume in
     * the process asks the server for the tour list; later resumes only redraw existing fragments
     * from stored data.
     */
    private static boolean bHasRefreshed = false;

    /**
     * checkInstalledApps uses contains(), so this prefix can match anywhere in a package name, not
     * only at its start.
     */
    public String sInAppIDPrefix = "com.itourmobile.itour.";

    private boolean mTwoPane = false;
    /**
     * Passed to every TourHomeFragment through TourHomeFragmentInit. onResume opens a launch
     * tour's preview only while this is HOME_STYLE_NORMAL.
     */
    private int iHomeStyle = TourHomeFragment.HOME_STYLE_NORMAL;          //default home style
    /**
     * When non-empty, onCreate disables the drawer. It is passed to every list fragment and to the
     * server list request, and readCustomApp uses it as the lookup key.
     */
    public String sCustomAppID = null;
    /**
     * Decides how FRAG_ACTION_CUSTOM_SHOW_TOUR is served: true shows a tour list fragment, false
     * starts TourDetailActivity for a single tour.
     */
    private boolean bMultiTours = false;
    /**
     * Set by getTourList and cleared by the handler on list success or failure. It blocks a second
     * list request while one is running, and it stops onResume from dismissing that request's
     * progress dialog.
     */
    private boolean bListDownloadInProgress = false;

    /**
     * When non-empty, onCreate opens this tour's preview instead of home and disables the drawer.
     * The tutorial, my tours, FAQ and sign-up menu items then fall through to the superclass.
     */
    public String sSingleTourID = null;
    /**
     * When true, onCreate starts FunnelActivity on top of this screen. The flag is also forwarded
     * to the preview fragment and to TourDetailActivity.
     */
    public boolean bPreviewOnly = false;
    private SearchView mSearchView = null;
    private MenuItem searchMenuItem;
    /**
     * Keeps the "No Location Provider" dialog to one showing per activity instance, even though
     * startReceivingLocation runs on every resume.
     */
    private boolean bHasPromptedForLocation = false;

    private static boolean bFinishedActivity = false;

    /**
     * Each holds the last instance created by handleClick, showListFragment or showPreview, even
     * after another fragment replaces it. serverHandler and onResume refresh each one that is
     * non-null.
     */
    TourHomeFragment fragHome;
    TourListFragment fragList;
    TourPreviewFragment fragPreview;
    /**
     * Created once per activity instance and reused. The matching show... method calls show() when
     * the fragment is already added, instead of adding it a second time.
     */
    MembershipFragment fragMembership = new MembershipFragment();
    SubscribeFragment fragSubscribe = new SubscribeFragment();
    RegisterFragment fragRegister = new RegisterFragment();
    SignupFragment fragSignup = new SignupFragment();
    SigninFragment fragSignin = new SigninFragment();

    /**
     * Tour that preview, share, file removal, re-download and the full-tour handler work on.
     * showPreview sets it, and it is saved and restored across recreation.
     */
    String sTourID = null;
	String sCurrFragName = null;
    Tour currTour = null;
    /**
     * Written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    int currTourNumber = 0;
    /**
     * Consumed by onResume: once the matching tour's preview is shown, it is set to null so the
     * next resume does not open it again.
     */
    public String sLaunchTourInAppID = null;
    String sLaunchHashValue = null;
    Uri intentData = null;
    LocationManager lm = null;
    LocationListener locationListener = null;
    String locProvider = null;
    public DBAdapter db = null;
    Prefs prefs;
    /**
     * Seeded from the last location stored in prefs and updated by MyLocationListener. reDownload
     * passes these coordinates to the server.
     */
    double currLat = 0;
    double currLon = 0;
    Criteria criteria;
    /**
     * Shared by setBusy, getTourList, reDownload and serverHandler. setBusy dismisses an existing
     * dialog before creating one, while getTourList and reDownload assign a new dialog directly.
     * The handler dismisses whatever this points to when a request ends.
     */
    ProgressDialog progressDialog = null;
    /**
     * Long-lived instance created in onCreate and closed in onDestroy. It is used for metrics,
     * file deletion and full-tour downloads; getTourList and getUserStatus create their own local
     * Server instead.
     */
    Server server = null;
    public boolean bAdsEnabled = false;
    private MenuItem refreshMenuItem;
    private Menu optionsMenu;
    private ShareActionProvider mShareActionProvider;

    /**
     * selectItem compares entries of R.array.drawerItems with these labels, ignoring case. A
     * resource entry that matches none of them does nothing when tapped.
     */
    private static final String SLIDE_MENU_EXPLORE = "Explore";
    private static final String SLIDE_MENU_EXPLORE_SETTINGS = "Explore Settings";
    private static final String SLIDE_MENU_NEARBY = "Nearby";
    private static final String SLIDE_MENU_RECENT = "Recent";
    private static final String SLIDE_MENU_FAVORITES = "Favorites";
    private static final String SLIDE_MENU_FREE_ONLY = "Free Only";
    private static final String SLIDE_MENU_SUBSCRIPTION_ONLY = "Subscription Only";
    /**
     * Internal codes for handleClick. They only choose a branch of its switch and are never shown
     * to the user.
     */
    private static final int ITEM_BUTTON_EXPLORE = 9120;
    private static final int ITEM_BUTTON_EXPLORE_SETTINGS = 9121;
    private static final int ITEM_BUTTON_NEARBY = 9122;
    private static final int ITEM_BUTTON_RECENT = 9123;
    private static final int ITEM_BUTTON_FAVORITES = 9124;
    private static final int ITEM_BUTTON_FREE = 9125;
    private static final int ITEM_BUTTON_SUBSCRIPTION = 9126;
    private static final int ITEM_BUTTON_HOME = 9127;
    private static final int ITEM_BUTTON_BROWSE = 9128;
    private static final int ITEM_BUTTON_DEALS = 9129;
    private static final int ITEM_BUTTON_MYTOURS = 9130;
    private static final int ITEM_BUTTON_MORE = 9131;

    /**
     * Icons and labels handed to DrawerItemCustomAdapter. Row positions in the drawer list follow
     * the order of this array.
     */
    ObjectDrawerItem[] drawerItem;
    /**
     * Text from R.array.drawerItems that selectItem indexes by row position. Its order must match
     * drawerItem so that a tapped row maps to the right label.
     */
    private String[] mDrawerItems;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    LinearLayout llDrawerSection;
    Button btSignUpOut;
    Button btSubscribe;
    private Toolbar toolbar;

    /**
     * Built in a field initializer with the no-argument constructor, so it is bound to the looper
     * of the thread that creates the activity, and handleMessage runs on that thread. Server calls
     * report back here using the STATUS_* codes in msg.what.
     */
    private Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int UserLevel;
            int serverUserLevel;

            switch (msg.what) {

                // Installed-app ownership is written to db before the fragments redraw, so the
                // refreshed lists already show those tours as owned.
                case Server.STATUS_SERVER_OK:          //tour list retrieved
                    DebugMsg("Tour list refresh completed.");
                    checkInstalledApps();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reference is set to null after dismissal so that later progress
                            // messages and setBusy calls no longer see a dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = null;
                            bListDownloadInProgress = false;
                            FragmentManager fm = getSupportFragmentManager();
                            // Each fragment reference is refreshed only when non-null. A fragment
                            // type never opened in this activity instance is skipped.
                            if (fragHome != null) {
                                fragHome.refresh();
                            }
                            if (fragList != null) {
                                fragList.refreshList();
                            }
                            if (fragPreview != null) {
                                fragPreview.displayPreview();
                            }
                        }
                    });
                    break;

                case Server.STATUS_SERVER_FAIL: {        //tour list retrieval failed
                    String sError;
                    // Records whether a dialog was on screen, which only happens for a non-silent
                    // refresh. Silent refreshes started from onResume fail with a log line only,
                    // with no alert.
                    boolean bShowingProgress = false;

                    if (progressDialog != null) {
                        bShowingProgress = true;
                        progressDialog.dismiss();
                    }
                    progressDialog = null;

                    bListDownloadInProgress = false;

                    // msg.obj may carry the server's error text; without it a generic message is
                    // used.
                    if (msg.obj == null) {
                        sError = "Server request failed.";
                    } else {
                        sError = msg.obj.toString();
                    }

                    if (bShowingProgress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(TourHomeActivity.this);
                                builder.setMessage(sError)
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
                    }
                    DebugMsg(sError);
                    break;
                }
                // arg1 is the amount done and arg2 the total. For example, arg1=30 and arg2=120
                // set the max to 120 and the bar to 30; arg2=0 keeps the previous max. Silent
                // refreshes have no dialog, so these messages are ignored.
                case Server.STATUS_SERVER_PERCENT_DONE:          //tour list progress
                    if (progressDialog != null) {
                        if (msg.arg2 > 0) {
                            progressDialog.setMax(msg.arg2);
                        }
                        progressDialog.setProgress(msg.arg1);
                    }
                    break;

                // After dismissing the download dialog, the tour is looked up again by sTourID.
                // The empty branches mean a closed database or a lookup exception leaves the
                // screen unchanged.
                case Server.STATUS_TOUR_OK:          //full tour retrieved
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = null;

                            if (db == null) {
                                //something went horribly wrong.
                            } else {
                                try {
                                    db.getTourByID(sTourID);
                                } catch (Exception e) {
                                    //something went horribly wrong.
                                }
                            }
                        }
                    });
                    break;

                case Server.STATUS_TOUR_FAIL: {        //full tour retrieval failed
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    // Unlike list failure, toString is called on msg.obj without a null check, and
                    // the alert is always shown.
                    String sError = msg.obj.toString();
                    DebugMsg(sError);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TourHomeActivity.this);
                            builder.setMessage(sError)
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
                    break;
                }
                case Server.STATUS_TOUR_PERCENT_DONE:          //full tour progress
                    if (progressDialog != null) {
                        if (msg.arg2 > 0) {
                            progressDialog.setMax(msg.arg2);
                        }
                        progressDialog.setProgress(msg.arg1);
                    }
                    break;

                // Worked cases for how the server level (arg1) affects the stored level. Local
                // non-member with server member: SetUserLevel(MEMBER) is called once. Local
                // non-member with server subscriber: MEMBER is set, then SUBSCRIBER. Local
                // subscriber with server member: no call, so the stored level is never lowered
                // here.
                case Server.STATUS_CHECK_USER_OK:          //check user complete
                    // arg1 has the user status

                    serverUserLevel = msg.arg1;
                    UserLevel = prefs.UserLevel;
                    if (UserLevel == prefs.USER_LEVEL_NON_MEMBER) {
                        // user is not logged in at this instance
                        if (serverUserLevel == prefs.USER_LEVEL_SUBSCRIBER || serverUserLevel == prefs.USER_LEVEL_MEMBER) {
                            prefs.SetUserLevel(prefs.USER_LEVEL_MEMBER);
                        }
                    }
                    UserLevel = prefs.UserLevel;
                    if (serverUserLevel == prefs.USER_LEVEL_SUBSCRIBER) {
                        prefs.SetUserLevel(serverUserLevel);
                    }

                    break;

                default:
            }   //switch
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean bFromURL = false;

        // Window features must be requested before any content is set, so these come ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        // create the necessary directories if they don't exist already
        String sCacheDirectory = Environment.getExternalStorageDirectory().toString() + Server.TEMP_FOLDER_PATH;
        try {
            File d = new File(sCacheDirectory);
            d.mkdirs();      //create the directory (including any parent directories)
        } catch (Exception e) {
        }

//Create .nomedia file to prevent content from showing up in media scanner (e.g. ALbum, artist audio/video Photo gallery.
        File nomediaFile = new File(Environment.getExternalStorageDirectory().toString() + Server.TEMP_FOLDER_PATH + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                DebugMsg("error creating .nomedia file.");
            }
        }

        // Opened here and closed in onDestroy. Every later tour or custom-app lookup in this class
        // goes through this instance.
        db = new DBAdapter(this);
        db.open();
        server = new Server(this, getContentResolver());

        //set up navigation drawer items
        drawerItem = new ObjectDrawerItem[7];
        drawerItem[0] = new ObjectDrawerItem(R.drawable.disc_exp_home, SLIDE_MENU_EXPLORE);
        drawerItem[1] = new ObjectDrawerItem(R.drawable.discover_explore_settings, SLIDE_MENU_EXPLORE_SETTINGS);
        drawerItem[2] = new ObjectDrawerItem(R.drawable.discover_nearby, SLIDE_MENU_NEARBY);
        drawerItem[3] = new ObjectDrawerItem(R.drawable.discover_recent, SLIDE_MENU_RECENT);
        drawerItem[4] = new ObjectDrawerItem(R.drawable.discover_favorites, SLIDE_MENU_FAVORITES);
        drawerItem[5] = new ObjectDrawerItem(R.drawable.discover_freeonly, SLIDE_MENU_FREE_ONLY);
        drawerItem[6] = new ObjectDrawerItem(R.drawable.discover_subscriptiononly, SLIDE_MENU_SUBSCRIPTION_ONLY);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_tour_home);

        // setup the navigation drawer
        mDrawerItems = getResources().getStringArray(R.array.drawerItems);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        llDrawerSection = (LinearLayout) findViewById(R.id.left_drawer);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; setSupportActionBar is called only when it
        // exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The drawer toggle switches the action bar between these two titles. mTitle is later
        // replaced by setTitle and FRAG_ACTION_SET_TITLE.
        mTitle = mDrawerTitle = getTitle();

        btSignUpOut = (Button) findViewById(R.id.btSignUpOut);
        btSignUpOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The token test uses the values already in memory. Read() then reloads prefs
                // before the token, login server ID and login method are cleared and saved, and
                // the button label is updated. Both branches end on the registration screen.
                if (prefs.UserToken != null && prefs.UserToken.length() > 0) {
                    prefs.Read();
                    prefs.UserToken = null;
                    prefs.UserLoginServerID = null;
                    prefs.UserLoginMethod = prefs.LOGIN_METHOD_NONE;
                    prefs.Save();
                    closeDrawer();
                    Toast.makeText(TourHomeActivity.this, "Signed Out", Toast.LENGTH_LONG).show();
                    updateSlidingDrawer();
                    showRegistration();
                } else {
                    closeDrawer();
                    showRegistration();
                }
            }
        });

        btSubscribe = (Button) findViewById(R.id.btSubscribe);
        btSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer first so the membership fragment is not hidden behind it.
                closeDrawer();
                showMembership();
            }
        });

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        DrawerItemCustomAdapter drawerAdapter = new DrawerItemCustomAdapter(this, R.layout.drawer_list_item, drawerItem);
        mDrawerList.setAdapter(drawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Shows the home affordance that the drawer toggle turns into the drawer icon.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Calling invalidateOptionsMenu rebuilds the menu so its items match the drawer's
                // open or closed state.
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        //handle back button
        mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {     //back button pressed on the activity, if the right drawer is open, close it.
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        handled = true;
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        currTourNumber = 0;

        // A fresh launch reads the intent extras and a recreated activity reads the saved keys. On
        // restore, getString with a default returns "" for a saved null custom app ID, so the
        // sCustomAppID == null test before showRegistration is then false. getInt with no default
        // gives 0 for the home style when the key is absent.
        if (savedInstanceState == null) {
            sTourID = getIntent().getStringExtra("item_id");
            sLaunchTourInAppID = getIntent().getStringExtra(PARAM_TOUR_ID);
            sLaunchHashValue = getIntent().getStringExtra(PARAM_HASH_CODE);
            iHomeStyle = getIntent().getIntExtra(PARAM_HOME_STYLE, TourHomeFragment.HOME_STYLE_NORMAL);
            sCustomAppID = getIntent().getStringExtra(PARAM_HOME_CUSTOM_APP_ID);
            bMultiTours = getIntent().getBooleanExtra(PARAM_HOME_MULTI_TOURS, false);
        } else {
            sTourID = savedInstanceState.getString("myTourID");
            sLaunchTourInAppID = savedInstanceState.getString("myInAppID");
            sLaunchHashValue = savedInstanceState.getString("myHashValue");
            iHomeStyle = savedInstanceState.getInt("myHomeStyle");
            sCustomAppID = savedInstanceState.getString("myCustomAppID", "");
            bMultiTours = savedInstanceState.getBoolean("myMultiTours", false);
        }

        // A null cursor clears db.customApp.CustomAppID. Otherwise the cursor is closed at once,
        // and later code reads the app's data from db.customApp instead of from the cursor.
        if (sCustomAppID != null && sCustomAppID.length() > 0) {
            Cursor cursor = db.getCustomApp(sCustomAppID);
            if (cursor == null) {
                db.customApp.CustomAppID = null;
            } else {
                cursor.close();
            }
        }

        // && binds tighter than ||, so the drawer is locked when either the single tour ID or the
        // custom app ID is non-empty. Its listener is removed and its panel hidden.
        if (sSingleTourID != null && sSingleTourID.length() > 0
                || sCustomAppID != null && sCustomAppID.length() > 0 ) {
            mDrawerLayout.setEnabled(false);
            mDrawerLayout.setDrawerListener(null);
            llDrawerSection.setVisibility(View.GONE);
        }

        // A deep link acts only when its first path segment is "tour" or "displayInfoPage" (any
        // case) and it has a tid query parameter. For example, a tour path with tid=42 looks up
        // tour 42. If found, the launch in-app ID becomes that tour's InAppID and the launch is
        // marked as coming from a URL.
        intentData = getIntent().getData();
        if (intentData != null) {
            String scheme = intentData.getScheme();
            String host = intentData.getHost();
            List<String> params = intentData.getPathSegments();
            if (params != null && params.size() > 0) {
                String param1 = params.get(0);
                if (param1.equalsIgnoreCase("tour") || param1.equalsIgnoreCase("displayInfoPage")) {
                    List<String> args = intentData.getQueryParameters("tid");
                    if (args != null && args.size() > 0) {
                        Boolean tourFound = db.getTourByID(args.get(0));
                        if (tourFound) {
                            bFromURL = true;
                            sLaunchTourInAppID = db.tour.InAppID;
                            sLaunchHashValue = PARAM_HASH_CODE_VALUE;
                            DebugMsg("Intent Data: scheme = " + scheme + ", host=" + host + ", param1=" + param1);
                        }
                    }
                }
            }
        }

        // The hash check applies only to URL launches; extras-based launches skip it.
        if (sLaunchTourInAppID != null) {
            if (bFromURL) {
                if (sLaunchHashValue == null) {
                    finish();                   //sanity check
                }
                if (!sLaunchHashValue.equals(PARAM_HASH_CODE_VALUE)) {
                    finish();               //sanity check
                }
            }
        }

        // Created only here, after the drawer listeners that read it are attached; those listeners
        // run only after onCreate returns.
        prefs = new Prefs(this);
        currLat = prefs.LastLat;
        currLon = prefs.LastLon;

        // Coarse accuracy with cost allowed lets getBestProvider pick any enabled provider. No
        // provider is chosen here; startReceivingLocation does that on each resume.
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setCostAllowed(true);

        // A single-tour launch opens that tour's preview. Otherwise the home fragment is shown,
        // which also clears the back stack.
        setUpControls();
        if (sSingleTourID != null && sSingleTourID.length() > 0) {
            showPreview(sSingleTourID);
        } else {
            handleClick(ITEM_BUTTON_HOME);
        }

        // The first-login registration prompt is skipped for custom apps and single-tour launches.
        if (prefs.FirstTimeLogin && (sCustomAppID == null) && (sSingleTourID == null || sSingleTourID.length() < 1)) {
            showRegistration();
        }

        // bAdsEnabled is still false here, so this call only stores false. Ads are set up only
        // when enabled and it is not the first login.
        enableAds(bAdsEnabled);

        getUserStatus();
        updateSlidingDrawer();

        if (bPreviewOnly) {
            Intent myIntent = new Intent(this, FunnelActivity.class);
            startActivity(myIntent);
        }
    }

    private void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The button text follows whether a non-empty user token is stored. The sign-out click handler
     * checks the same condition.
     */
    private void updateSlidingDrawer() {

        if (prefs.UserToken != null && prefs.UserToken.length() > 0) {
            btSignUpOut.setText("Logout");
        } else {
            btSignUpOut.setText("Sign Up");
        }
    }


    /**
     * Ads are turned on only once FirstTimeLogin is false. The flag is stored either way and later
     * forwarded to preview and detail screens.
     */
    private void enableAds(boolean bEnabled) {
        if (!prefs.FirstTimeLogin && bEnabled) {
            Admob admob = new Admob();
            admob.setAdsEnabled(true, this);
        }

        bAdsEnabled = bEnabled;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null message shows "Loading". Going busy replaces any existing dialog, and exceptions from
     * dismissing it are ignored. Going idle dismisses the dialog and clears the reference.
     */
    public void setBusy(boolean bIsBusy, String message) {
        String sDialogMessage = message;

        if (message == null) {
            sDialogMessage = "Loading";
        }
        if (bIsBusy) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            progressDialog = new ProgressDialog(this);

            progressDialog.setTitle(sDialogMessage);
            progressDialog.setMessage("Please Wait...");
            progressDialog.isIndeterminate();
            progressDialog.setCancelable(true);
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            progressDialog = null;
        }
    }

    /**
     * Set the state of the Refresh menu item.
     *
     * @param refreshing True if an active refresh is occurring; false otherwise.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (refreshMenuItem != null) {
            if (refreshing) {
                refreshMenuItem.setActionView(R.layout.progress);
                refreshMenuItem.setVisible(false);
                onOptionsItemSelected(refreshMenuItem);
            } else {
                refreshMenuItem.setVisible(false);
                refreshMenuItem.setActionView(null);
            }
            toolbar.invalidate();       //force the toolbar to update
        }
    }

    /**
     * Back first pops a fragment, then closes an open left drawer, and only with an empty stack
     * and a closed drawer falls to the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case ACTIVITY_RESULT_RATE_TOUR:
                if (resultCode == RESULT_OK) {

                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * These keys must match the ones read in onCreate and onRestoreInstanceState; a renamed key
     * would silently restore its default.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("myTourID", sTourID);
        savedInstanceState.putString("myInAppID", sLaunchTourInAppID);
        savedInstanceState.putString("myHashValue", sLaunchHashValue);
        savedInstanceState.putInt("myHomeStyle", iHomeStyle);
        savedInstanceState.putString("myCustomAppID", sCustomAppID);
        savedInstanceState.putBoolean("myMultiTours", bMultiTours);
        savedInstanceState.putInt("currTourNumber", currTourNumber);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * prefs is reloaded before the location and user-state code below reads it.
     */
    @Override
    public void onResume() {
        prefs.Read();

        // Runs on every resume. The previous listener is removed inside before a new one is
        // registered, so listeners do not pile up.
        startReceivingLocation();

        // On the first resume in the process, stored tours lead to a silent refresh with no dialog
        // and no failure alert; an empty store shows the progress dialog. Later resumes only
        // redraw the existing fragments, and only when tours are stored.
        int count = db.TourCount(false);
        if (!bHasRefreshed) {
            if (count > 0) {
                getTourList(true, false);     //silent refresh, tours are already stored
            } else {
                getTourList(false, false);
            }
            bHasRefreshed = true;
        } else {
            if (count > 0) {
                if (fragHome != null) {
                    fragHome.refresh();
                }
                if (fragList != null) {
                    fragList.refreshList();
                }
                if (fragPreview != null) {
                    fragPreview.displayPreview();
                }
            }
        }
        // When the launch tour is not found, the toast appears and sLaunchTourInAppID stays set,
        // so the same check runs again on each resume.
        if (sLaunchTourInAppID != null && sLaunchTourInAppID.length() > 0 && iHomeStyle == TourHomeFragment.HOME_STYLE_NORMAL) {
            Boolean tourFound = db.getTourByInAppID(sLaunchTourInAppID);
            if (!tourFound) {
                Toast.makeText(this, "Invalid Tour ID on launch", Toast.LENGTH_LONG).show();
            } else {
                String sShortTourID = db.tour.TourID;
                showPreview(sShortTourID);
                sLaunchTourInAppID = null;
            }
        }

        // Clears a leftover busy dialog, but keeps the tour-list dialog while that download is
        // still running.
        if (!bListDownloadInProgress) setBusy(false, null);

        //retry sending any metrics not yet sent to the server.
        if (server != null) {
            server.sendMetricsToServer();
        }

        updateSlidingDrawer();

        super.onResume();
    }

    /**
     * Stops location updates, then closes the server, then closes the database. db is set to null
     * so that a late STATUS_TOUR_OK message finds it null and skips the lookup.
     */
    @Override
    public void onDestroy() {
        bFinishedActivity = true;
        if (lm != null && locationListener != null) lm.removeUpdates(locationListener);
        if (server != null) {
            server.close();
            server = null;
        }
        if (db != null) {
            db.close();
        }
        db = null;

        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only these two values are read here; the other saved keys were already read in onCreate
        // from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
        sTourID = savedInstanceState.getString("myTourID");
        currTourNumber = savedInstanceState.getInt("currTourNumber", 0);
    }

    /**
     * The drawer toggle gets the first chance at the item. Menu IDs are then checked in order,
     * with some guarded by sSingleTourID == null. The title-based branches at the end do not set
     * handled, so the superclass also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        CharSequence titleSequence = item.getTitle();
        String menuTitle;
        // A null title becomes "...", which matches none of the title-based branches below.
        if (titleSequence == null) {
            menuTitle = "...";
        } else {
            menuTitle = titleSequence.toString();
        }
        String[] aEmailList = new String[1];

        int itemID = item.getItemId();
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The action bar home/up action should open or close the drawer.
            // ActionBarDrawerToggle will take care of this.
            handled = true;

        } else if (itemID == android.R.id.home) {
            // app icon in action bar clicked; navigate up.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
        } else if (itemID == R.id.menu_settings) {
            ////open the preferences activity
            Intent myIntent = new Intent(this, MyPreferenceActivity.class);
            startActivity(myIntent);

            handled = true;
        } else if (sSingleTourID == null && itemID == R.id.menu_tutorial) {
            //open the tutorial activity
            Intent myIntent = new Intent(this, TutorialActivity.class);
            startActivity(myIntent);

            handled = true;
        } else if (itemID == R.id.menu_share_noaction) {
            doShare();

            handled = true;
        } else if (itemID == R.id.menu_about_us) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("ALERT_MESSAGE", getString(R.string.dialog_information));
            intent.putExtra("ALERT_TITLE", getString(R.string.action_label_about_us));
            startActivity(intent);

            handled = true;
        } else if (sSingleTourID == null && itemID == R.id.menu_my_tours) {
            handleClick(ITEM_BUTTON_MYTOURS);

            handled = true;
        } else if (sSingleTourID == null && itemID == R.id.menu_faq) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);

            handled = true;
        } else if (itemID == R.id.menu_rate_us) {
            launchMarket(this);

            handled = true;
        } else if (itemID == R.id.menu_legal) {
            //launch the EULA again from a menu item.
            EULA.show(this);

            handled = true;
        } else if (sSingleTourID == null && itemID == R.id.menu_signup) {
            //show the registration page from a menu item.
            showRegistration();

            handled = true;
        } else if (itemID == R.id.menu_report_problem) {
            // An empty resource string falls back to the built-in support address. The body gets a
            // device summary, and gets the tour ID and title only in single-tour mode.
            String sTechnicalEmail = getResources().getString(R.string.feedback_email_technical);
            if (sTechnicalEmail == null || sTechnicalEmail.length() < 1) {
                sTechnicalEmail = "support@audioguide.example";
            }
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            aEmailList[0] = sTechnicalEmail;
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AudioGuide Technical Problem");
            String sBody = "Please explain the problem: \n";

            // Get device info
            DeviceInfo dev = new DeviceInfo();
            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            dev.ReadDeviceInfo(getContentResolver(), manager);

            if (sSingleTourID != null) {
                sBody += "\n\nTour ID " + sTourID;
                if (db != null && db.tour != null && db.tour.Title != null) {
                    sBody += " - " + db.tour.Title;
                }
            }
            sBody += "\n\n--------------------------------\n" +
                    "Android Device Info: " + dev.GetDeviceSummary();
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);

            //include the log file as attachment
            FileUtil futil = new FileUtil();
            String sAttachementPath = futil.getDailyLogFileName();
            File attachementfile = new File(sAttachementPath);
            if (attachementfile != null && attachementfile.exists()) {
                Uri emailUri = Uri.parse("file://" + sAttachementPath);
                emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
            }


            startActivity(Intent.createChooser(emailIntent, "Send your email from:"));

            handled = true;
        } else if (itemID == R.id.menu_content_feedback) {
            String sContentEmail = getResources().getString(R.string.feedback_email_content);
            if (sContentEmail == null || sContentEmail.length() < 1) {
                sContentEmail = "support@audioguide.example";
            }
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            aEmailList[0] = sContentEmail;
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AudioGuide Content Feedback");
            String sBody = "Please include the tour name in your feedback: \n";
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);

            startActivity(Intent.createChooser(emailIntent, "Send your email from:"));

            handled = true;
        } else if (menuTitle != null && menuTitle.equals("Share")) {
            doShare();
        } else if (menuTitle != null && menuTitle.equals("Remove Downloaded Files")) {
            removeDownloadedFiles();
        } else if (menuTitle != null && menuTitle.equals("Debug List")) {
            getTourList(false, true);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The downloaded flag is cleared before and after the file deletion, each time after looking
     * up sTourID. The lookup below is skipped when db is null.
     */
    private void removeDownloadedFiles() {
        //update database
        if (db.getTourByID(sTourID)) db.updateTourDownloaded(db.tour.InAppID, false);

        //delete files
        server.deleteTourFiles(sTourID);

        if (db != null) {
            db.getTourByID(sTourID);
            db.updateTourDownloaded(db.tour.InAppID, false);
        }
        Toast.makeText(this, "Downloaded Files Removed", Toast.LENGTH_SHORT).show();
    }


    /**
     * Uses a horizontal dialog that STATUS_TOUR_PERCENT_DONE messages advance. It deletes the
     * tour's files and clears its downloaded flag, then requests the full tour. STATUS_TOUR_OK or
     * STATUS_TOUR_FAIL on serverHandler end the dialog.
     */
    private void reDownload() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading tour...");
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.show();

        //delete files
        server.deleteTourFiles(sTourID);

        if (db != null) {
            db.getTourByID(sTourID);
            db.updateTourDownloaded(db.tour.InAppID, false);
        }

        server.retrieveFullTour(sTourID, db.tour.InAppID, serverHandler, Server.PARSE_AND_REPLACE, currLat, currLon);
    }

    /**
     * True on Honeycomb (API 11) and later, where the platform supports action views.
     */
    protected boolean supportsActionView()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Runs only when db.tour already holds a title and sTourID is set. The tour is then reloaded
     * by sTourID so the message uses its title.
     */
    private void doShare() {
        if (db != null && db.tour != null && db.tour.Title != null && sTourID != null) {
            db.getTourByID(sTourID);
            String message = "I am following the '" + db.tour.Title + "' GPS guided audio " +
                    "experience on AudioGuide. Join me and check it out at http://www.audioguide.example.";

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            share.putExtra(Intent.EXTRA_SUBJECT, "I'm on a tour with AudioGuide");

            startActivity(Intent.createChooser(share, "How do you want to share this tour?"));
        }
    }

    /**
     * Adds a hidden refresh item with ID 0, order 1 and title "...", which
     * setRefreshActionButtonState later uses. The search view is wired only when no single tour is
     * set, so searchMenuItem and mSearchView stay null in single-tour mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        optionsMenu = menu;

        refreshMenuItem = menu.add(0, 0, 1, "...");
        refreshMenuItem.setIcon(R.drawable.ic_menu_refresh);
        MenuItemCompat.setShowAsAction(refreshMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        refreshMenuItem.setVisible(false);

        if (sSingleTourID == null || sSingleTourID.length() < 1) {
            searchMenuItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (mSearchView != null) {
                mSearchView.setOnQueryTextListener(this);

                // Both callbacks return true, which lets the search item expand and collapse
                // normally.
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }
                });
                searchMenuItem.setActionView(mSearchView);
            }
        }

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        return super.onCreateOptionsMenu(menu);
    }

    // Builds a default share intent
    private Intent getDefaultShareIntent() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT"); //any subject for email/sms
        intent.putExtra(Intent.EXTRA_TEXT, "Extra Text");
        return intent;
    }

    /**
     * Registers a back-stack listener that reads each current entry on every change; it changes no
     * state.
     */
    private void setUpControls() {
       FragmentManager fragManager = getSupportFragmentManager();

        fragManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                FragmentManager fm = getSupportFragmentManager();

                int backCount = fm.getBackStackEntryCount();
                for (int i = 0; i < backCount; i++)
                {
                    fm.getBackStackEntryAt(i);
                }
            }
        });
    }

    /**
     * Maps an ITEM_BUTTON code to a new fragment and replaces fragment_container with it.
     * EXPLORE_SETTINGS starts an activity and leaves newFragment null, so no transaction is
     * committed. HOME is the only code kept off the back stack; it clears the stack after
     * committing.
     */
    private void handleClick(int iButton) {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Fragment newFragment = null;
        Bundle bundle = new Bundle();

        switch(iButton) {
            // EXPLORE builds the same home fragment as HOME, but unlike HOME it is pushed onto the
            // back stack.
            case ITEM_BUTTON_EXPLORE:
            case ITEM_BUTTON_HOME:
        //TourHomeFragment
                newFragment = new TourHomeFragment();
                fragHome = (TourHomeFragment)newFragment;
                ((TourHomeFragment) newFragment).TourHomeFragmentInit(iHomeStyle, sLaunchTourInAppID);
				sCurrFragName  = "home";                 //for back stack transactions
                break;

            case ITEM_BUTTON_EXPLORE_SETTINGS:
                startActivity(new Intent(this, ExploreSettingsActivity.class));
                break;

            case ITEM_BUTTON_MORE:
                //TourHomeFragment
                newFragment = new TourHomeFragment();
                fragHome = (TourHomeFragment)newFragment;
                ((TourHomeFragment) newFragment).TourHomeFragmentInit(iHomeStyle, sLaunchTourInAppID);
                sCurrFragName  = "more";                 //for back stack transactions
                break;

            case ITEM_BUTTON_NEARBY:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_NEAR_ME);                  //For "nearby" list.
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "list - nearby";                 //for back stack transactions

                break;
            case ITEM_BUTTON_BROWSE:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_ALL_CATEGORIES);                //for browse list
                bundle.putInt(TourListFragment.PARAM_ARG_GROUP, TourListFragment.GROUP_TYPE_BROWSE);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "browse - list";                 //for back stack transactions

                break;
            case ITEM_BUTTON_RECENT:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_VIEWED);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "browse - recent";                 //for back stack transactions

                break;

            case ITEM_BUTTON_FAVORITES:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_FAVORITES);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "list - favorites";                 //for back stack transactions

                break;

            case ITEM_BUTTON_FREE:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_FREE);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "list - free";                 //for back stack transactions

                break;

            case ITEM_BUTTON_SUBSCRIPTION:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_PREMIUM);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "list - subscription";                 //for back stack transactions

                break;

            case ITEM_BUTTON_DEALS:
                newFragment = new TourDealsFragment();
                sCurrFragName  = "deals";                 //for back stack transactions

                break;

            case ITEM_BUTTON_MYTOURS:
                newFragment = new TourListFragment();
                fragList = (TourListFragment)newFragment;

                bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_PURCHASED);
                bundle.putInt(TourListFragment.PARAM_ARG_GROUP, TourListFragment.GROUP_TYPE_MYTOURS);
                bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
                newFragment.setArguments(bundle);

                sCurrFragName  = "list - mytours";                 //for back stack transactions

                break;

            default:
        //TourHomeFragment
                newFragment = new TourHomeFragment();
                fragHome = (TourHomeFragment)newFragment;
                ((TourHomeFragment) newFragment).TourHomeFragmentInit(iHomeStyle, sLaunchTourInAppID);
                sCurrFragName  = "unknown";                 //for back stack transactions

                break;
        }

        // Each back-stack entry is named after sCurrFragName, so the name always matches the
        // fragment just chosen.
        if (newFragment != null) {
            transaction.replace(R.id.fragment_container, newFragment);

            if (iButton != ITEM_BUTTON_HOME) {
                transaction.addToBackStack(sCurrFragName);
            }
            transaction.commit();

            // Clearing after the commit leaves home as the root screen, with no earlier fragment
            // to pop back to.
            if (iButton == ITEM_BUTTON_HOME) {
                clearBackStack();
            }
        }
    }

    /**
     * Pushes a list fragment of the given type with sParam as its string argument, under
     * back-stack name "list". Unlike handleClick lists, no custom app ID is passed.
     */
    private void showListFragment(int iListType, String sParam, int iParam) {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Fragment newFragment;
        Bundle bundle = new Bundle();
        newFragment = new TourListFragment();
        fragList = (TourListFragment)newFragment;
        bundle.putInt(TourListFragment.PARAM_TYPE, iListType);
        bundle.putString(TourListFragment.PARAM_ARG_STRING, sParam);
        newFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.addToBackStack("list");
        transaction.commit();
    }

    /**
     * Called from each onResume. It asks for the best enabled provider for the coarse criteria;
     * with none, it offers location settings once per activity instance.
     */
    private void startReceivingLocation() {
        // Define a listener that responds to location updates
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
        }
        locationListener = new MyLocationListener();
        locProvider = lm.getBestProvider(criteria, true);
        if (locProvider == null) {
            if (!bHasPromptedForLocation) {
                bHasPromptedForLocation = true;

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setTitle("No Location Provider");
                b.setMessage("This app uses location services but your location services are currently disabled.  Do you want to enable location settings?");
                b.setPositiveButton(android.R.string.yes, null);
                b.setNegativeButton(android.R.string.no, null);

                // These calls replace the buttons set just above with the same labels, now with
                // listeners: yes opens location settings and no cancels.
                b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity( myIntent );
                    }
                });

                b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                b.show();
            }
        }

        if (locProvider != null) {
            Location loc = lm.getLastKnownLocation(locProvider);
            if (loc != null) {
                // The last known fix is stored only when the saved location is exactly 0,0 and
                // both new coordinates are non-zero, so an existing saved location is never
                // overwritten here.
                if (prefs.LastLat == 0.0 && prefs.LastLon == 0.0) {
                    double dlat = loc.getLatitude();
                    double dlon = loc.getLongitude();
                    if (dlat != 0 && dlon != 0) {
                        prefs.SetLocation(dlat, dlon);
                    }
                }
            }
            // Updates arrive no more often than every 15000 ms (15 s) and only after a move of at
            // least 2 meters.
            lm.requestLocationUpdates(locProvider, 15000, 2, locationListener);
        }
    }

    /**
     * Each fix updates currLat and currLon and stores them in prefs, so the next launch seeds from
     * the latest position. The provider state callbacks do nothing.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            currLat = location.getLatitude();
            currLon = location.getLongitude();

            prefs.SetLocation(currLat, currLon);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

    /**
     * Haversine great-circle distance between two points given in degrees. Example: 1 degree of
     * latitude apart on the same meridian gives deltaLat about 0.017453 rad, c about 0.017453, and
     * a distance of about 3963.17 × 0.017453 ≈ 69.17 miles.
     */
    public double myDistance(double latVal1, double lonVal1, double latVal2, double lonVal2) {
        double dist = 0;
        double sealevelRadiusMiles = 3963.1676;      //in miles
        double sealevelRadiusKM = 6378.1;               //in km
        double a, c;
        double deltaLat = Math.toRadians(latVal2 - latVal1);
        double deltaLon = Math.toRadians(lonVal2 - lonVal1);
        double lat1Rad = Math.toRadians(latVal1);
        double lat2Rad = Math.toRadians(latVal2);
        double lon1Rad = Math.toRadians(lonVal1);
        double lon2Rad = Math.toRadians(lonVal2);

        a = Math.sin(deltaLat/2)*Math.sin(deltaLat/2) + Math.cos(lat1Rad)*Math.cos(lat2Rad)*Math.sin(deltaLon/2)*Math.sin(deltaLon/2);
        c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // Both sides are the same string literal, which Java interns, so == holds and the result
        // is always in miles.
        if ("miles" == "miles") {
            dist = sealevelRadiusMiles * c;
        } else {
            dist = sealevelRadiusKM * c;
        }

        return dist;
    }

    /**
     * The same literal comparison picks the miles branch. Example: 0.1 miles is under the 0.25
     * threshold, giving 0.1 × 5280 = 528 and "528 feet"; 2.46 miles gives "2.5 mi."; 1234.56 gives
     * "1,234.6 mi.".
     */
    public String myDistanceToString(double dist) {
        String distanceText = "";
        DecimalFormat df_one = new DecimalFormat("###,###,##0.0");
        DecimalFormat df_none = new DecimalFormat("###,###,##0");

        if ("miles" == "miles") {
            if (dist < 0.25) {      //under a quarter mile, switch to feet
                distanceText = df_none.format((dist * 5280)) + " feet";
            } else {
                distanceText = df_one.format(dist) + " mi.";
            }
        } else {
            if (dist < 0.5) {      //500m
                distanceText = df_none.format((dist * 1000)) + " meters";
            } else {
                distanceText = df_one.format(dist) + " km.";
            }
        }

        return distanceText;
    }

    /**
     * Dispatches child-fragment requests by actionType. actionLong is unboxed when passed to the
     * custom handlers' long parameter, so it must be non-null for the custom action types or a
     * NullPointerException follows.
     */
    @Override
    public void fragmentAction(Fragment fragID, int actionType, int actionInt, String actionString, Long actionLong) {

        if (actionType == FRAG_ACTION_SHOW_BUSY) {
            // actionInt 1 shows the busy dialog and any other value hides it; actionString becomes
            // the dialog title when shown.
            if (actionInt == 1) {
                setBusy(true, actionString);
            } else {
                setBusy(false, actionString);
            }
        } else if (actionType == FRAG_ACTION_GET_TOURS_FROM_SERVER) {
            getTourList(false, false);
        } else if (actionType == FRAG_ACTION_PREVIEW) {
            showPreview(actionString);
        } else if (actionType == FRAG_ACTION_REGISTRATION) {
            showRegistration();
        } else if (actionType == FRAG_ACTION_MEMBERSHIP) {
            showMembership();
        } else if (actionType == FRAG_ACTION_SUBSCRIBE) {
            showSubscribe();
        } else if (actionType == FRAG_ACTION_SIGNUP) {
            showSignup();
        } else if (actionType == FRAG_ACTION_SIGNIN) {
            showSignin();
        } else if (actionType == FRAG_ACTION_REFRESH) {
            prefs.Read();
            getUserStatus();
            updateSlidingDrawer();
        } else if (actionType == FRAG_ACTION_SHOW_LIST) {
            // actionInt is used as the list type and actionString as the list's string argument.
            showListFragment(actionInt, actionString, 0);
        } else if (actionType == FRAG_ACTION_CUSTOM_SHOW_TOUR) {
            if (bMultiTours) {
                customTourList(actionInt, actionString, actionLong);
            } else {
                customLaunchTour(actionInt, actionString, actionLong);
            }
        } else if (actionType == FRAG_ACTION_CUSTOM_SHOW_CALENDAR) {
            customCalendar(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_SHOW_HOURS) {
            customHours(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_DONATE) {
            customDonate(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_FOLLOW) {
            customFollow(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_MORE) {
            customMore(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_NETWORK) {
            customNetwork(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_ABOUT_US) {
            customAboutUs(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_CUSTOM_WEBSITE) {
            customWebsite(actionInt, actionString, actionLong);
        } else if (actionType == FRAG_ACTION_REDOWNLOAD) {
            reDownload();
        } else if (actionType == FRAG_ACTION_SET_TITLE) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionString != null) {
                getSupportActionBar().setTitle(actionString);
                mTitle = actionString;
            }
        } else if (actionType == FRAG_ACTION_START_EXPLORE_SERVICE) {
            // actionInt 1 starts the explore service and any other value stops it.
            if (actionInt == 1) {
                startActiveExploreService();
            } else {
                stopActiveExploreService();
            }
        }
    }

    /**
     * Pushes an upcoming-events list for this custom app. The custom app ID is passed under
     * CalendarListFragment.PARAM_TOUR_ID, and a null actionString names the back-stack entry "list
     * - ?".
     */
    protected void customCalendar(int actionInt, String actionString, long actionLong) {

        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment newFragment = new CalendarListFragment();

        bundle.putInt(CalendarListFragment.PARAM_TYPE, CalendarListFragment.LIST_TYPE_UPCOMING);
        bundle.putString(CalendarListFragment.PARAM_TOUR_ID, sCustomAppID);
        newFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, newFragment);
        if (actionString != null) {
            transaction.addToBackStack("list - " + actionString);
        } else {
            transaction.addToBackStack("list - ?");
        }

        transaction.commit();

    }

    /**
     * The fragment is tagged "CustomDisplay" so that onKeyDown can find it and let its web view
     * handle back first.
     */
    protected void showCustomDisplay(int iStyle, int iResourceID, String sHTML, boolean bZoom) {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment newFragment = new CustomDisplayFragment();

        bundle.putInt(CustomDisplayFragment.ARG_STYLE, iStyle);
        bundle.putInt(CustomDisplayFragment.ARG_RESOURCE_ID, iResourceID);
        bundle.putString(CustomDisplayFragment.ARG_HTML, sHTML);
        bundle.putBoolean(CustomDisplayFragment.ARG_ZOOM, bZoom);

        newFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, newFragment, "CustomDisplay");
        transaction.addToBackStack("customDisplay - " + String.valueOf(iStyle));
        transaction.commit();
    }

    /**
     * Passes the four social links to CustomSocialFragment and pushes it under "customSocial".
     */
    protected void showCustomSocialNetwork(String sTwitterURL, String sFacebookURL, String sInstagramURL, String sYouTubeURL) {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment newFragment = new CustomSocialFragment();
                bundle.putString(CustomSocialFragment.ARG_TWITTER_URL, sTwitterURL);
                bundle.putString(CustomSocialFragment.ARG_FACEBOOK_URL, sFacebookURL);
                bundle.putString(CustomSocialFragment.ARG_INSTAGRAM_URL, sInstagramURL);
                bundle.putString(CustomSocialFragment.ARG_YOUTUBE_URL, sYouTubeURL);
        newFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.addToBackStack("customSocial");
        transaction.commit();
    }

    /**
     * The hours fragment reads its arguments under TourListFragment's PARAM_TYPE and
     * PARAM_ARG_STRING keys.
     */
    protected void customHours(int actionInt, String actionString, long actionLong) {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment newFragment = new CustomHoursFragment();

        bundle.putInt(TourListFragment.PARAM_TYPE, actionInt);
        bundle.putString(TourListFragment.PARAM_ARG_STRING, actionString);
        newFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, newFragment);
        if (actionString != null) {
            transaction.addToBackStack("list - " + actionString);
        } else {
            transaction.addToBackStack("list - ?");
        }

        transaction.commit();
    }

    /**
     * actionString is an in-app ID. After looking it up, the code reads db.tour.TourID for the
     * "item_id" extra, along with the custom-app, ads and preview-only flags.
     */
    protected void customLaunchTour(int actionInt, String actionString, long actionLong) {
        Intent detailIntent = new Intent(this, TourDetailActivity.class);
        db.getTourByInAppID(actionString);
        detailIntent.putExtra("item_id", db.tour.TourID);
        detailIntent.putExtra("is_custom_app", true);
        detailIntent.putExtra("enable_ads", bAdsEnabled);
        detailIntent.putExtra("preview_only", bPreviewOnly);
        startActivity(detailIntent);
    }

    protected void customDonate(int actionInt, String actionString, long actionLong) {

    }

    protected void customFollow(int actionInt, String actionString, long actionLong) {
        // The social links are read from the custom app stored under sCustomAppID.
        CustomApp customApp = readCustomApp();
        showCustomSocialNetwork(customApp.TwitterURL, customApp.FacebookURL, customApp.InstagramURL, customApp.YouTubeURL);
    }

    protected void customMore(int actionInt, String actionString, long actionLong) {

    }

    protected void customAboutUs(int actionInt, String actionString, long actionLong) {
        // The stored welcome message is shown as HTML, with no resource ID and no zoom.
        showCustomDisplay(CustomDisplayFragment.STYLE_HTML, 0, readCustomApp().WelcomeMessage, false);
    }

    protected void customWebsite(int actionInt, String actionString, long actionLong) {
        // actionString is the address to load; a null value shows nothing.
        if (actionString != null) showCustomDisplay(CustomDisplayFragment.STYLE_URL, 0, actionString, false);
    }

    /** the stored data of this custom app */
    private CustomApp readCustomApp() {
        Cursor cursor = db.getCustomApp(sCustomAppID);
        if (cursor != null) cursor.close();
        return db.customApp;
    }

    /**
     * Shows a near-me list of the custom app's network group, pushed under "browse - network".
     */
    protected void customNetwork(int actionInt, String actionString, long actionLong) {

        Bundle bundle = new Bundle();
        Fragment newFragment = new TourListFragment();

        bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_NEAR_ME);
        bundle.putInt(TourListFragment.PARAM_ARG_GROUP, TourListFragment.GROUP_TYPE_CUSTOM_NETWORK);           //network group
        bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
        newFragment.setArguments(bundle);

        String sFragName = "browse - network";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.addToBackStack(sFragName);

        transaction.commit();
    }

    /**
     * Lists every tour in the custom app's own group. Its back-stack name is the same "browse -
     * network" that customNetwork uses.
     */
    protected void customTourList(int actionInt, String actionString, long actionLong) {

        Bundle bundle = new Bundle();
        Fragment newFragment = new TourListFragment();

        bundle.putInt(TourListFragment.PARAM_TYPE, TourListFragment.LIST_TYPE_ALL);
        bundle.putInt(TourListFragment.PARAM_ARG_GROUP, TourListFragment.GROUP_TYPE_CUSTOM_TOURS);           //multi tours group
        bundle.putString(TourListFragment.PARAM_ARG_CUSTOM_APP_ID, sCustomAppID);
        newFragment.setArguments(bundle);

        String sFragName = "browse - network";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.addToBackStack(sFragName);

        transaction.commit();
    }

    /**
     * sTourID is overwritten even when the argument is null; a null ID then adds no fragment. The
     * preview is tagged and stacked as "preview".
     */
    private void showPreview(String sTourID) {
        this.sTourID = sTourID;
        if (sTourID != null) {
            FragmentTransaction transaction;
            FragmentManager fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            fragPreview = new TourPreviewFragment();

            bundle.putString("TOUR_ID", sTourID);
            bundle.putString("SINGLE_TOUR_ID", sSingleTourID);
            bundle.putBoolean("ENABLE_ADS", bAdsEnabled);
            bundle.putBoolean("PREVIEW_ONLY", bPreviewOnly);
            fragPreview.setArguments(bundle);

            transaction.replace(R.id.fragment_container, fragPreview, "preview");
            transaction.addToBackStack("preview");
            transaction.commit();
        }
    }

    /**
     * fragRegister is one instance reused for the activity's lifetime. When it is already added,
     * it is only shown, with no new back-stack entry.
     */
    private void showRegistration() {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (fragRegister.isAdded()) {
            transaction.show(fragRegister);
        } else {
            transaction.replace(R.id.fragment_container, fragRegister, "register");
            transaction.addToBackStack("register");
        }
        transaction.commit();
    }

    private void showMembership() {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (fragMembership.isAdded()) {
            transaction.show(fragMembership);
        } else {
            transaction.replace(R.id.fragment_container, fragMembership, "membership");
            transaction.addToBackStack("membership");
        }
        transaction.commit();
    }

    private void showSubscribe() {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (fragSubscribe.isAdded()) {
            transaction.show(fragSubscribe);
        } else {
            transaction.replace(R.id.fragment_container, fragSubscribe, "subscirbe");
            transaction.addToBackStack("subscribe");
        }
        transaction.commit();
    }

    private void showSignup() {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (fragSignup.isAdded()) {
            transaction.show(fragSignup);
        } else {
            transaction.replace(R.id.fragment_container, fragSignup, "signup");
            transaction.addToBackStack("signup");
        }
        transaction.commit();
    }

    private void showSignin() {
        FragmentTransaction transaction;
        FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (fragSignin.isAdded()) {
            transaction.show(fragSignin);
        } else {
            transaction.replace(R.id.fragment_container, fragSignin, "signin");
            transaction.addToBackStack("signin");
        }
        transaction.commit();
    }

    /**
     * A tapped list item opens that tour's preview.
     */
    @Override
    public void onItemSelected(String id) {

        showPreview(id);
    }

    /**
     * Runs only when a login server ID is stored. The reply arrives as STATUS_CHECK_USER_OK on
     * serverHandler, which may raise the stored user level.
     */
    private void getUserStatus() {
        Server server;

        if (prefs.UserLoginServerID != null && prefs.UserLoginServerID.length() > 0) {
            server = new Server(this, getContentResolver());
            server.sendCheckUserToServer(serverHandler);
        }
    }

    /**
     * Ignored while a list download is in progress. bSilent skips the progress dialog, which also
     * suppresses the failure alert in serverHandler. bDebug is forwarded to the server request.
     */
    private void getTourList(boolean bSilent, boolean bDebug) {
        if (!bListDownloadInProgress) {
            Server server = new Server(this, getContentResolver());
            DebugMsg("Refreshing list of tours");

            if (!bSilent) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Refreshing Tour List...");
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            } else {
                progressDialog = null;
            }
            bListDownloadInProgress = true;
            server.retrieveListOfTours(serverHandler, Server.PARSE_AND_REPLACE, bDebug, sSingleTourID, sCustomAppID);
            server.close();
        }
    }

    /**
     * popBackStack only queues the pop, so the count read each loop does not drop. One pop is
     * queued per entry present at the start; for example, three entries give three queued pops.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    /**
     * Any installed package whose name contains sInAppIDPrefix and matches a stored tour's in-app
     * ID marks that tour as owned. Non-matching packages and a null db are skipped.
     */
    private void checkInstalledApps() {
        Boolean tourFound;

        List<ApplicationInfo> installedApplications = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : installedApplications) {

            if (appInfo.packageName != null && appInfo.packageName.contains(sInAppIDPrefix) && db != null) {
                tourFound = db.getTourByInAppID(appInfo.packageName);
                if (tourFound) {
                    db.updateTourOwnership(appInfo.packageName, true);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In single-tour mode back finishes the activity, and the checks below still run for
            // this same key event.
            if (sSingleTourID != null && sSingleTourID.length() > 0) {
                finish();
            }

            // When the custom display's web view can go back, handled stays true and the event is
            // consumed. Otherwise the default back handling runs.
            Fragment customDisplay = getSupportFragmentManager().findFragmentByTag("CustomDisplay");
            if (customDisplay != null ) {
                boolean webviewHandled = ((CustomDisplayFragment)customDisplay).canWebviewGoBack();
                if (!webviewHandled) {
                    handled = super.onKeyDown(keyCode, event);
                }
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


    /* ---------------------------------------------------------------------------------------------- */
    /* DRAWER SECTION */
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
        // A position beyond the resource array is ignored without closing the drawer. A label
        // matching no known item still closes the drawer.
        if (position < mDrawerItems.length) {
            String sMenuSelected = mDrawerItems[position];

            if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_EXPLORE)) {
                handleClick(ITEM_BUTTON_EXPLORE);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_EXPLORE_SETTINGS)) {
                handleClick(ITEM_BUTTON_EXPLORE_SETTINGS);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_NEARBY)) {
                handleClick(ITEM_BUTTON_NEARBY);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_RECENT)) {
                handleClick(ITEM_BUTTON_RECENT);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_FAVORITES)) {
                handleClick(ITEM_BUTTON_FAVORITES);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_FREE_ONLY)) {
                handleClick(ITEM_BUTTON_FREE);
            } else if (sMenuSelected.equalsIgnoreCase(SLIDE_MENU_SUBSCRIPTION_ONLY)) {
                handleClick(ITEM_BUTTON_SUBSCRIPTION);
            }

            // close the drawer
            mDrawerLayout.closeDrawer(llDrawerSection);

        }
    }

    /**
     * Returns the class of the explore service.
     */
    public Class getServiceClass(){
        // Start and stop both build their intents from this class, so they always target the same
        // service.
        return ExploreService.class;
    }
    private void startActiveExploreService() {
            Intent ws = new Intent(this, getServiceClass());
        // The trigger distance from prefs is passed as a string extra, not as a number.
        ws.putExtra("TRIGGER_DISTANCE", String.valueOf(prefs.TriggerDistanceFeet));
        startService(ws);
    }

    /**
     * Stops the active explore service.
     */
    private void stopActiveExploreService() {
        stopService(new Intent(this, getServiceClass()));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored in mTitle as well, so the drawer-close callback restores this title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /* ---------------------------------------------------------------------------------------------- */
    /* SEARCH SECTION */

    @Override
    public boolean onQueryTextChange(String newText) {

        // Returning false leaves typing to the search view's default behavior; the list is only
        // built on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Collapses and iconifies the search item and hides the keyboard before pushing a search
        // list of the trimmed query. Returns true so the default submit action does not also run.
        if (query != null) {
            searchMenuItem.collapseActionView();
            MenuItemCompat.collapseActionView(searchMenuItem);
            mSearchView.setIconified(true);
            InputMethodManager  mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            showListFragment(TourListFragment.LIST_TYPE_SEARCH, query.trim(), 0);       //search list
        }

        return true;
    }

    /* ---------------------------------------------------------------------------------------------- */
    /* END SEARCH SECTION */

    /** opens the app's page in the store; FunnelActivity's store button uses it too */
    public static void launchMarket(Activity activity) {
        // Opens the store page for this app's own package name. When no installed app handles the
        // URI, a toast is shown instead of crashing.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Could not launch Google Play Store", Toast.LENGTH_LONG).show();
        }
    }

    public void DebugMsg(String s) {

        // Writes to the debug log under a fixed tag.
        Log.d("==iTour Home",s);

    }

}
