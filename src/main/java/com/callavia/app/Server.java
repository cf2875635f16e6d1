package com.callavia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.callavia.R;
import com.callavia.struct.ApiResult;
import com.callavia.struct.CustomApp;
import com.callavia.struct.Metric;
import com.callavia.struct.Rating;
import com.callavia.struct.Registration;
import com.callavia.struct.Route;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Server Class
 *  Handles all server connections, file downloads, and data tracking/metrics
 */
public class Server {
    /**
     * Passed as sInAppID to retrieveFullTour to switch it to explore mode; the same value then
     * becomes the stored tour's title, description and in-app ID and the TourID of every explore
     * stop, so explore rows can be deleted or read back as one group.
     */
    public static String EXPLORE_TOUR_ID = "EXPLORE_TOUR_ID"; // special ID for Explore data (vs. actual tour)
	
	/**
	 * Prefixed to file URLs that contain neither http: nor https: in downloadFile, so relative
	 * paths from the server need a leading slash; setServerAddress replaces it together with every
	 * URL below.
	 */
	private static String domainName = "https://www.tourguide.example";
	private static String domainPath = domainName + "/API";
    /**
     * Base for custom pin images: a pin value without http becomes mediaPath + "/" + value, so
     * pin.png becomes mediaPath/pin.png. It starts as its own constant, and setServerAddress makes
     * it equal to domainPath.
     */
    private static String mediaPath = "https://tourguide.example/API";
	
	private static String tourListURL = domainPath + "/getActiveTours.php";
    /**
     * Used instead of tourListURL when bDebugMode is set; because it already carries a query,
     * retrieveListOfTours appends tour_id and ca_id to it with & rather than ?.
     */
    private static String tourListURLDebug = domainPath + "/getActiveTours.php?showall";
	private static String metricURL = domainPath + "/appConnector.php";
	private static String signupEmailURL = domainPath + "/register.php";
	private static String signupFacebookURL = domainPath + "/useFB.php";
	private static String signinURL = domainPath + "/login.php";
	private static String recordAppPurchaseURL = domainPath + "/recordAppPurchase.php";
    private static String cancelAppPurchaseURL = domainPath + "/cancelAppPurchase.php";
    private static String rateTourURL = domainPath + "/rateTour.php";
    /**
     * getRatingsURL, oneTourURL and customAppURL end in "=" and exploreDataURL in "?", so callers
     * append the ID or the lat, lng, radius and limit pairs directly with no separator of their
     * own.
     */
    private static String getRatingsURL = domainPath + "/getTourRatings.php?user_id=";
    private static String oneTourURL = domainPath + "/getTour.php?device=android&q=";
    private static String customAppURL = domainPath + "/custom_app_data/get_app.php?ca_id=";
    private static String checkUserURL = domainPath + "/getUserAccount.php";
    private static String exploreDataURL = domainPath + "/getExplorePoints.php?";
    /**
     * Public so other code can append an ID after aid=; setServerAddress moves it onto the
     * configured server's API path like the private URLs.
     */
    public static String calendarURL = "https://api.calendar-host.example/API/calendar/calendarXML.php?aid=";
    /**
     * Kept as strings because retrieveFullTour concatenates them straight into the explore query
     * and into its no-results message.
     */
    public static String exploreRadiusMiles = "6";
    public static String exploreMaxPoints = "50";
	
	// returns
	public static final int STATUS_SERVER_OK = 9501;
	public static final int STATUS_SERVER_FAIL = 9502;
	public static final int STATUS_SERVER_PERCENT_DONE = 9503;
    public static final int STATUS_CUSTOM_APP_OK = 9701;
    public static final int STATUS_CUSTOM_APP_FAIL = 9702;
    public static final int STATUS_CUSTOM_APP_PERCENT_DONE = 9703;
    public static final int STATUS_TOUR_OK = 9601;
    public static final int STATUS_TOUR_FAIL = 9602;
    public static final int STATUS_TOUR_PERCENT_DONE = 9603;
	public static final int STATUS_CHECK_USER_OK = 9801;
	public static final int STATUS_CHECK_USER_FAIL = 9802;
    public static final int STATUS_REGISTER_OK = 9821;
    public static final int STATUS_REGISTER_FAIL = 9822;
    public static final int STATUS_REGISTER_FAIL_RETRY = 9823; // failed and retry is true
    public static final int STATUS_SIGNIN_OK = 9831;
    public static final int STATUS_SIGNIN_FAIL = 9832;
    public static final int STATUS_RATINGS_OK = 9841;
    public static final int STATUS_RATINGS_FAIL = 9842;
    public static final int STATUS_PURCHASE_OK = 9851;
    public static final int STATUS_PURCHASE_FAIL = 9852;
    public static final int STATUS_CANCEL_OK = 9861;
    public static final int STATUS_CANCEL_FAIL = 9862;
	/**
	 * JSON keys inside the "tour" object returned by the single-tour request and inside each entry
	 * of its "stops" array.
	 */
	private static final String TAG_STOPS = "stops";
	private static final String TAG_ROUTES = "routes";
	private static final String TAG_ID = "id";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_INAPPID = "inAppID";
	private static final String TAG_VID = "vid";
	private static final String TAG_VIDSTILL = "vidStill";
	private static final String TAG_ISGHOSTTOUR = "isGhostTour";
	private static final String TAG_ZIP = "zip";
	// for child stop objects ("stops")
    private static final String TAG_STOP_AUDIO = "audio";
	private static final String TAG_STOP_IMAGE = "image";
	private static final String TAG_STOP_IMAGE_THUMB = "image_thumb";
	private static final String TAG_STOP_SERVER_ID = "stop_language_audio";
	private static final String TAG_STOP_DONATE_YN = "donate_yn";
	private static final String TAG_STOP_DEFAULT_DONATE_AMOUNT = "default_donate_amount";
	private static final String TAG_STOP_PAYPAL_EMAIL = "tour_paypal_email";
	private static final String TAG_STOP_MORE_IMAGES = "more_images";
	private static final String TAG_STOP_MORE_IMAGE_URL = "image_url";
    private static final String TAG_STOP_CHILDREN = "stop_children";
    private static final String TAG_STOP_LANGUAGE_AUDIO = "stop_language_audio";
    private static final String TAG_STOP_DESIGNATION = "stop_designation"; // alternate stop sequence #
    private static final String TAG_LAT = "lat";
	private static final String TAG_LON = "lon";
    private static final String TAG_SUBTITLE = "subtitle";
	// tour list fetch
	private static final String TAG_LIST_TOUR_ID = "tour_id";
	private static final String TAG_LIST_TOUR_TITLE = "tour_title";
	private static final String TAG_LIST_TOUR_DESCRIPTION = "tour_description";
	private static final String TAG_LIST_TOUR_VID = "tour_vid";
	private static final String TAG_LIST_TOUR_VID_STILL = "tour_vid_still";
	private static final String TAG_LIST_TOUR_INAPP_ID = "tour_inapp_id";
	private static final String TAG_LIST_TOUR_LAT = "tour_lat";
	private static final String TAG_LIST_TOUR_LON = "tour_lon";
	private static final String TAG_LIST_TOUR_TYPE = "tour_type";
	private static final String TAG_LIST_TOUR_CUSTOM_PIN_NORMAL = "custom_pin";
    private static final String TAG_LIST_TOUR_CUSTOM_PIN_ACTIVE = "custom_pin_active";
    private static final String TAG_LIST_TOUR_CUSTOM_PIN_EXEMPT = "custom_pin_exempt";
    private static final String TAG_LIST_TOUR_THUMB = "tour_thumb";
    private static final String TAG_LIST_TOUR_IMAGE_SMALL = "tour_image_320";
	private static final String TAG_LIST_BACKGROUND_MUSIC = "tour_music";
	private static final String TAG_LIST_TOUR_PLAY_DISTANCE = "play_distance";
	private static final String TAG_LIST_TOUR_NUMBER_OF_STOPS = "number_of_stops";
	private static final String TAG_LIST_TOUR_RATING_VALUE = "rating";
    private static final String TAG_LIST_TOUR_RATING_COUNT = "rating_count";
    private static final String TAG_LIST_TOUR_IS_FEATURED = "is_tour_featured";
    private static final String TAG_LIST_TOUR_IS_FEATURED_ORDER = "featured_order";
    private static final String TAG_LIST_TOUR_FACEBOOK_URL = "facebook_url";
	private static final String TAG_LIST_TOUR_TWITTER_URL = "twitter_url";
    private static final String TAG_LIST_TOUR_QR_CODE_URL = "qr_code_url";
    private static final String TAG_LIST_TOUR_INDOOR = "indoor_tour";
	private static final String TAG_LIST_TOUR_AVAILABLE_LANGUAGES = "available_languages";
    private static final String TAG_LIST_TOUR_IS_GHOST_TOUR = "tour_is_ghost_tour";
	private static final String TAG_LIST_TOUR_LAST_UPDATED = "last_updated";
	private static final String TAG_LIST_TOUR_ROUTE_DISTANCE = "tour_route_dist";
	private static final String TAG_LIST_TOUR_YOUTUBE = "tour_youtube";
	private static final String TAG_LIST_TOUR_ADDRESS_STREET = "tour_street_address";
	private static final String TAG_LIST_TOUR_ADDRESS_CITY = "tour_city";
	private static final String TAG_LIST_TOUR_ADDRESS_STATE = "tour_state";
	private static final String TAG_LIST_TOUR_ADDRESS_COUNTRY = "tour_country";
	private static final String TAG_LIST_TOUR_WEATHER_ZIP = "tour_weather_zip";
    private static final String TAG_LIST_TOUR_INTRO_MUSIC = "tour_intro_music";
    private static final String TAG_LIST_TOUR_AUDIO_DURATION = "tour_audio_dur";
    private static final String TAG_LIST_TOUR_CONTACT_EMAIL = "contact_email";
    private static final String TAG_LIST_TOUR_LANGUAGE_AUDIO = "language_audio";
    private static final String TAG_LIST_TOUR_READY_FOR_SALE = "tour_ready_for_sale";
    private static final String TAG_LIST_TOUR_LEVEL = "tour_level";
    private static final String TAG_LIST_TOUR_IS_FREE = "is_tour_free";
	// tour list fetch - stop
	private static final String TAG_LIST_STOP_ID = "stop_id";
	private static final String TAG_LIST_STOP_CATEGORY = "category_id";
	private static final String TAG_LIST_STOP_TYPE_ID = "stop_type_id";
	private static final String TAG_LIST_STOP_ORDER = "stop_order";
	private static final String TAG_LIST_STOP_TITLE = "stop_title";
	private static final String TAG_LIST_STOP_SUBTITLE = "stop_subtitle";
	private static final String TAG_LIST_STOP_DESCRIPTION = "stop_description";
	private static final String TAG_LIST_STOP_LAT = "stop_lat";
	private static final String TAG_LIST_STOP_LON = "stop_lon";
	private static final String TAG_LIST_STOP_PHOTO_URL = "stop_photo_url";
	private static final String TAG_LIST_STOP_AUDIO_URL = "stop_audio_url";
	private static final String TAG_LIST_STOP_IS_VISIBLE = "is_visible";
	private static final String TAG_LIST_STOP_DIRECTIONAL_HEADING = "directional_heading";
	/**
	 * Same key text as TAG_LIST_TOUR_PLAY_DISTANCE, so in the list parse the tour and its first
	 * stop get the same play distance value.
	 */
	private static final String TAG_LIST_STOP_PLAY_DISTANCE = "play_distance";
	private static final String TAG_LIST_STOP_SHARE_TEXT = "stop_share_text";
	private static final String TAG_LIST_STOP_VID_TYPE = "stop_vid_type";
	private static final String TAG_LIST_STOP_VID_EXTERNAL = "stop_vid_external";
    // custom app data
    private static final String TAG_CA_CUSTOM_APP_ID = "ca_id";
    private static final String TAG_CA_APP_NAME = "app_name";
    private static final String TAG_CA_INTRO_VIDEO = "intro_video";
    private static final String TAG_CA_INTRO_VIDEO_YN = "intro_video_yn";
    private static final String TAG_CA_INTRO_VIDEO_DESCRIPTION = "intro_video_description";
    private static final String TAG_CA_MAP_DOCUMENT = "map_document";
    private static final String TAG_CA_WELCOME_MESSAGE = "welcome_message";
    private static final String TAG_CA_LAT = "start_lat";
    private static final String TAG_CA_LON = "start_lon";
    private static final String TAG_CA_CALENDAR_URL = "calendar_url";
    private static final String TAG_CA_CALENDAR_TYPE = "calendar_type";
    private static final String TAG_CA_CALENDAR_DATA = "calendar_data";
    private static final String TAG_CA_LAST_UPDATED = "last_updated";
    private static final String TAG_CA_FACEBOOK_URL = "app_facebook";
    private static final String TAG_CA_TWITTER_URL = "app_twitter";
    private static final String TAG_CA_INSTAGRAM_URL = "app_instagram";
    private static final String TAG_CA_YOUTUBE_URL = "app_youtube";

