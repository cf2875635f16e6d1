package com.callavia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExploreService extends Service {
    private static final int NOTIFY_ME_ID = 1340;									// NOTIFY_ME_ID = the notification id. We could use different ids for different types of notifications
	private static final int NOTIFY_ME_ACTIVE_STOP_ID = 1341;
	private static final String TAG = "iTourMobile";								// for logcat
	private static boolean isRunning = false;

    private Utils utils = new Utils();
	private static final int LAST_NOTIFICATION_STOP = 1;
	private static final int LAST_NOTIFICATION_NO_STOP = 2;
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static final String MY_NOTIFICATION_BUTTON_FILTER = "com.callavia.app.switchreceiver"; // Name must be unique
	public static final String MY_SERVICE_SHUTDOWN_FILTER = "com.callavia.app.serviceshutdown"; // Name must be unique
    public static final String MY_SERVICE_UPDATED_EXPLORE_POINTS = "com.callavia.app.updated_explore_points"; // Name must be unique
    public static final String MY_SERVICE_REFRESH = "com.callavia.app.refresh";	// name must be unique

	private static final String ARG_BUTTON_ID = "ARG_BUTTON_ID";
	private static final String ARG_BUTTON_STRING = "ARG_BUTTON_STRING";
	public static final String ACTION_SETTINGS = "ACTION_SETTINGS";

    static int iCreateCount = 0;                                                // used for debugging only
    static int iStartCount = 0;
    static int iDestroyCount = 0;

    Intent buttonCloseIntent;													// for notification area
	Intent buttonMessageIntent;											        // for notification area

	Prefs prefs;
	Server server;

    Tour exploreTour;
	ExploreCategoryList categories;

    long timeSinceLastUpdateRequest = 0;
    boolean bPendingFetch = false;

    private int lastNotificationType = 0;
	private int count = 0;
	private NotificationManager mgr = null;
	long currStopID = 0;                                                        // to make sure we don't post the same notification twice in a row
	String currDistanceFeetString = "";

	LocationManager lm = null;
	LocationListener locationListener = null;
	Criteria criteria;
	String locProvider = null;
	double currLat = 0;
	double currLon = 0;

	SwitchButtonListener switchButtonListener = null;
	Location currentBestLocation;

	DBAdapter db = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
		Log.d(TAG, "iTourMobile Service Started");
		isRunning = isRunning;
        iCreateCount++;

		prefs = new Prefs(this);																// sets current prefs value
		currLat = prefs.LastLat;
		currLon = prefs.LastLon;

		utils.deleteLogFile();
		utils.writeToLogFile("Active Explore service started");

		server = new Server(this, this.getContentResolver());
		mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
    public void onDestroy() {
		Log.d(TAG, "iTourMobile Service Stopped");
        // The notification-button receiver is released first. The location listener and refresh
        // receiver follow, so no callback runs against a stopping service.
        unregister();
		prefs.Read();
		prefs.ActiveOn = false;
		prefs.Save();

		if (lm != null && locationListener != null)
			lm.removeUpdates(locationListener);

		if (myReceiver != null)
			unregisterReceiver(myReceiver);

		// This broadcast lets the visible screens react to the service stopping.
		Intent intent = new Intent(MY_SERVICE_SHUTDOWN_FILTER);
	    sendBroadcast(intent);		// notifies the visible portions of the application that the service is shutting down
		Toast.makeText(ExploreService.this, "Active Explore Disabled", Toast.LENGTH_SHORT).show();
        iDestroyCount++;
		clearNotification();																// removes any iTourMobile notification from screen
		if (db != null) db.close();
		isRunning = false;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
        iStartCount++;
		// isRunning is static, so with START_STICKY a repeated start does not register receivers
		// or location listeners a second time.
		if (isRunning) {																		// if service already running, log the fact and ignore the remaining startup code
            Log.d(TAG, "Service already running");
		}
		else {
			Bundle extras = null;

			// With START_STICKY the system may restart the service with a null intent.
			if (intent != null)
				extras = intent.getExtras();

			if (extras != null) {															// if returning from preferences screen, a new trigger distance may be included
				String sNewTriggerDistance = (String) extras
                        .get("TRIGGER_DISTANCE");

                if (sNewTriggerDistance != null
                        && sNewTriggerDistance.length() > 0) {
                    int newTriggerDistance = -1;
                    try {
                        newTriggerDistance = Integer
                                .parseInt(sNewTriggerDistance);
                    } catch (Exception ignored) {}

                    // A trigger distance that is missing, unparsable, zero or negative leaves the
                    // saved value unchanged.
                    if (newTriggerDistance > 0) {
                        prefs.Read();
                        prefs.TriggerDistanceFeet = newTriggerDistance;
                        prefs.Save();
                    }
                }
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)			// different notification method depending on Android version
				notifyMeOld();
			else
				notifyMe();

			isRunning = true;																	// toggles flag according to "we've started" state
			db  = new DBAdapter( this );
			db.open();

			categories = new ExploreCategoryList();
            categories.readCategorySelections(db);

            exploreTour = new Tour();
			exploreTour.readAllStops(Server.EXPLORE_TOUR_ID, db, null, null);

			startReceivingLocation();

            // listen for refresh messages from other activities
			myReceiver = new ReceiveMessages();
			registerReceiver(myReceiver, new IntentFilter(MY_SERVICE_REFRESH));

            // The initial fetch is requested only when the local database holds no explore stops.
            if (exploreTour.stopList != null) {
                if (exploreTour.stopList.size() == 0) {											// if explore points were not yet available
                    writeToLog("No explore points on startup - fetching...");
					updateExplorePoints();
				}
			}
		}

		return Service.START_STICKY;
	}

    /**
     * This sends at most one request per 5 minutes. timeSinceLastUpdateRequest starts at 0, so the
     * first call always goes through. bPendingFetch is set before the request so location updates
     * pause until the handler answers.
     */
    private void updateExplorePoints() {
        long now = System.currentTimeMillis();
        long timeToWait = 5 * 60 * 1000;                // 5 minutes in milliseconds
        if ((now - timeSinceLastUpdateRequest) > timeToWait) {
            writeToLog("Fetching explore points - within time window");
            bPendingFetch = true;
            server.retrieveFullTour(Server.EXPLORE_TOUR_ID, Server.EXPLORE_TOUR_ID, serverHandler, Server.PARSE_ONLY, currLat, currLon);
            timeSinceLastUpdateRequest = now;
        }
    }

	private void showNoStopNotification(String sStopTitle, double dist) {
		String sDistance = myDistanceToString(dist);

		// This re-posts only when a stop notification was showing (currStopID != 0), the formatted
		// distance text changed, or the last notification was of another type. Comparing the
		// rounded string, not the raw distance, keeps small moves from flooding notify().
		if (currStopID != 0 || currDistanceFeetString.equals(sDistance) == false || lastNotificationType != LAST_NOTIFICATION_NO_STOP) {
			lastNotificationType = LAST_NOTIFICATION_NO_STOP;
			currDistanceFeetString = sDistance;

			Notification ongoingNote;
			if (sStopTitle != null)
				 ongoingNote  = ongoingNotification(sDistance + " to " + sStopTitle);
			else
				 ongoingNote  = ongoingNotification("Active Explore is On");

			mgr.notify(NOTIFY_ME_ID, ongoingNote);											// Sends the notification to the status bar
			// Zero marks "no stop shown", and the check above relies on it.
			currStopID = 0;
		}
	}

	private void showStopNotification(Stop notificationStop) {
		// This skips re-posting while the same stop is still the one shown. Switching to the
		// no-stop notification sets the type back, so returning to this stop posts again.
		if (notificationStop.StopID != currStopID || lastNotificationType != LAST_NOTIFICATION_STOP) {
			lastNotificationType = LAST_NOTIFICATION_STOP;

			MyTaskParams params = new MyTaskParams(0, notificationStop);
			new PostTask().execute(params);
			DebugMsg("Notification - Stop Display");
		}
	}

	// NOTIFY METHODS
	public void notifyMe(){																	// handles the scenario when the service is newly launched
		unregister();																	    // unregister any currently registered listeners
		switchButtonListener = new SwitchButtonListener();
		registerReceiver(switchButtonListener, new IntentFilter(MY_NOTIFICATION_BUTTON_FILTER));		// Listening for button click on notification
		// -1 is neither 0 nor any stop id, so the first showNoStopNotification call always posts.
		currStopID = -1;
		showNoStopNotification(null, 0);
	}

	public void notifyMeOld() {										// THIS METHOD HANDLES BACKWARD COMPATIBILITY VIA THE NOTE
		Notification note = new Notification(R.drawable.ic_launcher, "iTourMobile Service Is Running.", System.currentTimeMillis());
		PendingIntent i = PendingIntent.getActivity(this, 0, new Intent(this, getHomeClass()), PendingIntent.FLAG_CANCEL_CURRENT);

		note.setLatestEventInfo(this, "iTourMobile", "The iTourMobile Service Is Running.", i);
		note.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		// This runs on pre-Honeycomb only. It puts the service in the foreground under
		// NOTIFY_ME_ID, the same id the newer path posts with.
		startForeground(NOTIFY_ME_ID, note);
	}

	/**
	 * The exception is ignored because unregistering a receiver that is not registered throws.
	 */
	private void unregister() {
		if (switchButtonListener != null) {
			try {
				unregisterReceiver(switchButtonListener);
			} catch (Exception ignored) {}
		}
		switchButtonListener = null;
	}

	public class LocalBinder extends Binder {
		ExploreService getService() {
            return ExploreService.this;
        }
    }

	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		public void basicTypes(int anInt, long aLong, boolean aBoolean,
                               float aFloat, double aDouble, String aString) {
			// Does nothing
		}

        @Override
        public String getIPandPort() throws RemoteException {
            return null;
        }
    };

    public class SwitchButtonListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the close button stops the service. Any other id, including the default 0, is
			// just logged.
			int iButton = intent.getIntExtra(ARG_BUTTON_ID, 0);
			if (iButton == R.id.ibClose) {
                DebugMsg("Stopping background service");
                stopSelf();														// sets the service to stop itself
			}

            DebugMsg("notification button pressed");
        }
	}

    public void clearNotification() {
        mgr.cancel(NOTIFY_ME_ID);
    }

	public Class getHomeClass() {
		return TourHomeActivity.class;
	}

	/**
	 * FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent to the home
	 * screen.
	 */
	private Notification ongoingNotification(String subtitle) {
		Intent notificationIntent  = new Intent(this, getHomeClass());

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pendingIntent)
			.setOngoing(true)
			.setContentTitle("iTourMobile")
			.setContentText(subtitle);

		return mBuilder.build();
	}

	private static class MyTaskParams {
		int stopNum;
		Stop stop;

		MyTaskParams(int stopNumParam, Stop stopClassParam) {
			this.stopNum = stopNumParam;
			this.stop = stopClassParam;
		}
	}

	// builds the big-picture notification for a stop, downloading a scaled-down copy of its image
	private Notification bigNotification(Stop notificationStop) {
		Bitmap remote_picture = null;

		Intent dismissIntent = new Intent(this, getHomeClass());
		dismissIntent.setAction(ACTION_SETTINGS);
		PendingIntent piDismiss = PendingIntent.getService(this, 0, dismissIntent, 0);

		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		notiStyle.setBigContentTitle(notificationStop.Title);
		notiStyle.setSummaryText(notificationStop.Description);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first decode only reads the image size (inJustDecodeBounds), which uses up the
			// stream, so the URL is opened a second time below for the real decode.
			BitmapFactory.decodeStream((InputStream)new URL(notificationStop.Image).getContent(), null, options);

			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			int scale = 1;
			final int IMAGE_SIZE = 200;
			// The sample size doubles while both halved sides stay at least IMAGE_SIZE. For
			// example, 1600x1200 goes to 800x600 and then 400x300, then stops because 200x150
			// falls below 200, so scale = 4.
			while (true) {
				if (width_tmp / 2 < IMAGE_SIZE || height_tmp / 2 < IMAGE_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			remote_picture = BitmapFactory.decodeStream((InputStream)new URL(notificationStop.Image).getContent(), null, options2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		notiStyle.bigPicture(remote_picture);

		Intent resultIntent = new Intent(this, TourDetailActivity.class);												// The stack builder object will contain an artificial back stack for the started Activity. This ensures that navigating backward from the Activity leads out of your application to the Home screen.
		resultIntent.putExtra("item_id", notificationStop.TourID);
		resultIntent.putExtra("stop_number", notificationStop.StopID);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(TourDetailActivity.class);													// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addNextIntent(resultIntent);																		// Adds the Intent that starts the Activity to the top of the stack
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);			// Gets a PendingIntent containing the entire back stack

		Notification noti = new NotificationCompat.Builder(this)
    	    .setSmallIcon(R.drawable.ic_launcher)
			.setLargeIcon(remote_picture)
			.setContentIntent(resultPendingIntent)
			.setOngoing(true)
			.setContentTitle(notificationStop.Title)
			.setContentText(notificationStop.Description)
			.setStyle(notiStyle)
			.build();

		return noti;
	}

    // THE FOLLOWING METHODS HANDLE LOCATION AND DISTANCE CALCULATIONS

	private void startReceivingLocation() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setCostAllowed(true);
		// Any previous listener is removed first so updates are never delivered twice.
		if (locationListener != null)
			lm.removeUpdates(locationListener);
		locationListener = new MyLocationListener();

		locProvider = lm.getBestProvider(criteria, true);
		// If no enabled provider matches the criteria, no updates are requested and the position
		// stays at the last saved prefs value.
		if (locProvider != null && locProvider.length() >= 1) {
			Location loc = lm.getLastKnownLocation(locProvider);
			if (loc != null) {
				double dlat = loc.getLatitude();
				double dlon = loc.getLongitude();
				// A fix at exactly 0 latitude or 0 longitude is treated as no location and is not
				// saved.
				if (dlat != 0 && dlon != 0) {
					prefs.SetLocation(dlat, dlon);
					currLat = dlat;
					currLon = dlon;
				}
			}

			// Zero time and zero distance ask for every update. isBetterLocation does the
			// filtering.
			lm.requestLocationUpdates(locProvider, 0, 0, locationListener);
		}
	}

	/**
	 * Only stops in selected categories are considered. It returns null when no stop qualifies.
	 * 999999 miles is larger than any distance on Earth, so any qualifying stop replaces it.
	 * exploreTour.stopList must be non-null.
	 */
	private Stop findClosestStop() {
		double tdist, dist;
		Stop stopReturn;
	    int i;
	    Stop stopCheck;

	    // The starting value of 999999 miles exceeds any real distance, so the first qualifying
	    // stop always becomes the current nearest.
	    dist = 999999;
	    stopReturn = null;

		if (exploreTour == null)
			stopReturn = null;
		else {
	        for (i = 0; i < exploreTour.stopList.size(); i++) {
	        	stopCheck = exploreTour.stopList.get(i);

				if (categories.isCategorySelected(stopCheck.Category)) {
					tdist = myDistance(currLat, currLon, stopCheck.Lat, stopCheck.Lon);
					if (tdist < dist) {
						dist = tdist;
						stopReturn = stopCheck;
					}
				}
	        }
		}

		return stopReturn;
	}

	// Uses the Haversine formula to return the distance in miles between two points.
	public double myDistance(double latVal1, double lonVal1, double latVal2, double lonVal2) {
		final double EARTH_RADIUS_KM = 6378.1;
		final double EARTH_RADIUS_MILES = 3963.1676;
		final double earthRadius;
		if ("miles".equals("miles"))
			earthRadius = EARTH_RADIUS_MILES;
		else
			earthRadius = EARTH_RADIUS_KM;

		double dLat = Math.toRadians(latVal2 - latVal1);
		double dLon = Math.toRadians(lonVal2 - lonVal1);
		latVal1 = Math.toRadians(latVal1);
		latVal2 = Math.toRadians(latVal2);
		lonVal1 = Math.toRadians(lonVal1);
		lonVal2 = Math.toRadians(lonVal2);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(latVal1) * Math.cos(latVal2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;

		return dist;
	}

	/**
	 * In practice this is always the miles branch. Under a quarter mile it shows whole feet, e.g.
	 * 0.1 -> "528 Feet". Otherwise it shows one decimal, e.g. 1.234 -> "1.2 Miles".
	 */
	public String myDistanceToString(double dist) {
		DecimalFormat df_one = new DecimalFormat("###,###,##0.0");
		DecimalFormat df_none = new DecimalFormat("###,###,##0");
		String s;

		if ("miles".equals("miles")) {
            if (dist < 0.25) // under a quarter mile, show feet
                s  = df_none.format(dist * 5280) + " Feet";
			else
				s  = df_one.format(dist) + " Miles";
		} else {
			if (dist < 0.5)
				s = df_none.format(dist * 1000) + " meters";
			else
				s = df_one.format(dist) + " km.";
		}

		return s;
	}

	/**
	 * The first fix is stored and accepted. After that, a fix more than two minutes newer always
	 * wins and one more than two minutes older always loses. Inside that window a fix wins if it
	 * is more accurate, or newer and no less accurate, or newer, from the same provider and at
	 * most 200 m less accurate.
	 */
	protected boolean isBetterLocation(Location location) {
		// Check whether the new location fix is newer or older
		if (currentBestLocation == null) {
			currentBestLocation = location; 		// A new location is always better than no location
			return true; // A new location is always better than no location
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {// If it's been more than two minutes since the current location, use the new location, because the user has likely moved
			return true;
		} else if (isSignificantlyOlder) // If the new location is more than two minutes older, it must be worse
			return false;

		// The accuracy difference is truncated to int, so differences under 1 m count as equal.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider()); // Check if the old and new location are from the same provider

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
		  return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
            double dist;
            // Location fixes are dropped while a fetch is outstanding, so exploreTour is never
            // searched while the handler may be replacing it. bPendingFetch is cleared only by the
            // STATUS_TOUR_OK/STATUS_TOUR_FAIL handler messages.
            if (bPendingFetch)
                return;

			if (isBetterLocation(location)) {
				currentBestLocation = location;
				currLat = location.getLatitude();
				currLon = location.getLongitude();
				prefs.SetLocation(currLat, currLon);

                Stop stop = findClosestStop();
                if (stop != null) {
                    dist = myDistance(currLat, currLon, stop.Lat, stop.Lon);
                    double distFeet = dist * 5280;
                    // TriggerDistanceFeet is in feet, while myDistance returns miles.
                    if (distFeet <= prefs.TriggerDistanceFeet)
                        showStopNotification(stop);
                    else {
                        showNoStopNotification(stop.Title, dist);
                    }
                }
                else {
                    showNoStopNotification(null, 0);
                }

				// see if we should fetch the tour - we try to avoid doing it too often to conserve data.  Possible fetch reasons: traveled more than 5 miles, OR it has been more than 3 days since last update
				dist = myDistance(currLat, currLon, prefs.ActiveLastLat, prefs.ActiveLastLon);
                int daysSinceUpdate;
				// A stored date of 0 means points were never extracted, so 99999 days forces a
				// fetch.
				if (prefs.ActiveLastExtractDate == 0)
					daysSinceUpdate = 99999;
                else {
                    long iDateDiff = System.currentTimeMillis() - prefs.ActiveLastExtractDate;
                    daysSinceUpdate = 99999;
                    try {
                        daysSinceUpdate = (int) (iDateDiff / (1000 * 60 * 60 * 24));
                    }
                    catch (Exception ignored) {}
                }

                if (dist > 5.0)
                    writeToLog("updating explore points - distance moved > 5 miles (" + dist + ")");
                if (daysSinceUpdate > 3)
                    writeToLog("updating explore points - time > 3 days  (" + daysSinceUpdate + ")");

                // A refetch happens after moving more than 5 miles from the last extraction point
                // or after more than 3 whole days. updateExplorePoints still enforces its own
                // 5-minute throttle.
                if (dist > 5.0 || daysSinceUpdate > 3)
                    updateExplorePoints();
            }
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	private class PostTask extends AsyncTask<MyTaskParams, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
        @Override
        protected String doInBackground(MyTaskParams... params) {

			// The big notification reuses NOTIFY_ME_ID, so it replaces the ongoing "no stop"
			// notification instead of stacking beside it.
			Notification dynamicNotification = bigNotification(params[0].stop);

			mgr.notify(NOTIFY_ME_ID, dynamicNotification);										// Sends the notification to the status bar
			DebugMsg("PostTask - notify sent");

			// currStopID is set only after the post, so showStopNotification can repeat a post for
			// the same stop until this background task has finished.
			currStopID = params[0].stop.StopID;
        	return "done";
        }
    }

	class ReceiveMessages extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for MY_SERVICE_REFRESH, so the action check always
			// passes for it. Category selections are re-read immediately and apply to the next
			// location fix.
			if (MY_SERVICE_REFRESH.equals((intent.getAction().toString())) == true) {
				prefs.Read();
				int newTriggerDistance = intent.getIntExtra("TRIGGER_DISTANCE", 0);
                DebugMsg("Refresh broadcast recevied.");

				// TODO - refresh the displayed tour data somehow
				DBAdapter db = new DBAdapter( ExploreService.this );
				db.open();
	            categories.readCategorySelections(db);
				db.close();

	            // A missing extra gives 0, which leaves the trigger distance unchanged.
	            if (newTriggerDistance > 0) {
	            	prefs.Read();
	            	prefs.TriggerDistanceFeet = newTriggerDistance;
	            	prefs.Save();
	            }
			}
		}
	}

    ReceiveMessages myReceiver = null;

    private Handler serverHandler = new Handler() {																			// define the handler that is called when the data file has finished being fetched
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The fetched tour was written to the database. Stops are re-read
                // through the db opened in onStartCommand, and the current position is saved as
                // the new extraction point for the 5-mile check.
                case Server.STATUS_TOUR_OK:													// Handler for Fetch Explore Tour Points Response
                    bPendingFetch = false;
                    exploreTour = new Tour();
                    exploreTour.readAllStops(Server.EXPLORE_TOUR_ID, db, null, null);            // read the data we just extracted out of the database

                    writeToLog("update SUCCESS. #stops = " + exploreTour.stopList.size());												// log the fact that we successfully extracted new data

                    //update preference values indicating last location data was extracted for
                    prefs.Read();
                    prefs.ActiveLastLat = currLat;
                    prefs.ActiveLastLon = currLon;
                    prefs.ActiveLastExtractDate = System.currentTimeMillis();
                    prefs.Save();

					Intent intent = new Intent(MY_SERVICE_UPDATED_EXPLORE_POINTS);
				    sendBroadcast(intent);

					break;

				// The fetch failed. Only the pending flag is cleared, so the last
				// extraction point and date stay as before, and the next qualifying location fix
				// will try again once the 5-minute throttle allows it.
				case Server.STATUS_TOUR_FAIL:													// Handler for Fetch Explore Tour Points Error
                    bPendingFetch = false;
                    writeToLog("update failed: " + msg.obj);
                    break;
            }
        }
    };											// end of Handler code

    /**
     * Each entry is prefixed with a local timestamp. The log file is cleared on every onCreate.
     */
    private void writeToLog(String s) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        String sDateTime = dateFormat.format(date);
        utils.writeToLogFile(sDateTime + ": " + s);
    }

	private void DebugMsg(String s) {
		Log.d(TAG, "ExploreService " + s);
	}
}
