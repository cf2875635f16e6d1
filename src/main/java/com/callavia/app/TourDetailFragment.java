package com.callavia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.callavia.R;
import com.callavia.struct.Metric;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// screen showing the details of a tour stop

public class TourDetailFragment extends Fragment implements OnTouchListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    public static final String ARG_ITEM_PREVIEW_ONLY = "preview_only";
    public static final String ARG_ITEM_ENABLE_ADS = "enable_ads";
    public static final String ARG_ITEM_STOP = "stop_number";
    public static final String ARG_ITEM_IS_CUSTOM_APP = "is_custom_app";



    private static final int RESULT_DATA_CHECK_CODE = 21;
    private static final int RESULT_GOTO_STOP = 22;

    // tour ID passed in the fragment arguments
    static String sTourID = null;
    int iCurrStopNum = 0;
    int iCurrStopID = 0;
    boolean bIsCustomApp = false;


	int timerPeriod = 7000;

    // prefs
    Prefs prefs;
	// rendering
    Gallery gvStopImages;
	TextView tvTitle;
    TextView tvDebug;
	TextView tvDescription;
    ImageButton ibGive;
    boolean bGalleryHasSwiped = false;

    // for holding the stops images
    String stopImage1Path = null;
    String stopImage2Path = null;
    String stopImage3Path = null;
    String stopImage4Path = null;
    String stopImage1URL = null;
    String stopImage2URL = null;
    String stopImage3URL = null;
    String stopImage4URL = null;
    float imageWidthDP = 0f;
    int stopImageCount = 0;
    String sLastImageRequest = null;


    LinearLayout llGive;
    ImageButton ibLike;
    Button btDirections;

    RelativeLayout rlVideo;
    ImageView ivPlayButton;


    Tour currTour = null;
    Stop currStop = null;
    Metric currMetric = new Metric();


	String sCurrDescription = "";
	private boolean ttsInitialized = false;
    DBAdapter db;
    Server server;
    CountDownTimer timer;   // timer used to change slide show pictures

    // used for showing specialized activity dialog
    ProgressDialog progressDialog = null;

    private Handler handler = new Handler();

    // the activity
    static Activity activity;
    boolean bHasAutoPlayedFirstTime = false;
    static List list;

    Date beginStartDateTime = null;
    Date beginAudioTime = null;
    Date endAudioTime = null;

    // number of preview tour stops to show
    public static final int NUM_PREVIEW_STOPS = 5;

    private static final int SLIDESHOW_FLIP_TIME_SECONDS = 7; // value in seconds
    public static final int MAX_IMAGE_CACHE_SIZE = 200;



    MyCircleIndicator myCircleIndicator;

    // metrics saving
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // handler for the custom server operations
    private Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case Server.STATUS_SERVER_OK:
                    // The server data is ready. The stop is redrawn on the UI thread
                    // because it touches views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) progressDialog.dismiss();
                            progressDialog = null;

                            // show the tour data
                            showStop(sTourID, iCurrStopNum);
                        }
                    });

                    break;

                case Server.STATUS_SERVER_FAIL:
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = null;

                    break;
                case Server.STATUS_SERVER_PERCENT_DONE:
                    // arg1 carries the progress value for the dialog.
                    if (progressDialog != null) progressDialog.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }


        }
    };

	private void saveMetric() {
        // Nothing is saved until a stop has been shown (stop number 0 means none yet) and timing
        // has begun; a null metric means this visit was already saved.
        if (currMetric == null || beginStartDateTime == null || iCurrStopNum == 0) return;

        Date endStartDateTime = new Date();

        currMetric.TourID = sTourID;
        // The metric keeps the database StopID, not the stop's position in the tour, so metrics
        // still match a stop if stops are renumbered.
        currMetric.StopNumber = iCurrStopID; // we need to save this off (not the number)
        currMetric.TimeIn = dateFormat.format(beginStartDateTime);
        currMetric.TimeOut = dateFormat.format(endStartDateTime);
        currMetric.Language = "English";

        // now compute the audio playback time if exists
        if (beginAudioTime != null && endAudioTime != null) {
            // The cast applies to the millisecond difference before the division, so the result is
            // whole seconds truncated; e.g. 95,500 ms of playback stores 95.
            currMetric.PlaybackTime = (int)(endAudioTime.getTime() - beginAudioTime.getTime())/1000;
        }
        else {
            currMetric.PlaybackTime = 0;
        }

        db.insertMetric(currMetric);
        // Clearing the metric stops the same visit from being inserted again by onDestroy or the
        // next showStop; showStop creates a fresh one.
        currMetric = null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Kept in a static field, so it points at the activity of the most recently created
        // instance.
        activity = this.getActivity();

        // image width of 200dp converted to pixels
        float dp = 200f;
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Converts 200dp to pixels: at 320 dpi this gives 320 / 160 * 200 = 400 px.
        imageWidthDP = metrics.densityDpi / 160f * dp;

        server = new Server(activity, getActivity().getContentResolver());

		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_ITEM_ID)) {
                // sTourID is static and shared by all instances; showStop compares against it to
                // decide whether the tour must be reloaded.
                sTourID = getArguments().getString(ARG_ITEM_ID);
                iCurrStopNum = getArguments().getInt(ARG_ITEM_STOP);
                bIsCustomApp = getArguments().getBoolean(TourDetailFragment.ARG_ITEM_IS_CUSTOM_APP);
            }
            else {
                // The arguments must contain ARG_ITEM_ID; without it the host activity is closed.
                getActivity().finish();
            }
		}

        // open the database
        db = new DBAdapter(this.getActivity());
        db.open();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {

        // metrics handling when exit app
        if (db != null) {
            saveMetric();
        }
        if (db != null) {
            db.close();
        }
        db = null;

        if (timer != null) timer.cancel();
        timer = null;

        stopAudio();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopAudio();

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_tour_detail, container, false);

        // get the references to the controls
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvDebug = (TextView) rootView.findViewById(R.id.tvDebug);

        // for the description make it scrollable
        tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);
        tvDescription.setMovementMethod(new ScrollingMovementMethod());

        gvStopImages = (Gallery) rootView.findViewById(R.id.gvStopImages);


        rlVideo = (RelativeLayout) rootView.findViewById(R.id.rlVideo);
        ivPlayButton = (ImageView) rootView.findViewById(R.id.ivPlayButton);
        ivPlayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (db == null || currStop==null) return;

                String sVideoID = currStop.VidExternal;
                if (sVideoID==null || sVideoID.length()==0) return;

                // open external video player
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + sVideoID));
                intent.putExtra("VIDEO_ID", sVideoID);
                startActivity(intent);
            }
        });

        //handler to detect which item is currently in view
        gvStopImages.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                myCircleIndicator.setCurrentItem(position);
            }

            public void onNothingSelected(AdapterView<?> t) {

            }

        });

        // handler for clicks on the currently viewed image
        gvStopImages.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

                // open the image full screen, using the local file if present, else the URL
                Intent i = new Intent(TourDetailFragment.this.getActivity(), ImageViewActivity.class);

                String sImagePath;
                String sImageURL;
                // Positions 0 to 3 map to image slots 1 to 4; any other position falls back to
                // slot 1.
                if (position==3) {
                    sImagePath = stopImage4Path;
                    sImageURL = stopImage4URL;
                }
                else if (position==2) {
                    sImagePath = stopImage3Path;
                    sImageURL = stopImage3URL;
                }
                else if (position==1) {
                    sImagePath = stopImage2Path;
                    sImageURL = stopImage2URL;
                }
                else {
                    sImagePath = stopImage1Path;
                    sImageURL = stopImage1URL;
                }

                // The local path is used only when it is a "file:" URI, which buildFileName
                // produces only for files that exist; otherwise the remote URL is shown.
                if (sImagePath!=null && sImagePath.length() > 0 && sImagePath.contains("file:") ) {
                    i.putExtra("PARAM_IMAGE_SOURCE", sImagePath);
                }
                else {
                    i.putExtra("PARAM_IMAGE_SOURCE", sImageURL);
                }

                startActivity(i);
            }
        });

        myCircleIndicator = (MyCircleIndicator) rootView.findViewById(R.id.indicator);

        llGive = (LinearLayout)rootView.findViewById(R.id.llGive);
        ibGive = (ImageButton) rootView.findViewById(R.id.ibGive);
        ibGive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (db == null || currStop==null) return;

                if (currMetric!=null) currMetric.GiveCount = 1;

                // let the activity handle the give action for this stop
                sendActivityMessage(FragmentNotification.FRAG_ACTION_GIVE, iCurrStopNum, "");
            }
        });
        // The give button is hidden, so its click handler is only reachable if the view is shown
        // again.
        ibGive.setVisibility(View.GONE); // make hidden and do not support this anymore


        ibLike = (ImageButton) rootView.findViewById(R.id.ibLike);
        ibLike.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (db == null || currStop==null) return;

                if (currMetric!=null) currMetric.LikeCount = 1;

                // thank the user for the like
                Toast.makeText(getActivity(), "Thanks for posting your Like for this stop.", Toast.LENGTH_LONG).show();
            }
        });

        btDirections = (Button) rootView.findViewById(R.id.btDirections);
        btDirections.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // open external map program and get directions there
                double lat = currStop.Lat;
                double lon = currStop.Lon;
                // GeoPoint takes integer microdegrees: 47.6062 becomes 47606200.
                Double geoLat = lat*1E6;
                Double geoLng = lon*1E6;

                new GeoPoint(geoLat.intValue(), geoLng.intValue());
                GeoPoint pointMe = new GeoPoint(geoLat.intValue(), geoLng.intValue());

                navigateTo(pointMe);
            }
        });


        // try and display the tour
        displayTour(sTourID);

        // load the preferences
        prefs = new Prefs(getActivity());

		//then, check if we should autoplay the first time
		if (prefs.AutoPlay==true && iCurrStopNum == 1) {
            // remember that the first-stop autoplay has been handled
			if (bHasAutoPlayedFirstTime == false && savedInstanceState == null) {
				bHasAutoPlayedFirstTime = true;
			}
		}

		return rootView;
	}

    // for debugging
    public void showDebugText(String s) {
        if (tvDebug != null) tvDebug.setText(s);
    }

    private void displayTour(String sNewTourID) {
        boolean bFound;

        if (sNewTourID==null || db==null) return;
        sTourID = sNewTourID;

        // now try to load this tour from the DB
        bFound = db.getTourByID(sTourID);
        if (!bFound) return;

        // create the structure for holding the current tour we are displaying
        currTour = new Tour();
        currTour.copyFrom(db.tour);

        // create a helper structure for the stop
        currStop = new Stop();
    }

    public void showStop(String sNewTourID, int iStop) {

        // if different tour pick it (or if first time)
        if (sTourID==null || !sTourID.equals(sNewTourID)){
            displayTour(sNewTourID);
        }
        // A stop number of 0 keeps the current stop's data but still saves the previous metric and
        // restarts the timing.
        if (iStop<0) return;
        if (db == null) return;

        // if an old metric is still in there (from a previous stop) add it to the db
        if (currMetric != null) {
            // The metric of the previous stop must be stored before its timing fields are
            // overwritten below.
            saveMetric();
        }

        // create a new one (pointing to curr stop)
        currMetric = new Metric();
        // start timing for saving metrics (in/out)
        beginStartDateTime = new Date();
        beginAudioTime = null;
        endAudioTime = null;

        if (iStop > 0) {
            // read in the info for that stop
            Cursor c = db.getOneStop(sTourID, iStop);
            if (c!=null) {
                // The cursor is used only to check that the stop was found; the stop data itself
                // is copied from db.stop.
                currStop.copyFrom(db.stop);
                iCurrStopID = currStop.StopID;

                c.close();
            }
            iCurrStopNum = iStop;
        }

        // stop the audio file if currently playing
        stopAudio();

        sCurrDescription = "";  // start fresh

        if (sTourID != null) {
            tvTitle.setText(currStop.Title);

            String sDescriptionHTML = currStop.Description;

            // get the image filename
            String sImageFileName = getFilenameFromURL(currStop.Image);
            stopImage1URL = currStop.Image;

            sImageFileName = buildFileName(sTourID, sImageFileName);

            stopImage1Path = sImageFileName;

            // now fill in rest of gallary array from the local database
            stopImageCount = 1;   // we always start with first image
            // slots 2 to 4 are filled in order, so no earlier stop's image and no empty slot stays
            stopImage2URL = stopImage3URL = stopImage4URL = null;
            stopImage2Path = stopImage3Path = stopImage4Path = null;
            if (currStop.Image2!=null && currStop.Image2.length()>0) {
                stopImage2URL =  currStop.Image2;
                sImageFileName = getFilenameFromURL(currStop.Image2);
                sImageFileName = buildFileName(sTourID, sImageFileName);
                stopImage2Path = sImageFileName;
                stopImageCount++;
            }
            if (currStop.Image3 != null && currStop.Image3.length() > 0) {
                sImageFileName = getFilenameFromURL(currStop.Image3);
                sImageFileName = buildFileName(sTourID, sImageFileName);
                stopImageCount++;
                setImageSlot(stopImageCount, currStop.Image3, sImageFileName);
            }
            if (currStop.Image4 != null && currStop.Image4.length() > 0) {
                sImageFileName = getFilenameFromURL(currStop.Image4);
                sImageFileName = buildFileName(sTourID, sImageFileName);
                stopImageCount++;
                setImageSlot(stopImageCount, currStop.Image4, sImageFileName);
           }

            // set up the image position indicator
            myCircleIndicator.setCount(stopImageCount);
            myCircleIndicator.setCurrentItem(0);
            // The dot indicator is pointless with a single image, so it is hidden.
            if (stopImageCount < 2) {
                // hide circleIndicator if we only have 1 image
                myCircleIndicator.setVisibility(View.GONE);
            }
            else {
                // show circleIndicator if we have 2+ images
                myCircleIndicator.setVisibility(View.VISIBLE);
            }

            // The play button appears only for a YouTube video with a non-empty ID, matching what
            // the click handler can open.
            if (currStop.VidExternal != null && currStop.VidExternal.length() > 0 && currStop.VidType!=null && currStop.VidType.equals("ytube")) {
                // show play
                ivPlayButton.setVisibility(View.VISIBLE);
            }
            else {
                // hide play
                ivPlayButton.setVisibility(View.GONE);
            }

            // set the description
            tvDescription.setText(Html.fromHtml(sDescriptionHTML));
            Linkify.addLinks(tvDescription, Linkify.ALL);

            // attach the adapter to the gallery (this must be done as we reset the data)
            gvStopImages.setAdapter(new ImageAdapter(this.getActivity()));
            // and note when the gallery has been touched
            gvStopImages.setOnTouchListener( new OnTouchListener() {
                @Override
                public boolean onTouch( View arg0, MotionEvent arg1 )
                {
                    // remember that the user has swiped the gallery
                    bGalleryHasSwiped = true;
                    // Returning false lets the gallery still handle the swipe itself.
                    return false;
                }
            } );
            // Reset after the listener is attached so each stop starts out as not swiped.
            bGalleryHasSwiped = false;

          }
    }
	
	private void stopAudio() {
	}

    public void scrollUp() {
    }

    /** puts an image into gallery slot 2, 3 or 4 */
    private void setImageSlot(int slot, String sURL, String sPath) {
        if (slot == 2) {
            stopImage2URL = sURL;
            stopImage2Path = sPath;
        } else if (slot == 3) {
            stopImage3URL = sURL;
            stopImage3Path = sPath;
        } else {
            stopImage4URL = sURL;
            stopImage4Path = sPath;
        }
    }

	 private String getFilenameFromURL(String sURL) {
        // now strip the filename from the full URL
        String a = sURL.substring(sURL.lastIndexOf('/') + 1, sURL.length());

        return a;
    }

    public void setBeginAudioTime() {
        beginAudioTime = new Date();
    }
    public void setEndAudioTime() {
        endAudioTime = new Date();
    }
	public void play() {

	 	sendActivityMessage(FragmentNotification.FRAG_ACTION_PLAY_AUDIO, iCurrStopNum, "");
	}
	
	private String buildFileName(String sFolderName, String sFileName) {
        String sPathToFile;

        // see if we have a file on disk
        sPathToFile = Environment.getExternalStorageDirectory()+"/iTours/"+sFolderName+"/"+sFileName;
        File file = new File(sPathToFile);
        if(file.exists())
        {
            sPathToFile = "file://"+sPathToFile;
        }
        else  // file does not exist
        {
            // fall back to the bare file name
            sPathToFile = sFileName;
        }

		return sPathToFile;
	}

    public boolean onTouch(View v, MotionEvent event) {
        // when gesture for changing photo pressed, communicate that up to the activity
        sendActivityMessage(FragmentNotification.FRAG_ACTION_SHOW_MEDIA_CONTROL, 0, "");

        // Returning true consumes the touch event after notifying the activity.
        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the go-to-stop request are handled.
        if (requestCode != TourDetailFragment.RESULT_GOTO_STOP) return;
        if (data == null) return;

        // get the results and navigate to the given stop
     	int iStopID = data.getIntExtra("StopID", -1);
        int iStopNumber = data.getIntExtra("StopNumber", 0);
        stopAudio();

        Stop stop = null;

        if (iStopID >= 0) {
            // loop through the stops of the tour to find the stop
            for(int i=0; i< currTour.stopList.size(); i++) {
                Stop candidate = (Stop)currTour.stopList.get(i);
                if (candidate.StopID==iStopID) { stop = candidate; break; }
            }
        }
        else {
            stop = (Stop) currTour.stopList.get(0);
        }

        // show this stop
        if (stop != null) {
            // The activity is asked to show the stop by its StopID, not by its number.
            sendActivityMessage(FragmentNotification.FRAG_ACTION_GOTO_STOP, stop.StopID, "");
        }

    }

    private void navigateTo(GeoPoint point) {

        String sTypeOfDirections = "w";  // walking directions
        // Converts microdegrees back to degrees for the navigation URI, e.g. 47606200 back to
        // 47.6062.
        float lat = (float)(point.getLatitudeE6() / 1E6);
        float lon = (float)(point.getLongitudeE6() / 1E6);
        String sTo = String.valueOf(lat) + "," + String.valueOf(lon);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll="+sTo + "&mode=" + sTypeOfDirections));

        if (isAppInstalled("com.google.android.apps.maps")) {
        }
        startActivity(intent);
    }

    private boolean isAppInstalled(String uri) {
        PackageManager packageManager = this.getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // the result false.
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore error
        }
        return app_installed;
    }


    /**
     * The host activity must implement FragmentNotification, otherwise this cast throws
     * ClassCastException.
     */
    public void sendActivityMessage(int actionType, int actionInt, String actionString) {
        ((FragmentNotification) this.getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
    }


    public class ImageAdapter extends BaseAdapter {
        int imageCount;
        private Context ctx;

        public ImageAdapter(Context c) {
            ctx = c;
        }
        // number of images of the current stop
        public int getCount() {
            return stopImageCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView iv = new ImageView(ctx);
            iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String sImagePath;
            String sImageURL;

            // first see what images we have on disk and pick it from there
            if (position==3) {
                sImagePath = stopImage4Path;
                sImageURL = stopImage4URL;
            }
            else if (position==2) {
                sImagePath = stopImage3Path;
                sImageURL = stopImage3URL;
            }
            else if (position==1) {
                sImagePath = stopImage2Path;
                sImageURL = stopImage2URL;
            }
            else {
                sImagePath = stopImage1Path;
                sImageURL = stopImage1URL;
            }

            // save the image path so we can check if it changed
            iv.setTag(sImagePath);

            // The second slot first gets a transparent placeholder so it is not blank while its
            // image loads.
            if (position == 1) {
                try {
                    Drawable drawable = TourDetailFragment.this.getResources().getDrawable(R.drawable.big_transparent);
                    iv.setImageDrawable(drawable);
                } catch (Exception e) {
                }
            }

            // save the expected image path to the imagewview
            iv.setTag(sImagePath);

            // first time anyway we need to clear the image (delete the bitmap)
            clearImageView(iv);

            // see if we have a local file (if not, load from the URL and download it)
            Uri uri = Uri.parse(sImagePath);
            String sNewPath = uri.getPath();

            File file = new File(sNewPath);
            if(file.exists()) {
                // we have a file locally on disk, so show it
                loadImage(uri, iv);
            }
            else {
                // if it does not exist, pass URL to picasso to download it
                uri = Uri.parse(sImageURL);
                loadImage(uri, iv);

                // now start downloading the missing image
                server.startFileDownload(sImageURL, sTourID);
            }

            return iv;
        }

    }

    private void loadImage(Uri uri, ImageView iv) {
        Picasso.with(getActivity())
                .load(uri)
                .into(iv, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        DebugMsg("Picasso onError");
                    }
                });
    }

    public String getFileNameByUri(Uri uri)
    {
        // Returned when a content query finds no row.
        String filepath = "unknown";//default fileName
        Uri filePathUri = uri;

        if( uri.getScheme().toString().compareTo("content")==0)
        {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst())
            {
                // Content URIs are resolved through their "_data" column to a file path, whose
                // last segment is the name.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                filePathUri = Uri.parse(cursor.getString(column_index));
                filepath = filePathUri.getLastPathSegment().toString();
            }
            cursor.close();
        }
        else if( uri.getScheme().compareTo("file")==0)
        {
            filepath = filePathUri.getLastPathSegment().toString();
        }
        else
        {
            // Other schemes get the default text as a prefix, e.g. "unknown_b.jpg".
            filepath = filepath +"_"+ filePathUri.getLastPathSegment().toString();
        }
        return filepath;
    }

    private void clearImageView(ImageView iv) {
        // A freshly created ImageView has no drawable, so there is nothing to recycle on first
        // use.
        BitmapDrawable bDrawable = (BitmapDrawable)iv.getDrawable();
        if (bDrawable!=null) {
            Bitmap bitmap = bDrawable.getBitmap();
            if (bitmap != null) {
                // The bitmap is recycled only after checking it exists, and the view is then
                // emptied so nothing draws the recycled bitmap.
                bitmap.recycle();
                iv.setImageDrawable(null);
            }
        }

        // Software layer rendering is applied to every image view passed in.
        iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    public void DebugMsg(String s) {
        Log.d("==iTourDetailFragment:", s);
    }
}