    public String AddressStreet;
    public String AddressCity;
    public String AddressState;
    public String AddressCountry;
    public String SelectedLanguage;
    public String Language1;
    public String Language2;
    public String Language3;
    public String LanguageAudio1;
    public String LanguageAudio2;
    public String LanguageAudio3;
    public int LastUpdated;
    public int IndoorTour;
	
	/**
	 * Downloaded files go to the external storage directory, then this path, then the tour ID, as
	 * in .../iTours/42/; the leading slash is needed because the storage path string has no
	 * trailing one.
	 */
	public static String TEMP_FOLDER_PATH = "/iTours/";
	public static String TEMP_FOLDER_CACHE = "iTours/cache";
	
	/**
	 * Returned by stringToDouble and stringToInt when text doesn't parse; being zero, a real "0"
	 * can't be told apart from bad input, which is why a stop designation of 0 is treated as
	 * absent.
	 */
	public static double INVALID_DOUBLE = 0.0;
	public static int INVALID_INT = 0;
	
	/**
	 * PARSE_ONLY stores tour data without downloading any media and leaves the tour marked not
	 * downloaded; retrieveFullTour treats any other value, such as PARSE_AND_REPLACE, as a full
	 * download.
	 */
	public static int PARSE_ONLY = 51;
	public static int PARSE_AND_REPLACE = 52;
	
	/**
	 * MAX_ROUTES caps both the routes read per tour and the tours linked in retrieveCustomApp;
	 * MAX_POINTS_PER_ROUTE caps the points read per route, so a longer route is cut off after its
	 * first 100 points.
	 */
	public static int MAX_ROUTES = 200;
	public static int MAX_POINTS_PER_ROUTE = 100;
    
    /**
     * Each worker thread opens its own DBAdapter from appContext and closes it before it ends;
     * prefs is shared by every thread of this instance and reread with Read() before its values
     * are used.
     */
    Context appContext;
    ContentResolver contentResolver;
    Prefs prefs;
    JSONArray jTours = null;
    /**
     * Overwritten from ANDROID_ID in the constructor and sent as install_id with every metrics
     * post.
     */
    String androidID = "Unknown";
    /**
     * When true, retrieveListOfTours fetches from tourListURLDebug instead of tourListURL.
     */
    boolean bDebugMode = false;

	
	/**
	 * Applies any server URL saved in the shared preferences before a request runs, since all URL
	 * fields are static; an unset value leaves the defaults. Debug mode is decided once here from
	 * the device ID and never changes afterwards.
	 */
	public Server(Context c, ContentResolver cr) {
		appContext = c; 
		contentResolver = cr;
		prefs = new Prefs(appContext);
		setServerAddress(PreferenceManager.getDefaultSharedPreferences(appContext).getString(Prefs.PREF_SERVER_URL, null));
		
		// get unique identifier for device; developer devices run in debug mode
        androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        // Any of the listed device IDs switches on debug mode; other devices keep the default
        // false.
        if (androidID.equals("DEVELOPER_DEVICE_ID_1")) {
        	bDebugMode = true;
        } else if (androidID.equals("DEVELOPER_DEVICE_ID_2")) {
        	bDebugMode = true;
        } else if (androidID.equals("DEVELOPER_DEVICE_ID_3")) {
            bDebugMode = true;
        } else if (androidID.equals("DEVELOPER_DEVICE_ID_4")) {
            bDebugMode = true;
        }
	}
	
	/**
	 * Nothing to release here: each background task opens and closes its own database connection.
	 */
	public void close() {
	}

    /** setServerAddress
     *  points every server URL at the given address (the server setting); null keeps the default
     */
    public static void setServerAddress(String sAddress) {
        // Null or empty input returns before anything changes. Otherwise every URL is rebuilt from
        // the given base plus "/API"; for a base B, tourListURL becomes B/API/getActiveTours.php.
        // The fields are static, so the change applies to every Server instance and to any request
        // that builds its URL afterwards.
        if (sAddress == null || sAddress.length() < 1) return;
        domainName = sAddress;
        domainPath = domainName + "/API";
        // Media now shares the API path, so a relative pin name resolves to B/API/name.
        mediaPath = domainPath;
        tourListURL = domainPath + "/getActiveTours.php";
        tourListURLDebug = domainPath + "/getActiveTours.php?showall";
        metricURL = domainPath + "/appConnector.php";
        signupEmailURL = domainPath + "/register.php";
        signupFacebookURL = domainPath + "/useFB.php";
        signinURL = domainPath + "/login.php";
        recordAppPurchaseURL = domainPath + "/recordAppPurchase.php";
        cancelAppPurchaseURL = domainPath + "/cancelAppPurchase.php";
        rateTourURL = domainPath + "/rateTour.php";
        getRatingsURL = domainPath + "/getTourRatings.php?user_id=";
        oneTourURL = domainPath + "/getTour.php?device=android&q=";
        customAppURL = domainPath + "/custom_app_data/get_app.php?ca_id=";
        checkUserURL = domainPath + "/getUserAccount.php";
        exploreDataURL = domainPath + "/getExplorePoints.php?";
        calendarURL = domainPath + "/calendar/calendarXML.php?aid=";
    }

