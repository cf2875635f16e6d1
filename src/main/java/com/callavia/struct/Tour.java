/*
 * Maps one row of the SQLite Tour table onto public fields and loads that tour's stops.
 * TOUR_CREATE defines the table, and getContentValues turns the fields into a row for insert or
 * update. getFieldList gives the projection whose column order populateFromCursor reads back by
 * index, so the two and TOUR_FIELD_LIST must list the same 57 columns in the same order.
 * clearValues sets the defaults that every new instance starts from. readAllStops fills stopList
 * through DBAdapter, filtering by a title search and, for the Explore id, by selected category.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.callavia.app.DBAdapter;
import com.callavia.app.Server;

import java.util.ArrayList;
import java.util.List;

public class Tour {
    /**
     * Table name used by TOUR_CREATE; any DBAdapter query on tours has to name the same table.
     */
    public static final String DATABASE_TABLE_TOUR = "Tour";
    /**
     * Comma-separated column list in the same order as getFieldList and the indices in
     * populateFromCursor, with _id at index 0 and qrcode at index 56.
     */
    public static final String TOUR_FIELD_LIST = "_id, tourid, title, description, inappid, vid, vidstill, isghosttour, zip, isowned, routecount, stopcount, isdownloaded, isavailable, audioduration, readyforsale, routedistance, youtubeid, lat, lon, category, isfree, backgroundmusic, previewaudio, isfavorite, " +
            "thumbnail, numstops, smallimage, contactemail, indoortour, selectedlanguage, language1, language2, language3, " +
            "languageaudio1, languageaudio2, languageaudio3, lastupdated, addressstreet, addresscity, addressstate, addressscountry, custompinnormal, custompinactive, custompinexempt, customappid, lastdownloaded, tourlevel, rating, ratingcount, isfeatured, isfeaturedorder, price, playdistance, facebookurl, twitterurl, qrcode";
    /**
     * Schema for the table. Boolean flags are stored as int columns, lat, lon, rating, price and
     * playdistance are doubles, and _id is assigned by SQLite, which is why getContentValues never
     * puts it.
     */
    public static final String TOUR_CREATE = "create table " + DATABASE_TABLE_TOUR + " (_id integer primary key autoincrement, " +
            "tourid text, title text, description text, inappid text,vid text, vidstill text, isghosttour int, " +
            "zip text, isowned int, routecount int, stopcount int,isdownloaded int, isavailable int, audioduration text, readyforsale int, routedistance text, youtubeid text," +
            "lat double, lon double, category text, isfree int, backgroundmusic text, previewaudio text, isfavorite int, " +
            "thumbnail text, numstops int, smallimage text, contactemail text,indoortour int, selectedlanguage text, " +
            "language1 text, language2 text, language3 text, languageaudio1 text, languageaudio2 text, languageaudio3 text, " +
            "lastupdated int, addressstreet text, addresscity text, addressstate text, addressscountry text, custompinnormal text, custompinactive text, custompinexempt text, "+
            "customappid text, lastdownloaded int, tourlevel int, rating double, ratingcount int, isfeatured int, isfeaturedorder int, price double, playdistance double, facebookurl text, twitterurl text, qrcode text);";

    /**
     * Category names compared against the Category field; the TOUR_CODE values below are separate
     * string codes and are kept as strings, not ints.
     */
    public static final String TOUR_CATEGORY_MOVIE = "Movie";
    public static final String TOUR_CATEGORY_OUTDOOR = "Outdoor";
    public static final String TOUR_CATEGORY_TOUR = "Tour";
    public static final String TOUR_CATEGORY_NEARBY = "Nearby";
    public static final String TOUR_CATEGORY_FEATURED = "Featured";
    public static final String TOUR_CATEGORY_GHOST = "Ghost";
    public static final String TOUR_CATEGORY_MORE = "More";
    public static final String TOUR_CODE_MOVIE = "1";
    public static final String TOUR_CODE_OUTDOOR = "2";
    public static final String TOUR_CODE_TOUR = "0";
    public static final String TOUR_CODE_GHOST = "3";

    /**
     * These flag constants are plain static ints, not final, so the FILTER strings below capture
     * whatever values they hold when the class is first initialised.
     */
    public static int IS_OWNED_YES = 1;
    public static int IS_OWNED_NO = 0;

    /**
     * Availability has three states, and the unknown state (0) is the default that clearValues
     * assigns.
     */
    public static int IS_AVAILABLE_YES= 1;
    public static int IS_AVAILABLE_UNKNOWN = 0;
    public static int IS_AVAILABLE_NO = 2;

    /**
     * SQL where-clause fragments built by concatenation, e.g. FILTER_AVAILABLE_YES becomes
     * "isavailable=1" with the values above.
     */
    public static String FILTER_AVAILABLE_YES = "isavailable="+Tour.IS_AVAILABLE_YES;
    public static String FILTER_AVAILABLE_NO = "isavailable="+Tour.IS_AVAILABLE_NO;
    public static String FILTER_AVAILABLE_UNKNOWN = "isavailable="+Tour.IS_AVAILABLE_UNKNOWN;

    public static int IS_FAVORITE_YES = 1;
    public static int IS_FAVORITE_NO = 0;

    public static int IS_FEATURED_YES = 1;
    public static int IS_FEATURED_NO = 0;

    public static int IS_FREE_YES = 1;
    public static int IS_FREE_NO = 0;

    public static int IS_DOWNLOADED_YES = 1;
    public static int IS_DOWNLOADED_NO = 0;

    public static int IS_READY_FOR_SALE_YES = 1;
    public static int IS_READY_FOR_SALE_NO = 0;

    /**
     * Row id from the _id column; 0 after clearValues, meaning no row has been read into this
     * object yet.
     */
    public Long DBID;
    public String TourID;
    public String Title;
    public String Description;
    public String InAppID;
    public String Vid;
    public String VidStill;
    public int IsGhostTour;
    public String Zip;
    public int IsOwned;
    public int RouteCount;
    public int StopCount;
    public int IsDownloaded;
    public int IsAvailable;
    public String AudioDuration;
    public int ReadyForSale;
    public String RouteDistance;
    public String YouTubeID;
    /**
     * Boxed Double so they can be passed straight to ContentValues.put; clearValues sets them to
     * 0.0 rather than leaving them null.
     */
    public Double Lat;
    public Double Lon;
    public String Category;
    /**
     * Kept only in memory: it has no column, so getContentValues does not save it and
     * populateFromCursor does not change it.
     */
    public float DistanceFromUser;
    public int IsFree;
    public String BackgroundMusic;
    public String PreviewAudio;
    public int IsFavorite;
    public String Thumbnail;
    public int NumStops;
    public String SmallImage;
    public String ContactEmail;
    public int IndoorTour;
    public String SelectedLanguage;
    public String Language1;
    public String Language2;
    public String Language3;
    public String LanguageAudio1;
    public String LanguageAudio2;
    public String LanguageAudio3;
    public int LastUpdated;
    public String AddressStreet;
    public String AddressCity;
    public String AddressState;
    public String AddressCountry;
    public String CustomPinNormal;
    public String CustomPinActive;
    public String CustomPinExempt;
    public String CustomAppID;
    public int LastDownloaded;
    public int TourLevel;
    public double Rating;
    public int RatingCount;
    public int IsFeatured;
    public int IsFeaturedOrder;
    public double Price;
    public double PlayDistance;
    public String FacebookURL;
    public String TwitterURL;
    public String QRCode;

    /**
     * Filled by readAllStops, which replaces the list on every call; copyFrom does not copy it.
     */
    public List<Stop> stopList = new ArrayList<Stop>(); //used when stops are populated

    /**
     * Every field starts from the defaults in clearValues, so a new Tour never holds null strings
     * until a cursor or copyFrom brings them in.
     */
    public Tour(){
        clearValues();
    }

    /**
     * Field-by-field assignment, so strings and the Lat/Lon Doubles end up as shared references to
     * immutable values. DistanceFromUser is copied too, but stopList keeps this object's own list.
     */
    public void copyFrom(Tour tFrom){
        Tour t = tFrom;
        DBID= t.DBID;
        TourID= t.TourID;
        Title= t.Title;
        Description= t.Description;
        InAppID= t.InAppID;
        Vid= t.Vid;
        VidStill= t.VidStill;
        IsGhostTour= t.IsGhostTour;
        Zip= t.Zip;
        IsOwned= t.IsOwned;
        RouteCount= t.RouteCount;
        StopCount= t.StopCount;
        IsDownloaded= t.IsDownloaded;
        IsAvailable= t.IsAvailable;
        AudioDuration= t.AudioDuration;
        ReadyForSale= t.ReadyForSale;
        RouteDistance= t.RouteDistance;
        YouTubeID= t.YouTubeID;
        Lat= t.Lat;
        Lon= t.Lon;
        Category= t.Category;
        DistanceFromUser= t.DistanceFromUser;
        IsFree= t.IsFree;
        BackgroundMusic= t.BackgroundMusic;
        PreviewAudio= t.PreviewAudio;
        IsFavorite= t.IsFavorite;
        Thumbnail= t.Thumbnail;
        NumStops= t.NumStops;
        SmallImage= t.SmallImage;
        ContactEmail= t.ContactEmail;
        IndoorTour= t.IndoorTour;
        SelectedLanguage= t.SelectedLanguage;
        Language1= t.Language1;
        Language2= t.Language2;
        Language3= t.Language3;
        LanguageAudio1= t.LanguageAudio1;
        LanguageAudio2= t.LanguageAudio2;
        LanguageAudio3= t.LanguageAudio3;
        LastUpdated= t.LastUpdated;
        AddressStreet= t.AddressStreet;
        AddressCity= t.AddressCity;
        AddressState= t.AddressState;
        AddressCountry= t.AddressCountry;
        CustomPinNormal= t.CustomPinNormal;
        CustomPinActive= t.CustomPinActive;
        CustomPinExempt= t.CustomPinExempt;
        CustomAppID= t.CustomAppID;
        LastDownloaded= t.LastDownloaded;
        TourLevel= t.TourLevel;
        Rating= t.Rating;
        RatingCount= t.RatingCount;
        IsFeatured= t.IsFeatured;
        IsFeaturedOrder= t.IsFeaturedOrder;
        Price= t.Price;
        PlayDistance= t.PlayDistance;
        FacebookURL= t.FacebookURL;
        TwitterURL= t.TwitterURL;
        QRCode = t.QRCode;
    }

    /**
     * Builds an insert/update row keyed by column name. _id is left out so SQLite assigns it on
     * insert, and DistanceFromUser and stopList are not saved. The keys have to match TOUR_CREATE
     * exactly, including the addressscountry spelling.
     */
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tourid", TourID);
        initialValues.put("title", Title);
        initialValues.put("description",Description);
        initialValues.put("inappid", InAppID);
        initialValues.put("vid", Vid);
        initialValues.put("vidstill", VidStill);
        initialValues.put("isghosttour", IsGhostTour);
        initialValues.put("zip", Zip);
        initialValues.put("isowned", IsOwned);
        initialValues.put("routecount", RouteCount);
        initialValues.put("stopcount", StopCount);
        initialValues.put("isdownloaded", IsDownloaded);
        initialValues.put("isavailable", IsAvailable);
        initialValues.put("audioduration", AudioDuration);
        initialValues.put("readyforsale", ReadyForSale);
        initialValues.put("routedistance", RouteDistance);
        initialValues.put("youtubeid", YouTubeID);
        initialValues.put("lat", Lat);
        initialValues.put("lon", Lon);
        initialValues.put("category", Category);
        initialValues.put("isfree", IsFree);
        initialValues.put("backgroundmusic", BackgroundMusic);
        initialValues.put("previewaudio", PreviewAudio);
        initialValues.put("isfavorite", IsFavorite);
        initialValues.put("thumbnail", Thumbnail);
        initialValues.put("numstops", NumStops);
        initialValues.put("smallimage", SmallImage);
        initialValues.put("contactemail", ContactEmail);
        initialValues.put("indoortour", IndoorTour);
        initialValues.put("selectedlanguage", SelectedLanguage);
        initialValues.put("language1", Language1);
        initialValues.put("language2", Language2);
        initialValues.put("language3", Language3);
        initialValues.put("languageaudio1", LanguageAudio1);
        initialValues.put("languageaudio2", LanguageAudio2);
        initialValues.put("languageaudio3", LanguageAudio3);
        initialValues.put("lastupdated", LastUpdated);
        initialValues.put("addressstreet", AddressStreet);
        initialValues.put("addresscity", AddressCity);
        initialValues.put("addressstate", AddressState);
        initialValues.put("addressscountry", AddressCountry);
        initialValues.put("custompinnormal", CustomPinNormal);
        initialValues.put("custompinactive", CustomPinActive);
        initialValues.put("custompinexempt", CustomPinExempt);
        initialValues.put("customappid", CustomAppID);
        initialValues.put("lastdownloaded", LastDownloaded);
        initialValues.put("tourlevel", TourLevel);
        initialValues.put("rating", Rating);
        initialValues.put("ratingcount", RatingCount);
        initialValues.put("isfeatured", IsFeatured);
        initialValues.put("isfeaturedorder", IsFeaturedOrder);
        initialValues.put("price", Price);
        initialValues.put("playdistance", PlayDistance);
        initialValues.put("facebookurl", FacebookURL);
        initialValues.put("twitterurl", TwitterURL);
        initialValues.put("qrcode", QRCode);

        return initialValues;
    }

    /**
     * Resets every column-backed field plus DistanceFromUser; stopList is not touched.
     */
    public void clearValues() {
        DBID = 0L;
        TourID = "";
        Title = "";
        Description = "";
        InAppID = "";
        Vid = "";
        VidStill = "";
        IsGhostTour = 0;
        Zip = "";
        IsOwned = IS_OWNED_NO;
        RouteCount = 0;
        StopCount = 0;
        IsDownloaded = IS_DOWNLOADED_NO;
        IsAvailable = Tour.IS_AVAILABLE_UNKNOWN;
        AudioDuration = "";
        ReadyForSale = IS_READY_FOR_SALE_NO;
        RouteDistance = "";
        YouTubeID = "";
        Lat = 0.0;
        Lon = 0.0;
        Category = "";
        // Large placeholder distance, 99999, for a tour whose distance from the user has not been
        // set.
        DistanceFromUser = 99999;
        IsFree = 0;
        BackgroundMusic = "";
        PreviewAudio = "";
        IsFavorite = 0;
        Thumbnail = "";
        NumStops = 0;
        SmallImage = "";
        ContactEmail = "";
        IndoorTour = 0;
        // The selected language defaults to a fixed name, while the three language slots start
        // empty.
        SelectedLanguage = "English";
        Language1 = "";
        Language2 = "";
        Language3 = "";
        LanguageAudio1 = "";
        LanguageAudio2 = "";
        LanguageAudio3 = "";
        LastUpdated = 0;
        AddressStreet = "";
        AddressCity = "";
        AddressState = "";
        AddressCountry = "";
        CustomPinNormal = "";
        CustomPinActive = "";
        CustomPinExempt = "";
        CustomAppID = "";
        LastDownloaded = 0;
        TourLevel = 0;
        Rating = 0;
        RatingCount = 0;
        IsFeatured = IS_FEATURED_NO;
        IsFeaturedOrder = 0;
        Price = 0.0;
        PlayDistance = 0.0;
        FacebookURL = "";
        TwitterURL = "";
        QRCode = "";
    }

    /**
     * Returns a new array on each call, to use as a query projection; its order must match the
     * indices read in populateFromCursor.
     */
    public String[] getFieldList() {
        String x[] = {"_id", "tourid", "title", "description", "inappid", "vid", "vidstill", "isghosttour", "zip",
                "isowned", "routecount", "stopcount", "isdownloaded", "isavailable", "audioduration", "readyforsale", "routedistance", "youtubeid",
                "lat", "lon", "category", "isfree", "backgroundmusic", "previewaudio", "isfavorite","thumbnail", "numstops", "smallimage", "contactemail",
                "indoortour", "selectedlanguage", "language1", "language2", "language3", "languageaudio1", "languageaudio2", "languageaudio3", "lastupdated",
                "addressstreet", "addresscity", "addressstate", "addressscountry","custompinnormal","custompinactive","custompinexempt","customappid","lastdownloaded","tourlevel",
                "rating", "ratingcount", "isfeatured", "isfeaturedorder", "price", "playdistance","facebookurl", "twitterurl", "qrcode"};
        return x;
    }

    /**
     * Reads the cursor's current row by column position, not by name, so the cursor must have been
     * queried with the getFieldList projection and moved onto a row first. For example, index 18
     * must be lat and index 56 qrcode. DistanceFromUser and stopList keep their current values.
     */
    public void populateFromCursor(Cursor mCursor){
        DBID = mCursor.getLong(0);
        TourID = mCursor.getString(1);
        Title = mCursor.getString(2);
        Description = mCursor.getString(3);
        InAppID = mCursor.getString(4);
        Vid = mCursor.getString(5);
        VidStill = mCursor.getString(6);
        IsGhostTour = mCursor.getInt(7);
        Zip = mCursor.getString(8);
        IsOwned = mCursor.getInt(9);
        RouteCount = mCursor.getInt(10);
        StopCount = mCursor.getInt(11);
        IsDownloaded = mCursor.getInt(12);
        IsAvailable = mCursor.getInt(13);
        AudioDuration = mCursor.getString(14);
        ReadyForSale = mCursor.getInt(15);
        RouteDistance = mCursor.getString(16);
        YouTubeID = mCursor.getString(17);

        // Index 18 onward follows the getFieldList order: lat 18, lon 19, category 20.
        Lat = mCursor.getDouble(18);
        Lon = mCursor.getDouble(19);
        Category = mCursor.getString(20);
        IsFree = mCursor.getInt(21);
        BackgroundMusic = mCursor.getString(22);
        PreviewAudio = mCursor.getString(23);
        IsFavorite = mCursor.getInt(24);
        Thumbnail = mCursor.getString(25);
        NumStops = mCursor.getInt(26);
        SmallImage = mCursor.getString(27);
        ContactEmail = mCursor.getString(28);

        IndoorTour =  mCursor.getInt(29);
        SelectedLanguage = mCursor.getString(30);
        Language1 = mCursor.getString(31);
        Language2 = mCursor.getString(32);
        Language3 = mCursor.getString(33);
        LanguageAudio1 = mCursor.getString(34);
        LanguageAudio2 = mCursor.getString(35);
        LanguageAudio3 = mCursor.getString(36);

        LastUpdated = mCursor.getInt(37);
        AddressStreet = mCursor.getString(38);
        AddressCity = mCursor.getString(39);
        AddressState = mCursor.getString(40);
        AddressCountry = mCursor.getString(41);
        CustomPinNormal = mCursor.getString(42);
        CustomPinActive = mCursor.getString(43);
        CustomPinExempt = mCursor.getString(44);
        CustomAppID = mCursor.getString(45);
        LastDownloaded = mCursor.getInt(46);
        TourLevel = mCursor.getInt(47);
        Rating = mCursor.getDouble(48);
        RatingCount = mCursor.getInt(49);
        IsFeatured = mCursor.getInt(50);
        IsFeaturedOrder = mCursor.getInt(51);
        Price = mCursor.getDouble(52);
        PlayDistance = mCursor.getDouble(53);
        FacebookURL = mCursor.getString(54);
        TwitterURL = mCursor.getString(55);
        QRCode = mCursor.getString(56);
    }

    /**
     * Returns true only when db is non-null, db.getTourByID reports the tour found and a stop
     * cursor comes back; a found tour with zero matching stops still returns true with an empty
     * stopList. A null search string and a null categories argument each switch off their filter.
     */
    public boolean readAllStops(String sTourID, DBAdapter db, ExploreCategoryList categories, String sSearchString) {
        boolean bOK = false;
        DebugMsg("readAllStops for tour: "+sTourID);
        // The list is replaced before any check, so on every false return stopList is empty rather
        // than holding a previous tour's stops.
        stopList = new ArrayList<Stop>();
        if (db != null) {
            Cursor c;
            // Only the boolean result is used here; the stop query below runs only when it is
            // true.
            boolean bFound = db.getTourByID(sTourID);
            if (!bFound) {
                DebugMsg("not found");
            } else {
                // The Explore id takes stops from the by-distance query, and every other tour id
                // takes them from getStopsForTour.
                if (sTourID.equals(Server.EXPLORE_TOUR_ID))
                    c = db.getStopsForTourByDistance(sTourID);
                else
                    c = db.getStopsForTour(sTourID);
                // A null cursor leaves bOK false, so the caller cannot tell it apart from a
                // missing tour.
                if (c==null){
                    DebugMsg("No stops found for tour");
                }else {
                    // moveToFirst returns false on an empty result, which skips the loop but still
                    // closes the cursor and returns true.
                    if (c.moveToFirst()) {
                        do {
                            Stop stop = new Stop();
                            stop.populateFromCursor(c);
                            boolean bSearchMatch;
                            // A null search matches every stop; an empty string also matches,
                            // since contains("") is true.
                            if (sSearchString != null) {
                                // Case-insensitive substring match on the stop title, e.g. search
                                // "mill" becomes "MILL" and matches the title "Old Mill Road".
                                if (stop.Title.toUpperCase().contains(sSearchString.toUpperCase()))
                                    bSearchMatch = true;
                                else
                                    bSearchMatch = false;
                            }else
                                bSearchMatch = true;

                            // With a category list, an Explore point must be in a selected category and
                            // also match the search; for tour stops only the search decides.
                            if (categories != null && sTourID.equals(Server.EXPLORE_TOUR_ID)) {
                                if (categories.isCategorySelected(stop.Category) && bSearchMatch)
                                    stopList.add(stop);
                            }else{
                                // Reached for every non-Explore tour, and for Explore when no
                                // category list was passed.
                                if (bSearchMatch) stopList.add(stop);
                            }
                        } while (c.moveToNext());
                    }

                    // Closed only on the non-null path, after every row has been read into Stop
                    // objects.
                    c.close();
                    // Set only here, so true means the stop query ran, whatever the number of
                    // stops kept.
                    bOK = true;
                }
            }
        }
        return bOK;
    }

    /**
     * Writes debug-level log lines under a fixed tag for tracing readAllStops.
     */
    private void DebugMsg(String s){
        Log.d("iTour struc",s);
    }
}