    /** retrieveFullTour
     *  gets complete stops, routes, and updates tour data
     */
    public boolean retrieveFullTour(final String sID, final String sInAppID, final Handler handler, final int iParseMethod, final double lat, final double lon) {
        // start thread here to do actual work
        Thread t = new Thread() {
            // Runs the whole fetch, parse and download on the worker thread; every outcome reaches
            // the caller only through handler. Handler.dispatchMessage calls the handler's code
            // right here on this thread, not through its Looper, and msg is one Message reused for
            // every report, so a handler must copy what it needs before it returns.
            public void run() {
                JSONArray jaStops = null;
                JSONArray jaStopImages = null;
                JSONArray jaRoutes = null;
                // Running count of files handled, sent in arg1 after each pin, thumbnail, music
                // and stop file.
                int currfilecount = 0;
                // Validation messages are appended to this prefix and sent as msg.obj with
                // STATUS_TOUR_FAIL.
                String sFailReason = "Problem with tour data: ";
                // Crash-report keys name the tour being loaded; any failure here is ignored so
                // reporting never stops the download.
                try {
                    Crashlytics.setString("Tour ID", sID);
                    Crashlytics.setString("Tour In App ID", sInAppID);
                    Crashlytics.setString("Tour Name", "");
                    Crashlytics.setString("Latitude", String.valueOf(lat));
                    Crashlytics.setString("Longitude", String.valueOf(lon));
                } catch (Exception e) {}
                // fetch data from url
                Message msg = new Message();
                // The database is opened once for the whole task; the early returns below and the
                // end of run each close it, and any new exit path must do the same.
                DBAdapter db = new DBAdapter(appContext);
                db.open();
                prefs.Read();
                Server.DebugMsg("retrieveFullTour started");
                JSONObject json = new JSONObject();
                // Creating JSON Parser instance
                JSONParser jParser = new JSONParser();
                // Explore mode: the response is a bare array of points around lat/lon rather than
                // a tour object.
                if (sInAppID.equals(Server.EXPLORE_TOUR_ID)) {
                    // get the explore points
                    String sTourURL = exploreDataURL + "lat=" + String.valueOf(lat) + "&lng=" + String.valueOf(lon) + "&radius=" + exploreRadiusMiles + "&limit="+exploreMaxPoints;
                    Server.DebugMsg("Reading EXPLORE POCs: " + sTourURL);
                    jaStops = jParser.getJSONArrayFromUrl(sTourURL);
                    // The fetch location and time are recorded before the result is checked, so
                    // they update even when no points come back.
                    prefs.SetActiveExtract(lat, lon, System.currentTimeMillis());
                    // With no points, the old explore stops are removed as well, so the map does
                    // not keep points from an earlier location.
                    if (jaStops == null || jaStops.length() < 1) {
                        // error no POCs found
                        msg.what = STATUS_TOUR_FAIL;
                        msg.obj = "No points of interest within " + exploreRadiusMiles + " miles." + sTourURL;
                        handler.dispatchMessage(msg);
                        // delete current extract
                        db.deleteStopsForTour(EXPLORE_TOUR_ID);
                        db.close();
                        return;
                    }
                } else {
                    // get normal tour
                    String sTourURL = oneTourURL + sInAppID;
                    // Tablet builds, flagged by R.bool.isTablet, add &tablet=tablet to the tour
                    // request.
                    boolean isTablet = appContext.getResources().getBoolean(R.bool.isTablet);
                    if (isTablet) {
                        sTourURL = sTourURL + "&tablet=tablet";
                    }
                    Server.DebugMsg("Reading tour: " + sTourURL);
                    json = jParser.getJSONObjectFromUrl(sTourURL);
                    // A failed or unparseable download gives null here and ends the task with
                    // STATUS_TOUR_FAIL.
                    if (json == null) {
                        msg.what = STATUS_TOUR_FAIL;
                        msg.obj = "Error downloading tour";
                        handler.dispatchMessage(msg);
                        db.close();
                        return;
                    }
                }
                try {
                    // The tour data sits under a "tour" key; if that key is missing the exception
                    // is printed and parsing goes on against the outer object.
                    if (!sInAppID.equals(Server.EXPLORE_TOUR_ID)) json = json.getJSONObject("tour");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
				int numFiles;
				// getTourByID also loads db.tour, the stored list entry whose thumbnail, music and
				// LastUpdated are used below. A known tour expects three files per stop plus
				// thumbnail, music and three pins: 10 stops give 10*3 + 2 + 3 = 35. Otherwise a
				// provisional 100 is used.
				if (db.getTourByID(sID) && ! sInAppID.equals(Server.EXPLORE_TOUR_ID)) {
					numFiles = db.tour.NumStops*3 + 2 + 3;
				} else {
					numFiles = 100;
				}


				// First progress report: arg1 is 0 of arg2 expected files.
				msg.arg2 = numFiles;
				msg.what = STATUS_TOUR_PERCENT_DONE;
				msg.arg1 = 0;
				handler.dispatchMessage(msg);
				Tour tour = new Tour();
				Stop stop = new Stop();
				if (json != null) {
                    // we have JSON, parse it
                    try {
                        DebugMsg("retrieveFullTour - parsing...");
                        Boolean bIsValidTour = true;
                        // delete stops
                        db.deleteStopsForTour(sID);

                        // Explore data has no tour header, so fixed values are used, and the
                        // expected total becomes the number of points.
                        if (sInAppID.equals(Server.EXPLORE_TOUR_ID)) {
                            // special data
                            tour.TourID = sID;
                            tour.Title = Server.EXPLORE_TOUR_ID;
                            tour.Description = Server.EXPLORE_TOUR_ID;
                            tour.InAppID = Server.EXPLORE_TOUR_ID;
                            tour.Vid = "";
                            tour.VidStill = "";
                            tour.IsGhostTour = 0;
                            tour.Zip = "";
                            tour.IsFree = Tour.IS_FREE_YES;
                            tour.NumStops = jaStops.length();
                            numFiles = tour.NumStops;
                            msg.arg2 = tour.NumStops;
                        } else {

                            tour.TourID = sID;
                            tour.Title = fixJSONString(jsonGetString(json, TAG_TITLE));
                            tour.Description = fixJSONString(jsonGetString(json, TAG_DESCRIPTION));
                            tour.InAppID = fixJSONString(jsonGetString(json, TAG_INAPPID));
                            tour.Vid = fixJSONString(jsonGetString(json, TAG_VID));
                            tour.VidStill = fixJSONString(fixJSONString(jsonGetString(json, TAG_VIDSTILL)));
                            tour.IsGhostTour = stringToInt(jsonGetString(json, TAG_ISGHOSTTOUR));
                            tour.Zip = fixJSONString(jsonGetString(json, TAG_ZIP));
                            // tour.TourID comes from the sID argument, so this check only fails
                            // for an empty argument. An invalid tour is still parsed and its files
                            // downloaded, but no routes or stops are inserted and the tour row is
                            // not updated.
                            if (tour.TourID == null || tour.TourID.length() < 1) {
                                bIsValidTour = false;
                                sFailReason += "Invalid Tour ID";
                            }
                            if (tour.Title == null || tour.Title.length() < 1) {
                                bIsValidTour = false;
                                sFailReason += "Invalid Tour Title";
                            }
                            if (tour.InAppID == null || tour.InAppID.length() < 1) {
                                bIsValidTour = false;
                                sFailReason += "Invalid Tour In App ID";
                            }

                            // Pin values without http are relative names and get the media base
                            // prepended, so pin.png becomes mediaPath + "/pin.png"; full URLs are
                            // kept as sent.
                            tour.CustomPinNormal = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_NORMAL));
                            if (tour.CustomPinNormal != null && tour.CustomPinNormal.length() > 0 && ! tour.CustomPinNormal.contains("http"))
                                tour.CustomPinNormal = mediaPath + "/" + tour.CustomPinNormal;
                            tour.CustomPinActive = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_ACTIVE));
                            if (tour.CustomPinActive != null && tour.CustomPinActive.length() > 0 && ! tour.CustomPinActive.contains("http"))
                                tour.CustomPinActive = mediaPath + "/" + tour.CustomPinActive;
                            tour.CustomPinExempt = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_EXEMPT));
                            if (tour.CustomPinExempt != null && tour.CustomPinExempt.length() > 0 && ! tour.CustomPinExempt.contains("http"))
                                tour.CustomPinExempt = mediaPath + "/" + tour.CustomPinExempt;
                            // Files are only downloaded for a full parse, but the progress below
                            // advances in both modes so the counts line up with the expected
                            // total.
                            if (iParseMethod != PARSE_ONLY) {
                                downloadFile(tour.CustomPinNormal, tour.TourID);
                                downloadFile(tour.CustomPinActive, tour.TourID);
                                downloadFile(tour.CustomPinExempt, tour.TourID);
                            }
                            msg.what = STATUS_TOUR_PERCENT_DONE;
                            // The three pins count as three files.
                            currfilecount += 3;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);
                            // save thumbnail
                            if (iParseMethod != PARSE_ONLY) downloadFile(db.tour.Thumbnail, tour.TourID);
                            msg.what = STATUS_TOUR_PERCENT_DONE;
                            currfilecount++;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);
                            // save background music
                            if (iParseMethod != PARSE_ONLY) downloadFile(db.tour.BackgroundMusic, tour.TourID);
                            msg.what = STATUS_TOUR_PERCENT_DONE;
                            currfilecount++;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);

                            // Stored routes are cleared before the new ones are inserted.
                            db.deleteRoutesForTour(tour.TourID);

                            // get routes
                            Server.DebugMsg("retrieveFullTour routes...");
                            // routes is an array of routes, each an array of [lat, lon] pairs; a
                            // missing key throws and ends in STATUS_TOUR_FAIL.
                            jaRoutes = json.getJSONArray(TAG_ROUTES);
                            int maxroutes = jaRoutes.length();
                            if (maxroutes > MAX_ROUTES) maxroutes = MAX_ROUTES;
                            // A routes value whose text is "null" or "[null]" counts as no routes,
                            // so no inner array is read from it.
                            String sTest = jaRoutes.toString();
                            if (sTest == null || sTest.length() <= 0 || sTest.equalsIgnoreCase("null") || sTest.equalsIgnoreCase("[null]"))
                                maxroutes = 0;
                            for (int i = 0; i < maxroutes; i++) {
                                Route route = new Route();
                                // Seq numbers routes from 1; TourID is taken from the response's
                                // id field, not from sID.
                                route.Seq = i+1;
                                route.TourID = json.getString(TAG_ID);
                                // each route has an array of points
                                JSONArray jaOneRoute = jaRoutes.getJSONArray(i);
                                int oneroutelen = jaOneRoute.length();
                                int onemaxroutes = oneroutelen;
                                if (onemaxroutes > MAX_POINTS_PER_ROUTE) onemaxroutes = MAX_POINTS_PER_ROUTE;
                                // Each point shifts the previous end into Lat1/Lon1 before reading
                                // the new end, so one row is inserted per point as a segment from
                                // the prior point: points A, B, C give rows (start, A), (A, B),
                                // (B, C), where start is the new Route's initial Lat2/Lon2.
                                for (int j = 0; j < onemaxroutes; j++) {
                                    route.Lat1 = route.Lat2;
                                    route.Lon1 = route.Lon2;
                                    JSONArray jaOnePoint = jaOneRoute.getJSONArray(j);
                                    route.Lat2 = jaOnePoint.getDouble(0);
                                    route.Lon2 = jaOnePoint.getDouble(1);
                                    if (bIsValidTour) db.insertRoute(route);
                                }
                            }
                            // stops is required for a tour; a missing key throws into the failure
                            // path.
                            jaStops = json.getJSONArray(TAG_STOPS);
                        }
						// For a full download, LastDownloaded takes the LastUpdated value of the
						// stored list entry.
						if (iParseMethod != PARSE_ONLY) tour.LastDownloaded = db.tour.LastUpdated;
						int maxstops = jaStops.length();
						Server.DebugMsg("retrieveFullTour stops...");
						// loop through all stops
						for (int i = 0; i < jaStops.length(); i++) {
                            stop = new Stop();
                            JSONObject joStops = jaStops.getJSONObject(i);
                            stop.Seq = i+1;
                            // Explore points use their index as stop ID and display number, and
                            // Distance is the distance in miles from the caller's lat/lon computed
                            // by myDistance.
                            if (sInAppID.equals(Server.EXPLORE_TOUR_ID)) {
                                // explore data populates fewer fields
                                stop.TourID = Server.EXPLORE_TOUR_ID;
                                stop.SmallImage = fixJSONString(jsonGetString(joStops, Server.TAG_STOP_IMAGE_THUMB));
                                stop.Image = stop.SmallImage;
                                stop.StopID = i+1;
                                stop.AltSeq = i+1;
                                stop.Lat = stringToDouble(jsonGetString(joStops, Server.TAG_LAT));
                                stop.Lon = stringToDouble(jsonGetString(joStops, Server.TAG_LON));
                                stop.Distance = myDistance(lat, lon, stop.Lat, stop.Lon);
                                stop.Category = stringToInt(jsonGetString(joStops, Server.TAG_LIST_STOP_CATEGORY));
                            } else {
                                // Tour stops take the server's stop_id and the tour's id field.
                                stop.TourID = json.getString(TAG_ID);
                                stop.StopID = stringToInt(jsonGetString(joStops, TAG_LIST_STOP_ID));
                                stop.StopType = stringToInt(jsonGetString(joStops, Server.TAG_LIST_STOP_TYPE_ID));
                                stop.Subtitle = fixJSONString(jsonGetString(joStops, TAG_SUBTITLE));
                                stop.Image = fixJSONString(jsonGetString(joStops, TAG_STOP_IMAGE));
                                stop.Audio = fixJSONString(jsonGetString(joStops, Server.TAG_STOP_AUDIO));
                                stop.VidType = fixJSONString(jsonGetString(joStops, Server.TAG_LIST_STOP_VID_TYPE));
                                stop.VidExternal = fixJSONString(jsonGetString(joStops, Server.TAG_LIST_STOP_VID_EXTERNAL));
                                stop.SmallImage = fixJSONString(jsonGetString(joStops, Server.TAG_STOP_IMAGE_THUMB));
                                stop.DonateYN = stringToInt(jsonGetString(joStops, Server.TAG_STOP_DONATE_YN));
                                stop.DefaultDonateAmount = stringToInt(jsonGetString(joStops, Server.TAG_STOP_DEFAULT_DONATE_AMOUNT));
                                stop.PaypalEmail = fixJSONString(jsonGetString(joStops, Server.TAG_STOP_PAYPAL_EMAIL));
                                stop.IsVisible = stringToInt(jsonGetString(joStops, Server.TAG_LIST_STOP_IS_VISIBLE));
                                stop.DirectionalHeading = fixJSONString(jsonGetString(joStops, Server.TAG_LIST_STOP_DIRECTIONAL_HEADING));
                                // sequence # may be overridden by server, look for stop designation
                                String sTempStopSeq = fixJSONString(jsonGetString(joStops, TAG_STOP_DESIGNATION));
                                stop.AltSeq = stop.Seq;
                                if (sTempStopSeq != null && sTempStopSeq.length() > 0) {
                                    int iTempStopSeq = stringToInt(sTempStopSeq);
                                    if (iTempStopSeq != INVALID_INT) {
                                        stop.AltSeq = iTempStopSeq;
                                    }
                                }

                            }

                            // fields common to tour stops and explore points
                            stop.Title = fixJSONString(jsonGetString(joStops, TAG_TITLE));
                            stop.Description = fixJSONString(jsonGetString(joStops, TAG_DESCRIPTION));
                            // For explore points Lat and Lon are read again here with the same
                            // keys, so they keep the values used for Distance.
                            stop.Lat = stringToDouble(jsonGetString(joStops, TAG_LAT));
                            stop.Lon = stringToDouble(jsonGetString(joStops, TAG_LON));
                            stop.PlayDistance = stringToDouble(jsonGetString(joStops, TAG_LIST_STOP_PLAY_DISTANCE));
                            // fixFileName turns the text of an empty JSON array into "", which
                            // downloadFile skips.
                            stop.Image = fixFileName(stop.Image);
                            if (iParseMethod != PARSE_ONLY) downloadFile(stop.Image, tour.TourID);
                            // Each stop counts three files (image, small image, audio), matching
                            // the NumStops*3 estimate, whether or not anything was downloaded.
                            currfilecount++;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);
                            stop.SmallImage = fixFileName(stop.SmallImage);
                            if (iParseMethod != PARSE_ONLY) downloadFile(stop.SmallImage, tour.TourID);
                            currfilecount++;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);
                            stop.Audio = fixFileName(stop.Audio);
                            if (iParseMethod != PARSE_ONLY) downloadFile(stop.Audio, tour.TourID);
                            currfilecount++;
                            msg.arg1 = currfilecount;
                            handler.dispatchMessage(msg);

                            // additional stop images (up to three are kept)
                            int numImages = 0;
                            // more_images is optional: when it is absent, the exception leaves
                            // numImages at 0. Explore data lists plain URL strings; tour data
                            // lists objects with an image_url field.
                            try {
                                jaStopImages = joStops.getJSONArray(TAG_STOP_MORE_IMAGES);
                                numImages = jaStopImages.length();
                            } catch (JSONException e1) {}
                            for (int j = 0; j < numImages; j++) {
                                String sURL;
                                if (sInAppID.equals(Server.EXPLORE_TOUR_ID)) {
                                    sURL = jaStopImages.getString(j);
                                } else {
                                    JSONObject joStopImages = jaStopImages.getJSONObject(j);
                                    sURL = fixJSONString(jsonGetString(joStopImages, TAG_STOP_MORE_IMAGE_URL));
                                }
                                // Every non-empty URL is downloaded, but only positions 0, 1 and 2
                                // are kept as Image2 to Image4; empty entries still use up a
                                // position, so an empty first entry leaves Image2 unset.
                                if (sURL != null && sURL.length() > 0) {
                                    if (iParseMethod != PARSE_ONLY) downloadFile(sURL, tour.TourID);
                                    if (j == 0) {
                                        stop.Image2 = sURL;
                                    } else if (j == 1) {
                                        stop.Image3 = sURL;
                                    } else if (j == 2) {
                                        stop.Image4 = sURL;
                                    }
                                }
                            }

                            // Only a valid tour's stops are written; a failed insert, shown by a
                            // negative result, is logged and the loop goes on.
                            if (bIsValidTour) {
                                if (db.insertStop(stop) < 0) Server.DebugMsg("Error inserting stop #" + String.valueOf(i+1));
                            } else {
                                Server.DebugMsg("Can't insert stop - " + sFailReason);
                            }
						}

						// arg1 is set to the total so the final progress report shows completion.
						msg.what = STATUS_TOUR_PERCENT_DONE;
						msg.arg1 = msg.arg2;
						handler.dispatchMessage(msg);

						// Explore data never sets jaRoutes, so it ends with RouteCount 0;
						// otherwise the length of the routes array is stored.
						if (jaRoutes == null || jaRoutes.length() < 1 || jaRoutes.equals("null")) {
                            tour.RouteCount = 0;
                        } else {
                            tour.RouteCount = jaRoutes.length();
                        }

						// IsDownloaded is only set for a full download; PARSE_ONLY leaves the new
						// Tour's default.
						if (iParseMethod == PARSE_ONLY) {
							tour.StopCount = jaStops.length();
						} else {
							tour.StopCount = jaStops.length();
							tour.IsDownloaded = Tour.IS_DOWNLOADED_YES;
						}
                        if (! bIsValidTour) {
                            msg.what = STATUS_TOUR_FAIL;
                            msg.obj = sFailReason;
                            handler.dispatchMessage(msg);
                        } else {
							boolean bStatus = false;
							// The flag tells updateTourFullDownload whether files were fetched;
							// PARSE_ONLY passes false.
							if (iParseMethod == PARSE_ONLY) {
								// marks as not downloaded
								bStatus = db.updateTourFullDownload(tour.InAppID, false, tour);
							} else {
								bStatus = db.updateTourFullDownload(tour.InAppID, true, tour);
							}
		                    Server.DebugMsg("Update tour status = " + bStatus);
                        }

                        Server.DebugMsg("retrieveFullTour finished");
                        msg.what = STATUS_TOUR_OK;
                        handler.dispatchMessage(msg);
                    } catch (JSONException e) {
                        msg.what = STATUS_TOUR_FAIL;
                        msg.obj = e.toString();
                        handler.dispatchMessage(msg);
                        e.printStackTrace();
                    }
                }
				if (db != null) db.close();
            }
        };

        // start the thread
        t.start();
        // Returns at once; the outcome arrives later through handler.
        return true;
    }

    /**
     * Turns "[]" or "[ ]", the text of an empty JSON array, into "" so no download is attempted;
     * other values are trimmed. The input must not be null.
     */
    private String fixFileName(String sFileName) {
        String sOut = sFileName;
        if (sFileName.equals("[]")) sOut = "";
        else if (sFileName.equals("[ ]")) sOut = "";
        else sOut = sFileName.trim();
    	return sOut;
    }
    
    /**
     * getCanonicalPath throws IOException when the path can't be resolved; otherwise the name
     * counts as valid. The file need not exist and nothing is created.
     */
    public static boolean isFilenameValid(String file) {
        File f = new File(file);
        boolean bRetVal = false;
        try {
           f.getCanonicalPath();
           bRetVal = true;
        } catch (IOException e) {
           bRetVal = false;
        }
        return bRetVal;
}
 /** sendMetricsToServer
  * Gets all stored metric data from database, and sends to server
  */
    public boolean sendMetricsToServer() {
        // start thread here to do actual work
        Thread t = new Thread() {
            // Sends stored metrics one tour at a time and deletes a tour's rows only after the
            // server accepts its post, so failed sends stay stored for the next call.
            public void run() {
                String sOut = null;
                boolean bFirstStop = true;
                // Placeholder previous ID so the first row always starts a new tour group.
                String sPrevTourID = "xxx";
                DBAdapter db = new DBAdapter(appContext);
                db.open();
                // A null cursor ends the task after closing the database; nothing is reported,
                // since this method takes no handler.
                Cursor c = db.getAllMetrics();
                if (c == null) {
                    db.close();
                } else {
                    int count = c.getCount();
                    if (count > 0) c.moveToFirst();
                    // Rows are grouped by consecutive TourID, so rows of one tour must be adjacent
                    // in the cursor or that tour is posted in several pieces. Rows T1, T1, T2 give
                    // one post for T1 with two stop objects, then one for T2.
                    for (int i = 0; i < count; i++) {
                        Metric m = new Metric();
                        m.populateFromCursor(c);
                        c.moveToNext();
                        // A new tour closes the previous JSON array with ] and posts it before the
                        // new tour's prefix is started.
                        if (! m.TourID.equals(sPrevTourID)) {
                            if (sOut != null) {
                                sOut += "]";
                                boolean b = sendMetricToServer(metricURL, sOut);
                                if (b) {
                                    // if successful, delete metrics for previous tour
                                    db.deleteMetricsForTour(sPrevTourID);
                                }
                            }
                            sOut = startMetricForTour(m);
                            bFirstStop = true;
                            sPrevTourID = m.TourID;
                        }
                        // Commas go between stop objects only, never before the first one of a
                        // tour.
                        if (! bFirstStop) sOut += ",";
                        bFirstStop = false;
                        sOut += buildMetricForStop(m);
                    }
                    // last send
                    if (sOut != null) {
                        sOut += "]";
                        boolean b = sendMetricToServer(metricURL, sOut);
                        if (b) {
                            // delete metrics for this (the last) tour
                            db.deleteMetricsForTour(sPrevTourID);
                        }
                    }
                    c.close();
                    db.close();
                }
            }
        };
        t.start();
        return true;
    }
	


    
    /** sendMetricToServer
     * sends metric string (more contents than other JSON encoded) 
     */
	boolean sendMetricToServer(String sURL, String sParameters) {
		// Success needs a non-null reply containing all three words success, status and
		// register_visit; postWebPage returns "" after a network error, which fails this check.
		String s = postWebPage(sURL, sParameters);
		boolean bSuccess = true;
        if (s == null || !s.contains("success") || !s.contains("status") || !s.contains("register_visit")) {
        	// failure
        	bSuccess = false;
        } 
		return bSuccess;
	}

    /** sendSignupToServer
     * sends textual data about user
     *
     * Parms:
     *      random_key ........... alphanumeric string to hash with other fields
     *      os, id, email, first_name, last_name
     *
     * Response contains id, token, error_code and error; a non-empty error_code
     * other than "success" means the signup failed.
     */
    public boolean sendSignupToServer(final Handler serverHandler, final Registration registration, final boolean bFacebookRetry) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
                String sID = null;
                String sToken = null;
                // Email signup URL is different from others
                String sParameters = registration.getFieldValuesString();
                String s;
                // Type 0 posts to the email signup URL; any other type goes to signupFacebookURL.
                if (registration.iRegistrationType == 0) {
                    s = postWebPage(signupEmailURL, sParameters);
                } else {
                    s = postWebPage(signupFacebookURL, sParameters);
                }
                Message msg = new Message();

                String sStatus = null;
                String sMessage = null;
                // A reply that isn't JSON, including an empty one, throws here and leaves all four
                // values null.
                try {
                    JSONObject json = new JSONObject(s);
                    sStatus = fixJSONString(jsonGetString(json, "error_code"));
                    sMessage = fixJSONString(jsonGetString(json, "error"));
                    sID = fixJSONString(jsonGetString(json, "id"));
                    sToken = fixJSONString(jsonGetString(json, "token"));
                } catch (Exception e) {
                }

                // basic error handling
                if (s == null || s.length() == 0 || (sStatus != null && sStatus.length() > 0 && ! sStatus.equals("success"))) {
                    if (bFacebookRetry) {
                        msg.what = STATUS_REGISTER_FAIL_RETRY;
                    } else {
                        msg.what = STATUS_REGISTER_FAIL;
                    }
                    msg.obj = sMessage;
                } else {
                    msg.what = STATUS_REGISTER_OK;
                    // Credentials are stored only when both id and token came back;
                    // STATUS_REGISTER_OK is sent even when they did not.
                    if (sID != null && sID.length() > 0 && sToken != null && sToken.length() > 0) {
                        // store values to prefs
                        prefs.Read();
                        prefs.UserToken = sToken;
                        prefs.UserLoginServerID = sID;
                        prefs.UserRegistered = true;
                        // Type 0 stores the email method and type 1 the FB method; other types
                        // store LOGIN_METHOD_NONE.
                        if (registration.iRegistrationType == 0) {
                            prefs.UserLoginMethod = Prefs.LOGIN_METHOD_EMAIL;
                        } else if (registration.iRegistrationType == 1) {
                            prefs.UserLoginMethod = Prefs.LOGIN_METHOD_FB;
                        } else {
                            prefs.UserLoginMethod = Prefs.LOGIN_METHOD_NONE;
                        }
                        prefs.Save();
                    }
                }
                // dispatchMessage runs the handler's code on this worker thread, not on the
                // handler's own Looper.
                serverHandler.dispatchMessage(msg);
            }
        };

        // start the thread
        t.start();
        return true;
    }

    /**
     * Blocking sign-in used by the account calls below, so it must run off the main thread. The FB
     * login method repeats the signup post with the stored registration; every other method posts
     * JSON. It returns a non-null ApiResult whose fields stay unset when the request or parsing
     * fails.
     */
    public ApiResult getSignInResult(Prefs prefs) {
        ApiResult result = new ApiResult();
        String sResult;
        if (prefs.UserLoginMethod == Prefs.LOGIN_METHOD_FB) {
            // Facebook signup URL is different from others
            Registration registration = new Registration();
            registration.fillFromPrefs(prefs);
            String sParameters = registration.getFieldValuesString();
            sResult = postWebPage(signupFacebookURL, sParameters);
        } else {
            // Use POST in JSON format for email signin
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", prefs.Username);
            paramsMap.put("password", prefs.Password);
            // The hash is the MD5 hex of the username followed by the password: "ann" and "pw"
            // hash the string "annpw".
            paramsMap.put("hash", getHash(prefs.Username+prefs.Password));
            sResult = postWebPageJSON(signinURL, paramsMap);
        }

        // postWebPageJSON returns null on any HTTP error or failure, which skips parsing and
        // leaves prefs untouched.
        if (sResult != null) {
            try {
                JSONObject json = new JSONObject(sResult);
                result.sID = fixJSONString(jsonGetString(json, "id"));
                result.sToken = fixJSONString(jsonGetString(json, "token"));
                result.sErrorCode = fixJSONString(jsonGetString(json, "error_code"));
                result.sErrorMessage = fixJSONString(jsonGetString(json, "error"));
                // Only a reply with an id updates the stored token and id; an error reply leaves
                // the old credentials in prefs.
                if (result.sID != null && result.sID.length() > 0) {
                    // store values to prefs for good login only
                    prefs.Read();
                    prefs.UserToken = result.sToken;
                    prefs.UserLoginServerID = result.sID;
                    prefs.UserLoginMethod = Prefs.LOGIN_METHOD_EMAIL;  // even for Facebook login
                    prefs.UserRegistered = true;
                    prefs.Save();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


    /** a sign-in answer with an error code other than "success" is a failed login */
    private boolean signInFailed(ApiResult result) {
        // Missing or empty error codes don't count as failures, so a sign-in that got no reply at
        // all lets callers go on with the credentials already stored.
        return result.sErrorCode != null && result.sErrorCode.length() > 0 && ! result.sErrorCode.equals("success");
    }

    /** sendSigninToServer
     * signs in the user; hash = username and password combined
     */
    public boolean sendSigninToServer(final Handler serverHandler, final Prefs prefs) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
                Message msg = new Message();
                ApiResult result = getSignInResult(prefs);
                // Success is judged by a non-empty id alone, not by the error code.
                if (result == null || result.sID == null || result.sID.length() <= 0) {
                    msg.what = STATUS_SIGNIN_FAIL;
                    msg.obj = result.sErrorMessage;
                } else {
                    msg.what = STATUS_SIGNIN_OK;
                }
                serverHandler.dispatchMessage(msg);
            }
        };

        // start the thread
        t.start();
        return true;
    }

    /**
     * sendAppPurchaseToServer
     * Registers in app purchase on server
     *
     */
    public boolean sendAppPurchaseToServer(final Handler serverHandler, final String sType) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
                Message msg = new Message();

                // Settings are reloaded, then the user is signed in again so the token sent below
                // is current.
                prefs.Read();
                ApiResult result = getSignInResult(prefs);
                if (signInFailed(result)) {
                    // login failed!
                    msg.what = Server.STATUS_PURCHASE_FAIL;
                    msg.obj = result.sErrorMessage;
                    serverHandler.dispatchMessage(msg);
                    return;
                }

                // Read again because getSignInResult may have saved a new id and token.
                prefs.Read();
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("id", prefs.UserLoginServerID);
                paramsMap.put("token", prefs.UserToken);
                paramsMap.put("os", "android");
                paramsMap.put("type", sType);
                paramsMap.put("receipt", "android");
                // The hash covers id, token, the fixed receipt text "android" and the type in that
                // order: id 7, token t and type pro hash the string "7tandroidpro".
                paramsMap.put("hash", getHash(prefs.UserLoginServerID+prefs.UserToken+"android"+sType));
                String s = postWebPageJSON(recordAppPurchaseURL, paramsMap);
                String sStatus = null;
                String sMessage = null;
                try {
                    JSONObject json = new JSONObject(s);
                    sStatus = fixJSONString(jsonGetString(json, "error_code"));
                    sMessage = fixJSONString(jsonGetString(json, "error"));
                } catch (Exception e) {
                }
                // The purchase succeeds only if error_code contains "success"; a null reply or a
                // missing code fails, and the server's error text goes to msg.obj.
                if (s == null || (sStatus == null || ! sStatus.contains("success"))) {
                    msg.what = Server.STATUS_PURCHASE_FAIL;
                    msg.obj = sMessage;
                } else {
                    msg.what = Server.STATUS_PURCHASE_OK;
                }
                serverHandler.dispatchMessage(msg);
            }
        };

        // start the thread
        t.start();
        return true;



    }

    /** sendAppCancellationToServer
     *  Sends cancellation of in app purchase to server
     */
    public boolean sendAppCancellationToServer(final Handler serverHandler, final String sType) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
                Message msg = new Message();

                // Same sign-in, reload and hash steps as sendAppPurchaseToServer, posted to the
                // cancel URL.
                prefs.Read();
                ApiResult result = getSignInResult(prefs);
                if (signInFailed(result)) {
                    // login failed!
                    msg.what = Server.STATUS_CANCEL_FAIL;
                    msg.obj = result.sErrorMessage;
                    serverHandler.dispatchMessage(msg);
                    return;
                }

                prefs.Read();
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("id", prefs.UserLoginServerID);
                paramsMap.put("token", prefs.UserToken);
                paramsMap.put("os", "android");
                paramsMap.put("type", sType);
                paramsMap.put("receipt", "android");
                paramsMap.put("hash", getHash(prefs.UserLoginServerID+prefs.UserToken+"android"+sType));
                String s = postWebPageJSON(cancelAppPurchaseURL, paramsMap);
                String sStatus = null;
                String sMessage = null;
                try {
                    JSONObject json = new JSONObject(s);
                    sStatus = fixJSONString(jsonGetString(json, "error_code"));
                    sMessage = fixJSONString(jsonGetString(json, "error"));
                } catch (Exception e) {
                }
                // Same success rule as the purchase: error_code must contain "success".
                if (s == null || (sStatus == null || ! sStatus.contains("success"))) {
                    msg.what = Server.STATUS_CANCEL_FAIL;
                    msg.obj = sMessage;
                } else {
                    msg.what = Server.STATUS_CANCEL_OK;
                }
                serverHandler.dispatchMessage(msg);
            }
        };

        // start the thread
        t.start();
        return true;
    }

	/** sendRatingToServer
	 * sends rating for tour
	 * 
	 */
    public boolean sendRatingToServer(final Handler serverHandler, final Rating rating) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
            	Message msg = new Message();
            	
        		prefs.Read();
                ApiResult result = getSignInResult(prefs);
                if (signInFailed(result)) {
                    // login failed!
            		msg.what = Server.STATUS_RATINGS_FAIL;
            		msg.obj = result.sErrorMessage;
        			serverHandler.dispatchMessage(msg);
                    return;
                }

        		prefs.Read();
            	// post data
            	String sParameters = "hash=" + getHash(prefs.UserLoginServerID+prefs.UserToken+rating.InAppID+rating.Rating);
    		    sParameters += "&id=" + prefs.UserLoginServerID;
    		    sParameters += "&token=" + prefs.UserToken;
    		    sParameters += "&tour_inapp_id=" + rating.InAppID;
    		    sParameters += "&rating=" + rating.Rating;
                sParameters += "&review=" + Uri.encode(rating.Comments);
            	String s = postWebPage(rateTourURL, sParameters);
            	String sStatus = null;
                String sMessage = null;
            	try {
            	    JSONObject json = new JSONObject(s);
        			sStatus = fixJSONString(jsonGetString(json, "error_code"));
                    sMessage = fixJSONString(jsonGetString(json, "error"));
            	} catch (Exception e) {
            	}
            	// Unlike the purchase calls, the code must equal "success" ignoring case; a
            	// missing or empty code fails.
            	if (sStatus == null || sStatus.length() <= 0 || ! sStatus.equalsIgnoreCase("success")) {
            		msg.what = Server.STATUS_RATINGS_FAIL;
            		msg.obj = sMessage;
            	} else {
            		msg.what = Server.STATUS_RATINGS_OK;
            	}
            	serverHandler.dispatchMessage(msg);            		 
            }
        };

        // start the thread
        t.start();
        return true;    	
    }

    /** check user credentials with server */
	public boolean sendCheckUserToServer(final Handler handler) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
            	Message msg = new Message();
            	
        		prefs.Read();
                ApiResult result = getSignInResult(prefs);
                if (signInFailed(result)) {
                    // login failed!
            		msg.what = Server.STATUS_CHECK_USER_FAIL;
            		msg.obj = result.sErrorMessage;
        			handler.dispatchMessage(msg);
                    return;
                }

        		prefs.Read();
	
		// post data
		String sParameters = "id=" + prefs.UserLoginServerID;
		sParameters += "&token=" + prefs.UserToken;
		sParameters += "&hash=" + getHash(prefs.UserLoginServerID+prefs.UserToken);
        String s = postWebPage(checkUserURL, sParameters);
        String sMessage = null;
        String sLevel = null;
        // Reads membership.status; a missing key or a non-JSON reply puts the exception text in
        // sMessage and leaves the level null.
        try {
            JSONObject json = new JSONObject(s);
            sMessage = fixJSONString(jsonGetString(json, "error"));
            JSONObject obj = json.getJSONObject("membership");
            sLevel = obj.getString("status");
        } catch (Exception e) {
            sMessage = e.getMessage();
            Server.DebugMsg(sMessage);
        }
        // No level means failure. Any non-empty status other than "free" or "paid" still reports
        // STATUS_CHECK_USER_OK, with USER_LEVEL_NON_MEMBER in arg1.
        if (sLevel == null || sLevel.length() < 1) {
            msg.what = Server.STATUS_CHECK_USER_FAIL;
        } else {
            msg.what = Server.STATUS_CHECK_USER_OK;
            // "free" maps to member, "paid" to subscriber
            if (sLevel.equals("free")) {
                msg.arg1 = Prefs.USER_LEVEL_MEMBER;
            } else if (sLevel.equals("paid")) {
                msg.arg1 = Prefs.USER_LEVEL_SUBSCRIBER;
            } else {
                msg.arg1 = Prefs.USER_LEVEL_NON_MEMBER;
            }
        }
        handler.dispatchMessage(msg);


            }
        };

        // start the thread
        t.start();
        return true;    	
    }

	/**
	 * parse for user status
	 */
	private int parseUserStatus(String sMessage) {
		// Maps a JSON reply with email, verified and membership keys to a level: "Member" and
		// "Subscriber" map to their levels; other values, or a missing key (getString throws),
		// give USER_LEVEL_NON_MEMBER.
		int retval = Prefs.USER_LEVEL_NON_MEMBER;
		try {
			JSONObject jObject = new JSONObject(sMessage);
			if(jObject!= null){
				String sEmail = jObject.getString("email");
				String sVerified = jObject.getString("verified");
				String sMembership = jObject.getString("membership");
				if(sEmail!=null && sMembership!=null) {
					if(sMembership.equals("Member")) {
						retval = Prefs.USER_LEVEL_MEMBER;
					}
					else if(sMembership.equals("Subscriber")) {
						retval = Prefs.USER_LEVEL_SUBSCRIBER;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retval;
	}

    /**
     * Start the construction of a metrics string for a new tour
     */
    private String startMetricForTour(Metric m) {
        // Builds the form prefix of one metrics post and leaves the stop_data array open; the
        // caller appends comma-separated stop objects and the closing ]. Example:
        // action=register_visit&tour_id=5&platform=android&language=English&install_id=<device
        // id>&stop_data=[.
        String sOut = "action=register_visit&tour_id=" + m.TourID;
        sOut += "&platform=android";
        sOut += "&language=" + "English";
        sOut += "&install_id=" + androidID;
        sOut += "&stop_data=[";
        return sOut;
    }

    /**
     * add JSON data for given metric as a string object named stop
     */
    private String buildMetricForStop(Metric m) {
        // One JSON object per metric row, as in
        // {"stop_id":"3","likes":1,"timestamp_in":"a","timestamp_out":"b","audio_playback_duration":40,"donations":0};
        // stop_id is sent as a quoted string and the counts as bare numbers.
        String sOut = "{";
        sOut += addMetricString("stop_id", String.valueOf(m.StopNumber)) + ",";
        sOut += addMetricInt("likes", m.LikeCount) + ",";
        sOut += addMetricString("timestamp_in", m.TimeIn) + ",";
        sOut += addMetricString("timestamp_out", m.TimeOut) + ",";
        sOut += addMetricInt("audio_playback_duration", m.PlaybackTime) + ",";
        sOut += addMetricInt("donations", m.GiveCount);
        sOut += "}";
        return sOut;
    }

    /**
     * add string metric for stop
     */
    private String addMetricString(String sField, String sValue) {
        // Wraps the name and the value in double quotes as they are: ("stop_id", "3") gives
        // "stop_id":"3".
        String q = "\"";
        String sOut = q+sField+q + ":" + q+sValue+q;
        return sOut;
    }

    /**
     * add integer metric for stop
     */
    private String addMetricInt(String sField, int iValue) {
        // Quoted name, bare number: ("likes", 2) gives "likes":2.
        String q = "\"";
        String sOut = q+sField+q + ":" + String.valueOf(iValue);
        return sOut;
    }

    /** updatePercentComplete
     * Sends a Handler message with the percent of complete for a process, such as downloading or extracting a tour
     * @param msg: The Message object which gets populated and forwarded
     * @param handler: The caller's message Handler to process the messages
     * @param pctcomplete: 0-100 percent complete
     */
	public void updatePercentComplete(Message msg, Handler handler, int pctcomplete) {
		// Uses the STATUS_SERVER_PERCENT_DONE code, the same one the tour-list progress uses, and
		// fills and forwards the caller's msg object.
		msg.what = STATUS_SERVER_PERCENT_DONE;
		msg.arg1 = pctcomplete;
		handler.dispatchMessage(msg);
	}

	/**
	 * retrieveListOfTours
	 * Gets list of tours from URL, and compares to local Tours, adding or updating as necessary
	 */
	public boolean retrieveListOfTours(final Handler handler, final int iParseMethod, final boolean bMarkAllOwned, final String sSingleTourID, final String sCustomAppID) {
		// start thread here to do actual work
        Thread t = new Thread() {
            // Mark-and-sweep sync: stored tours are first marked unknown, each tour in the reply
            // is updated or inserted as available, and whatever is still unknown at the end is
            // marked not available.
            public void run() {
		DebugMsg("retrieveListOfTours");
    	DBAdapter db = new DBAdapter(appContext);
    	db.open();
	    // fetch data from URL
    	Message msg = new Message();
	    // Creating JSON Parser instance
	    JSONParser jParser = new JSONParser();
	    // getting JSON string from URL
	    JSONObject json;
	    JSONArray tourList;
	    // The debug URL already has a query, so extra filters are joined with &; the normal URL
	    // starts with ?, so tour 42 and app 7 give getActiveTours.php?tour_id=42&ca_id=7.
	    if (bDebugMode) {
			String sURL = tourListURLDebug;
            if (sSingleTourID != null && sSingleTourID.length() > 0) sURL += "&tour_id=" + sSingleTourID;
            if (sCustomAppID != null && sCustomAppID.length() > 0) sURL += "&ca_id=" + sCustomAppID;
            tourList = jParser.getJSONArrayFromUrl(sURL);
	    } else {
			String sURL = tourListURL;
            if (sSingleTourID != null && sSingleTourID.length() > 0) sURL += "?tour_id=" + sSingleTourID;
            if (sCustomAppID != null && sCustomAppID.length() > 0) sURL += (sURL.contains("?") ? "&" : "?") + "ca_id=" + sCustomAppID;
            tourList = jParser.getJSONArrayFromUrl(sURL);
	    }
	    // A failed download or a non-array reply gives null and ends with STATUS_SERVER_FAIL,
	    // changing nothing stored.
	    if (tourList == null) {
	    	db.close();
	    	msg.what = STATUS_SERVER_FAIL;
	    	handler.dispatchMessage(msg);
	    } else {
		    // looping through All Tours
			// all tours are reset to "unknown" availability before processing each tour
			int numTours = tourList.length();
			// The reset only runs for a non-empty list, so an empty reply marks no tours unknown.
			if (numTours > 0) {
				db.updateTourAvailabilityAll(Tour.IS_AVAILABLE_UNKNOWN, null);
			}
	        // arg2 holds the tour total; arg1 counts tours handled, starting at 1.
	        msg.arg2 = numTours;

		    for(int i = 0; i < numTours; i++){
		    	if (tourList != null)
					try {
						// A malformed entry aborts the whole pass with STATUS_SERVER_FAIL; tours
						// already reset stay marked unknown because the final sweep is skipped.
						json = tourList.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						db.close();
        		    	msg.what = STATUS_SERVER_FAIL;
        		    	handler.dispatchMessage(msg);
						return;
					}
				else
		    		json = null;
			    msg.what = STATUS_SERVER_PERCENT_DONE;
        		msg.arg1 = i+1;
        		handler.dispatchMessage(msg);
		    	Tour tour = new Tour();
		    	Stop stop = new Stop();
		        if(json != null){
		        	boolean bIsValidTour = true;
			        tour.TourID = jsonGetString(json, TAG_LIST_TOUR_ID);
			        tour.Title = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_TITLE));
			        tour.Description = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_DESCRIPTION));
			        tour.InAppID = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_INAPP_ID));
			        tour.Vid = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_VID));
			        tour.VidStill = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_VID_STILL));
				    tour.IsGhostTour = stringToInt(jsonGetString(json, TAG_LIST_TOUR_IS_GHOST_TOUR));
				    tour.Zip = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_WEATHER_ZIP));
                    tour.ContactEmail = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_CONTACT_EMAIL));
				    tour.AudioDuration = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_AUDIO_DURATION));
                    tour.ReadyForSale = stringToInt(jsonGetString(json, TAG_LIST_TOUR_READY_FOR_SALE));
				    tour.RouteDistance = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_ROUTE_DISTANCE));
				    tour.YouTubeID = jsonGetString(json, TAG_LIST_TOUR_YOUTUBE);
				    tour.BackgroundMusic = fixJSONString(jsonGetString(json, TAG_LIST_BACKGROUND_MUSIC));
                    tour.Thumbnail = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_THUMB));
                    tour.SmallImage = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_IMAGE_SMALL));
                    tour.PreviewAudio = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_INTRO_MUSIC));
				    tour.NumStops = stringToInt(jsonGetString(json, TAG_LIST_TOUR_NUMBER_OF_STOPS));
					tour.TourLevel = stringToInt(jsonGetString(json, TAG_LIST_TOUR_LEVEL));
				    tour.Lat = stringToDouble(jsonGetString(json, TAG_LIST_TOUR_LAT));
				    tour.Lon = stringToDouble(jsonGetString(json, TAG_LIST_TOUR_LON));
                    tour.Rating = stringToDouble(jsonGetString(json, TAG_LIST_TOUR_RATING_VALUE));
                    tour.RatingCount = stringToInt(jsonGetString(json, TAG_LIST_TOUR_RATING_COUNT));
                    tour.IsFeatured = stringToInt(jsonGetString(json, TAG_LIST_TOUR_IS_FEATURED));
                    tour.IsFeaturedOrder = stringToInt(jsonGetString(json, TAG_LIST_TOUR_IS_FEATURED_ORDER));
				    tour.PlayDistance = stringToDouble(jsonGetString(json, TAG_LIST_TOUR_PLAY_DISTANCE));
                    tour.FacebookURL = jsonGetString(json, TAG_LIST_TOUR_FACEBOOK_URL);
                    tour.TwitterURL = jsonGetString(json, TAG_LIST_TOUR_TWITTER_URL);
                    tour.QRCode = jsonGetString(json, TAG_LIST_TOUR_QR_CODE_URL);
                    tour.IndoorTour = stringToInt(jsonGetString(json, TAG_LIST_TOUR_INDOOR));
                    // get array of available languages
                    String sLanguages = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_AVAILABLE_LANGUAGES));
                    JSONArray tempJArray;
                    if(sLanguages != null && sLanguages.length() > 0) {
                        try {
                            tempJArray = json.getJSONArray(TAG_LIST_TOUR_AVAILABLE_LANGUAGES);
                            for (int p=0; p<tempJArray.length(); p++) {
                                if(p == 0) tour.Language1 = tempJArray.getString(p);
                                if(p == 1) tour.Language2 = tempJArray.getString(p);
                                if(p == 2) tour.Language3 = tempJArray.getString(p);
                            }
                        } catch(JSONException e) {
                        }
                    }
                    // Same three-slot rule as the languages, for the per-language audio.
                    String sLanguageAudio = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_LANGUAGE_AUDIO));
                    if(sLanguageAudio != null && sLanguageAudio.length() > 0) {
                        try {
                            tempJArray = json.getJSONArray(TAG_LIST_TOUR_LANGUAGE_AUDIO);
                            for (int p=0; p<tempJArray.length(); p++) {
                                if(p == 0) tour.LanguageAudio1 = tempJArray.getString(p);
                                if(p == 1) tour.LanguageAudio2 = tempJArray.getString(p);
                                if(p == 2) tour.LanguageAudio3 = tempJArray.getString(p);
                            }
                        } catch(JSONException e) {
                        }
                    }
                    tour.LastUpdated = stringToInt(jsonGetString(json, TAG_LIST_TOUR_LAST_UPDATED));
					tour.AddressStreet = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_ADDRESS_STREET));
					tour.AddressCity = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_ADDRESS_CITY));
					tour.AddressState = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_ADDRESS_STATE));
					tour.AddressCountry = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_ADDRESS_COUNTRY));
                    // set Category based upon server "type"
			        String sTourType = fixJSONString(jsonGetString(json, TAG_LIST_TOUR_TYPE));
			        // validate data
			        if (tour.TourID == null || tour.TourID.length() < 1) bIsValidTour = false;
                    if (tour.Title == null || tour.Title.length() < 1) bIsValidTour = false;
                    if (tour.InAppID == null || tour.InAppID.length() < 1) bIsValidTour = false;
                    if (sTourType != null) {
			        	// "0", missing or any unknown type maps to Tour; "1" gives Movie, "2"
			        	// Outdoor and "3" Ghost.
			        	if (sTourType.equals("0")) {
			        		tour.Category = "Tour";
			        	} else if (sTourType.equals("1")) {
			        		tour.Category = "Movie";
			        	} else if (sTourType.equals("3")) {
			        		tour.Category = "Ghost";
			        	} else if (sTourType.equals("2")) {
			        		tour.Category = "Outdoor";
			        	} else {
			        		tour.Category = "Tour";
			        	}        			
			        } else {
		        		tour.Category = "Tour";
			        }
                    tour.IsFree = stringToInt(jsonGetString(json, TAG_LIST_TOUR_IS_FREE));
                    tour.CustomPinNormal = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_NORMAL));
                    // Relative pin names get the media base, as in retrieveFullTour.
                    if (tour.CustomPinNormal != null && tour.CustomPinNormal.length() > 0 && ! tour.CustomPinNormal.contains("http")) tour.CustomPinNormal = mediaPath + "/" + tour.CustomPinNormal;
                    tour.CustomPinActive = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_ACTIVE));
                    if (tour.CustomPinActive != null && tour.CustomPinActive.length() > 0 && ! tour.CustomPinActive.contains("http")) tour.CustomPinActive = mediaPath + "/" + tour.CustomPinActive;
                    tour.CustomPinExempt = fixJSONString(jsonGetString(json, Server.TAG_LIST_TOUR_CUSTOM_PIN_EXEMPT));
                    if (tour.CustomPinExempt != null && tour.CustomPinExempt.length() > 0 && ! tour.CustomPinExempt.contains("http")) tour.CustomPinExempt = mediaPath + "/" + tour.CustomPinExempt;

                    // for primary tour object, populate starting stop information
			        // stop data is parsed even though it is not used yet
			        stop.TourID = tour.TourID;
			        // The Seq read from stop_order is replaced on the next line: the first stop is
			        // always Seq 1 and StopID 1.
			        stop.Seq = stringToInt(jsonGetString(json, TAG_LIST_STOP_ORDER));
			        stop.Seq = 1;
			        stop.StopID = 1;
	                stop.Title = fixJSONString(jsonGetString(json, TAG_LIST_STOP_TITLE));
	                stop.Subtitle = fixJSONString(jsonGetString(json, TAG_LIST_STOP_SUBTITLE));
	                stop.Description = fixJSONString(jsonGetString(json, TAG_LIST_STOP_DESCRIPTION));
	                stop.Lat = stringToDouble(jsonGetString(json, TAG_LIST_STOP_LAT));
	                stop.Lon = stringToDouble(jsonGetString(json, TAG_LIST_STOP_LON));
	                stop.Image = fixJSONString(jsonGetString(json, TAG_LIST_STOP_PHOTO_URL));
	                stop.Audio = fixJSONString(jsonGetString(json, TAG_LIST_STOP_AUDIO_URL));
	                stop.IsVisible = stringToInt(jsonGetString(json, TAG_LIST_STOP_IS_VISIBLE));
	                stop.DirectionalHeading = fixJSONString(jsonGetString(json, TAG_LIST_STOP_DIRECTIONAL_HEADING));
					stop.PlayDistance = stringToDouble(jsonGetString(json, TAG_LIST_STOP_PLAY_DISTANCE));
                    stop.VidType = fixJSONString(jsonGetString(json, TAG_LIST_STOP_VID_TYPE));
                    stop.VidExternal = fixJSONString(jsonGetString(json, TAG_LIST_STOP_VID_EXTERNAL));

                    // Per-language stop audio follows the same first-three rule.
                    String sStopLanguageAudio = fixJSONString(jsonGetString(json, TAG_STOP_LANGUAGE_AUDIO));
                    if(sStopLanguageAudio != null && sStopLanguageAudio.length() > 0) {
                        try {
                            tempJArray = json.getJSONArray(TAG_STOP_LANGUAGE_AUDIO);
                            for (int p=0; p<tempJArray.length(); p++) {
                                if(p == 0) stop.StopLanguageAudio1 = tempJArray.getString(p);
                                if(p == 1) stop.StopLanguageAudio2 = tempJArray.getString(p);
                                if(p == 2) stop.StopLanguageAudio3 = tempJArray.getString(p);
                            }
                        } catch(JSONException e) {
                        }
                    }

					// check for tour
					boolean bFound = false;
					// Invalid tours never look up db.tour, so they reach the insert branch, where
					// they are skipped; they stay unknown and the final sweep marks them not
					// available.
					if (bIsValidTour) bFound = db.getTourByID(tour.TourID);
					// Defaults for a tour seen for the first time: one stop, no routes, not
					// downloaded, not owned, not a favorite, and available.
					tour.RouteCount = 0;
					tour.StopCount = 1;
                    tour.IsDownloaded = Tour.IS_DOWNLOADED_NO;
					tour.IsOwned = Tour.IS_OWNED_NO;
					tour.IsFavorite = Tour.IS_FAVORITE_NO;
                    if (bMarkAllOwned) {
                        tour.IsOwned = Tour.IS_OWNED_YES;
                    }
					tour.IsAvailable = Tour.IS_AVAILABLE_YES;

                    // Fetching a single tour by ID marks it owned and not free.
                    if (sSingleTourID != null && sSingleTourID.length() > 0) {
                        tour.IsOwned = Tour.IS_OWNED_YES;
                        tour.IsFree = Tour.IS_FREE_NO;
                    }

                    if (bFound) {
                        // tour exists -- primarily update server fields, not IsDownloaded
                        tour.IsOwned = db.tour.IsOwned;
                        tour.StopCount = db.tour.StopCount;
                        tour.RouteCount = db.tour.RouteCount;
                        tour.IsDownloaded = db.tour.IsDownloaded;
                        tour.IsFavorite = db.tour.IsFavorite;
                        tour.CustomAppID = db.tour.CustomAppID;
                        tour.LastDownloaded = db.tour.LastDownloaded;
                        if (sSingleTourID != null && sSingleTourID.length() > 0) {
                            // single tour read = will be owned
                            tour.IsOwned = Tour.IS_OWNED_YES;
                            tour.IsFree = Tour.IS_FREE_NO;
                        }
                        // The four address fields are taken from the database together when the
                        // server sends no street, so the address always comes from one source.
                        if (tour.AddressStreet == null || tour.AddressStreet.length() < 1) {
                            tour.AddressStreet = db.tour.AddressStreet;
                            tour.AddressCity = db.tour.AddressCity;
                            tour.AddressState = db.tour.AddressState;
                            tour.AddressCountry = db.tour.AddressCountry;
                        }
                        // bMarkAllOwned overrides the stored ownership.
                        if (bMarkAllOwned) tour.IsOwned = Tour.IS_OWNED_YES;
                        db.updateTour(tour);
                    } else {
                        // tour does not exist - insert new
                        if (bIsValidTour) db.insertTour(tour);
                    }
		        }
		    }

            // tours not read from the server in this pass are marked as not available
			db.updateTourAvailabilityAll(Tour.IS_AVAILABLE_NO, Tour.FILTER_AVAILABLE_UNKNOWN);

		    db.close();
    	    // Sent after the sweep, once the database is closed.
    	    msg.what = STATUS_SERVER_OK;

    	    handler.dispatchMessage(msg);
        }
        }// end of main thread
        };
        t.start();
        return true;
    }

    /** retrieveCustomApp
     * Populates the CustomApp database data for the given customAppID
     * Also updates all Tours which are a member of the custom app with server's custom app ID
     */
    public boolean retrieveCustomApp(final String sCustomAppID, final Handler handler) {
        // start thread here to do actual work
        Thread t = new Thread() {
            // Fetches one custom app's data, relinks its tours and replaces its stored row;
            // progress is reported with the tour progress code.
            public void run() {
                // fetch data from url
                Message msg = new Message();
                DBAdapter db = new DBAdapter(appContext);
                db.open();
                CustomApp customApp = new CustomApp();
                // Creating JSON Parser instance
                JSONParser jParser = new JSONParser();
                // getting JSON String from URL
                JSONObject json = jParser.getJSONObjectFromUrl(customAppURL + sCustomAppID);
                // A null reply sends STATUS_CUSTOM_APP_FAIL with the request URL in msg.obj.
                if (json == null) {
                    // error
                    msg.what = STATUS_CUSTOM_APP_FAIL;
                    msg.obj = "Error downloading custom app data from " + customAppURL + sCustomAppID;
                    handler.dispatchMessage(msg);
                    db.close();
                } else {
                    try {
                        // Fields sit under application_data; if that key is missing, parsing
                        // continues on the outer object.
                        json = json.getJSONObject("application_data");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    db.getCustomApp(sCustomAppID);
                    msg.what = STATUS_TOUR_PERCENT_DONE;
                    msg.arg1 = 0;
                    handler.dispatchMessage(msg);

                    if (json != null) {
                        // we have JSON, parse it
                        try {
                            Boolean bIsValidApp = true;
                            // The ID comes from the argument, so the app is invalid only when the
                            // argument is empty.
                            customApp.CustomAppID = sCustomAppID;
                            customApp.AppName = fixJSONString(jsonGetString(json, TAG_CA_APP_NAME));
                            customApp.IntroVideo = fixJSONString(jsonGetString(json, TAG_CA_INTRO_VIDEO));
                            customApp.IntroVideoYN = fixJSONString(jsonGetString(json, TAG_CA_INTRO_VIDEO_YN));
                            customApp.IntroVideoDescription = fixJSONString(jsonGetString(json, TAG_CA_INTRO_VIDEO_DESCRIPTION));
                            customApp.CalendarURL = fixJSONString(fixJSONString(jsonGetString(json, TAG_CA_CALENDAR_URL)));
                            customApp.CalendarType = fixJSONString(jsonGetString(json, TAG_CA_CALENDAR_TYPE));
                            customApp.CalendarData = fixJSONString(jsonGetString(json, TAG_CA_CALENDAR_DATA));
                            customApp.WelcomeMessage = fixJSONString(jsonGetString(json, TAG_CA_WELCOME_MESSAGE));
                            customApp.Lat = fixJSONString(jsonGetString(json, TAG_CA_LAT));
                            customApp.Lon = fixJSONString(jsonGetString(json, TAG_CA_LON));
                            customApp.MapDocument = fixJSONString(jsonGetString(json, TAG_CA_MAP_DOCUMENT));
                            customApp.FacebookURL = fixJSONString(jsonGetString(json, TAG_CA_FACEBOOK_URL));
                            customApp.TwitterURL = fixJSONString(jsonGetString(json, TAG_CA_TWITTER_URL));
                            customApp.InstagramURL = fixJSONString(jsonGetString(json, TAG_CA_INSTAGRAM_URL));
                            customApp.YouTubeURL = fixJSONString(jsonGetString(json, TAG_CA_YOUTUBE_URL));
                            if (customApp.CustomAppID == null || customApp.CustomAppID.length() < 1) bIsValidApp = false;
                            // for each tour in the tour array, set this custom app ID for that tour in db
                            JSONArray jaTours = json.getJSONArray("tours");
                            String sTourID;
                            db.clearTourCustomApp(sCustomAppID); // remove existing tours from this app
                            //update the tours
                            int maxtours = jaTours.length();
                            if (maxtours > MAX_ROUTES) maxtours = MAX_ROUTES;
                            for (int i = 0; i < maxtours; i++) {
                                JSONObject joTours = jaTours.getJSONObject(i);
                                sTourID = joTours.getString(TAG_LIST_TOUR_ID);
                                db.updateTourCustomApp(sTourID, sCustomAppID);
                            }
                            msg.what = STATUS_TOUR_PERCENT_DONE;
                            msg.arg1 = msg.arg2;
                            handler.dispatchMessage(msg);
                            // Delete then insert replaces the stored row for this ID.
                            if (bIsValidApp) {
                                db.deleteCustomApp(sCustomAppID);
                                db.insertCustomApp(customApp);
                            }
                            msg.what = STATUS_CUSTOM_APP_OK;
                            handler.dispatchMessage(msg);
                        } catch (JSONException e) {
                            // A JSONException from a required key ends with STATUS_CUSTOM_APP_FAIL
                            // and the exception text in msg.obj.
                            msg.what = STATUS_CUSTOM_APP_FAIL;
                            msg.obj = e.toString();
                            handler.dispatchMessage(msg);
                            e.printStackTrace();
                        }
                    }
                    if (db != null) db.close();
                }
            }
        };

        // start the thread
        t.start();
        return true;
    }
    
    // delete all files for the tour
	public void deleteTourFiles(String sTourID) {
		// Targets the same folder downloadFile fills for this tour; deleteDirectory removes only
		// the plain files inside, so the folder stays if it holds a subfolder.
		String PATH = Environment.getExternalStorageDirectory().toString()+ TEMP_FOLDER_PATH + sTourID;
	    deleteDirectory(PATH);
	}
	
    /** Downloads file from server in separate thread.
     * 
     * @param sURL Full absolute path to the file on server.
     * @param sTourID Used to save file locally.
     */
    public void startFileDownload(final String sURL, final String sTourID) {
        // start thread here to do actual work
        Thread t = new Thread() {
            public void run() {
            	// The download result is not reported to the caller.
            	downloadFile(sURL, sTourID);
            }
        };

        // start the thread
        t.start();
    }

    /** Downloads file from server to local external storage
     * 
     * @param sURL
     * @return false only if no URL was given
     */
    private boolean downloadFile(String sURL, String sTourID) {
        // A null or empty URL returns false; every other path returns true, including failures,
        // which are only logged.
        if (sURL == null || sURL.length() < 1) return false;

	    InputStream input = null;
	    OutputStream output = null;
	    try {
            // get filename portion of URL - split on last "/"
            String split = "/";
            // The local name is everything after the last slash, so .../media/a b.jpg saves as "a
            // b.jpg"; a URL without a slash uses the whole text as the name, and any query string
            // stays part of the name.
            int idx = sURL.lastIndexOf( split );
            //file name
            String fileName = sURL.substring(idx+1, sURL.length());

            String PATH = Environment.getExternalStorageDirectory()+ TEMP_FOLDER_PATH + sTourID + "/";

            File file = new File(PATH);
            // Creates the tour folder and any missing parents; an existing folder is left as it
            // is.
            file.mkdirs();
            File outputFile = new File(file, fileName);

            // don't download if it already exists
            if(outputFile.isFile() && outputFile.length() != 0){
				return true;
            }
 
            String sFullURL = sURL;
            // Relative URLs are appended to domainName, so they need a leading slash: /media/x.jpg
            // becomes domainName + "/media/x.jpg".
            if (! sURL.contains("http:") && ! sURL.contains("https:")) sFullURL = domainName + sURL;
            // encodeURL quotes spaces and other illegal characters; it also quotes %, so the URL
            // must not already be percent-escaped.
            URL url = new URL(encodeURL(sFullURL));

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpRequest = new HttpGet(url.toString());

            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            int totalsize = 0;
            input = entity.getContent();
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[1024];
            int count;
            // Copies the body in 1 KB chunks while counting the bytes written.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                totalsize += count;
            }
            output.close();

            // An empty body leaves no file behind, so the next call tries again instead of
            // treating it as cached.
            if (totalsize == 0) outputFile.delete();
            
		    Log.d("iTours Server", "Downloaded " + sURL + ": size = " + String.valueOf(totalsize));
	        
			return true;
		} catch (IOException e) {
		    Log.d("Tours Server", "Error downloading file " + sURL + ": " + e);
		} catch (Exception e) {
		    Log.d("Tours Server", "Error downloading file " + sURL + ": " + e);
		} finally {
		    // Streams are closed on every path; close errors are ignored.
		    try {
		        if (input != null) input.close();
		        if (output != null) output.close();
		    } catch (IOException e) {
		    }
		}
	    return true;
    }

    /** downloadFileOld
     * downloads a file using HttpURLConnection
     * @param sURL
     * @param sTourID
     * @return false only if no URL was given
     */
    private boolean downloadFileOld(String sURL, String sTourID) {
        // Same naming, folder, cache and relative-URL rules as downloadFile, using
        // HttpURLConnection without following redirects; after an IOException the response message
        // is logged when a connection exists.
        if (sURL == null || sURL.length() < 1) return false;

	    HttpURLConnection c = null;
	    try {
            // get filename portion of URL - split on last "/"
            String split = "/";
            int idx = sURL.lastIndexOf( split );
            //file name
            String fileName = sURL.substring(idx+1, sURL.length());

            String PATH = Environment.getExternalStorageDirectory()+ TEMP_FOLDER_PATH + sTourID + "/";

            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, fileName);

            // don't download if it already exists
            if(outputFile.isFile() && outputFile.length() != 0){
				return true;
            }
 
				String sFullURL = sURL;
				if (! sURL.contains("http:") && ! sURL.contains("https:")) sFullURL = domainName + sURL;
				URL url = new URL(encodeURL(sFullURL));
			    c = (HttpURLConnection) url.openConnection();
			    c.setRequestMethod("GET");
			    c.setInstanceFollowRedirects(false);
			    c.setDoOutput(false);
	            c.connect();

		    FileOutputStream fos = new FileOutputStream(outputFile);
		    InputStream is = c.getInputStream();

		    byte[] buffer = new byte[4096];
		    int len1 = 0;
		    int totalsize = 0;

		    while ((len1 = is.read(buffer)) != -1) {
		        fos.write(buffer, 0, len1);	        
		        totalsize += len1;
		    }
		    fos.close();
		    is.close();

            if (totalsize == 0) outputFile.delete();
            
		    Log.d("iTours Server", "Downloaded " + sURL + ": size = " + String.valueOf(totalsize));
	        
			return true;
		} catch (IOException e) {
			if (c != null)
				try {
					String sResponse = c.getResponseMessage();
					Server.DebugMsg("error downloading - response message = " + sResponse);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		    Log.d("Tours Server", "Error downloading file " + sURL + ": " + e);
		}
	    return true;
    }

/** HELPER METHODS */

    private String jsonGetString(JSONObject json, String tag) {
    	// Returns "" for a missing key or any other error, never null, so the helpers below can
    	// call methods on the result. A JSON null comes back as the text "null", which
    	// fixJSONString clears.
    	String s = "";
    	try {
            s = json.getString(tag);
		} catch (Exception e) {
		}
    	return s;
    }

    /**
     * Trims, then parses: " 3.5 " gives 3.5, while "abc" or "" give INVALID_DOUBLE (0.0). A null
     * input is not caught.
     */
    private double stringToDouble(String s) {
    	double d;
    	try {
    		d = Double.valueOf(s.trim());
    	} catch(NumberFormatException e) {
    	  d = INVALID_DOUBLE;  
    	}
    	return d;
    }
    
    /**
     * Only whole numbers parse: "12" gives 12, while "12.0", "" or "abc" give INVALID_INT (0).
     */
    private int stringToInt(String s) {
    	int i;
    	try {
    		i = Integer.valueOf(s.trim());
    	} catch(NumberFormatException e) {
    	  i = INVALID_INT;  
    	}
    	return i;
    }
    
    /**
     * The exact texts "null" and "NULL" become ""; everything else is trimmed. The check happens
     * before trimming, so " null " returns "null", and the input must not be null.
     */
    private String fixJSONString(String s) {
    	String sOut = s;
        if (s.equals("null")) {
            sOut = "";
        } else if (s.equals("NULL")) {
            sOut = "";
        }
    	return sOut.trim();
    }

    // To delete a directory
    public static boolean deleteDirectory(String pathString)
    {
        // Deletes the plain files directly inside the folder and logs any that fail, then deletes
        // the folder itself; subfolders are not entered, and a folder that still holds any makes
        // the final delete return false. A missing path returns false.
        File path = new File( pathString );
        if ( path.exists() )
        {
            // If the filename passed-in is an actual directory,
            // remove all the files inside.
            File[] files = path.listFiles();
            String[] s = path.list();

            if ( files == null ) return ( true ); // nothing in directory to delete
            for (int i = 0; i < files.length; i++)
            {
                // Delete the file only if it is not a directory.
                if ( ! files[i].isDirectory() )
                {
                      boolean bStatus = files[i].delete(); // Delete file
                      if (! bStatus) {
                    	  DebugMsg("Can't delete file: " + files[i].getPath());
                      }
                }
            }
        }
        return ( path.delete() );  // Delete original file passed-in.
    }

    /** encodeURL
     *  converts a URL with special characters to a valid URL
     * @param sURL
     * @return sURL
     */
    public String encodeURL(String sURL) {
        String sOutURL = sURL;
        try
        {
			URL url = new URL(sURL);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        sOutURL = uri.toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
        return sOutURL;
    }
    
    /**
     * Reads the whole reply line by line; any IOException returns null.
     */
    private String getWebPage(String sURL) {
    	String sIn = "";
        String nl = System.getProperty( "line.seperator" );
        try {
	        URL url = new URL(encodeURL(sURL));
	        BufferedReader in = new BufferedReader
	          (new InputStreamReader(url.openStream()));	
	        
	        String sLine;
	        while ((sLine = in.readLine()) != null) {
	        	// read from website
	        	sIn = sIn + sLine + nl;
	        }
	        in.close();
        } catch (IOException e) {
        	sIn = null;
        }
        return sIn;
    }
    
    public String postData(String sURL, String sParameters) {
    	
    	// Create a new HttpClient and Post Header
    	HttpResponse response = null;
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost("http://www.yoursite.com/script.php");
    	
    	try {
    	    // Add your data
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    nameValuePairs.add(new BasicNameValuePair("sample", "somevalue"));
    	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	
    	    // Execute HTTP Post Request
    	    response = httpclient.execute(httppost);
    	    
    	} catch (ClientProtocolException e) {
    	} catch (IOException e) {
    	}
    	
    	return (response != null) ? response.toString() : "";
    }

    /**
     * Posts sParameters as the raw request body (setDoOutput makes an HTTP connection send POST)
     * and returns the reply lines joined without separators. Any failure returns whatever was read
     * so far, usually "" and never null, so callers see an error as an empty or partial reply.
     */
    private String postWebPage(String sURL, String sParameters) {
    	String sIn = "";
    	OutputStreamWriter writer = null;
    	BufferedReader reader = null;
   	   	try {
            URL url = new URL(sURL);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            writer = new OutputStreamWriter(conn.getOutputStream());

            // write parameters
            writer.write(sParameters);
            writer.flush();

            // Get the response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
            	sIn += line;
            }
        } catch (MalformedURLException  e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) writer.close();
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }
        return sIn;
    }

    /**
     * Serializes the map into a JSON object body with JSON Accept and Content-type headers.
     * BasicResponseHandler throws for status codes of 300 and up, so such replies, like any other
     * failure, return null.
     */
    private String postWebPageJSON(String sURL, Map paramsJSON) {
        String sResults = null;

           try {
               DefaultHttpClient httpclient = new DefaultHttpClient();
               HttpPost httpost = new HttpPost(sURL);

               //convert parameters into JSON object
               JSONObject holder = new JSONObject(paramsJSON);

               //passes the results to a string builder/entity
               StringEntity se = new StringEntity(holder.toString());

               //sets the post request as the resulting string
               httpost.setEntity(se);
               //sets a request header so the page receiving the request
               //will know what to do with it
               httpost.setHeader("Accept", "application/json");
               httpost.setHeader("Content-type", "application/json");

               //Handles what is returned from the page
               ResponseHandler responseHandler = new BasicResponseHandler();
               sResults = (String) httpclient.execute(httpost, responseHandler);

           } catch (Exception e) {
               e.printStackTrace();
           }

           return sResults;

    }

    /** function to convert a map of maps into a JSON object */
    private static JSONObject getJsonObjectFromMap(Map params) throws JSONException {

        //iterator used to loop through all the parameters
        Iterator iter = params.entrySet().iterator();

        //Stores JSON
        JSONObject holder = new JSONObject();

        //While there is another entry
        while (iter.hasNext()) {
            //gets an entry in the params
            Map.Entry pairs = (Map.Entry)iter.next();

            //creates a key for Map
            String key = (String)pairs.getKey();

            //the value is itself a map
            Map m = (Map)pairs.getValue();

            //object for storing Json
            JSONObject data = new JSONObject();

            //gets the value
            Iterator iter2 = m.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry pairs2 = (Map.Entry)iter2.next();
                // Each outer value must be a map with String keys and values; anything else throws
                // ClassCastException. The result nests them, so {a: {b: c}} becomes
                // {"a":{"b":"c"}}.
                data.put((String)pairs2.getKey(), (String)pairs2.getValue());
            }

            //puts key and inner object together
            holder.put(key, data);
        }
        return holder;
    }

    /**
     * Calculate distance between source and destination
     * @return distance in miles
     */
    public double myDistance(double latA, double lonA, double latB, double lonB)
    {
      // Haversine great-circle distance: a is the squared half-chord, c the central angle in
      // radians, and the result is c times the constant for miles. Two points one degree of
      // latitude apart on the same meridian give c = 0.01745 and about 69.2 miles.
      double latDiff = Math.toRadians(latB-latA);
      double lngDiff = Math.toRadians(lonB-lonA);
      double a = Math.sin(latDiff /2) * Math.sin(latDiff /2) +
      Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB)) *
      Math.sin(lngDiff /2) * Math.sin(lngDiff /2);
      double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

      String units = "miles";
      if (units.equals("miles")) {
    	  return 3963.1676 * c;
      } else {
    	  return 6378.1 * c;
      }
    }

    // MD5 hex string
    private String getHash(String sStringToHash) {
        // Lowercase hex MD5 of the string's bytes in the platform default charset, 32 characters
        // long; each byte is padded to two digits, so 0x0a appends "0a". If MD5 is unavailable it
        // returns "".
        MessageDigest md = null;
        String sHash = "";
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(sStringToHash.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            sHash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sHash;
    }

    
    public static void DebugMsg(String sMsg) {
    		// All debug output of this class, from static and instance code alike, is logged under
    		// this one tag.
    		Log.d("==iTour Server", sMsg); 
    }
}
