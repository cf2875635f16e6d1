/*
 * Keeps tours, their stops, route segments, calendar events, usage metrics, custom-app settings,
 * explore categories and ratings in one SQLite database on Android. One shared helper creates all
 * eight tables. On a version change it drops and recreates every table, so an upgrade empties the
 * database. Callers build an adapter, call open to get the writable database and raise a
 * process-wide open counter, use the query and write methods, then call close. Every insert,
 * update and delete call runs under a shared one-permit semaphore. Single-row lookups fill a
 * per-table scratch entity held in a public field and clear it when nothing matches.
 */
package com.callavia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.callavia.struct.Calendar;
import com.callavia.struct.CustomApp;
import com.callavia.struct.ExploreCategory;
import com.callavia.struct.Metric;
import com.callavia.struct.Rating;
import com.callavia.struct.Route;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each adapter has its own database reference and its own scratch entities. All adapters share the
 * helper, the open counter and the write semaphore.
 */
public class DBAdapter {

	
	private static final String TAG = "DBAdapter";	

	private static final String DATABASE_NAME = "iTours.db";
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, and onUpgrade discards
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 30;
	private final Context context;
	/**
	 * Counts open calls not yet matched by close, across all adapters. SQLiteOpenHelper hands back
	 * its cached connection while it is open, so every adapter's db is the same connection, and
	 * the close that brings this to zero ends it for all of them.
	 */
	private static AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Permit holder for all writes: one one-permit fair semaphore, shared by every DBAdapter.
	 * Methods that call another write method do so before acquiring or after releasing, because a
	 * nested acquire on a single permit would block.
	 */
	private static final Semaphore writeBlockingSemaphore = new Semaphore(1, true);
	private DatabaseHelper DBHelper;
	/**
	 * Null until open succeeds, and set back to null when close drops the counter to zero. Every
	 * method checks it first and returns its default (false, 0 or null) without touching SQLite.
	 */
	private SQLiteDatabase db;
	
	public static final int VIBRATE_TRUE = 1;
	public static final int VIBRATE_FALSE = 0;
	
	/**
	 * Scratch entities, one per table. Write methods copy the caller's object into the matching
	 * field and build ContentValues from it. Lookups fill the field from the first matching row.
	 * Callers read results from these fields after a lookup reports success, so each new call
	 * overwrites what the previous one left.
	 */
	public Tour tour = new Tour();	
	public Stop stop = new Stop();
	public Route route = new Route();
	public Metric metric = new Metric();
	public Calendar calendar = new Calendar();
	public CustomApp customApp = new CustomApp();
	public ExploreCategory category = new ExploreCategory();
	public Rating rating = new Rating();
	
	private static final boolean DO_TRACE = false;

	/**
	 * Process-wide SQLiteOpenHelper that owns the schema. Only one instance is built, so every
	 * adapter opens the same database file through it.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
 		
		//Add singleton for DatabaseHelper
		private static DatabaseHelper instance = null;

		/**
		 * Synchronized on the class so that two threads racing here cannot build two helpers.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {

			// Use the application context, which will ensure that you 
			// don't accidentally leak an Activity's context.
			if (instance == null) {
				instance = new DatabaseHelper(context.getApplicationContext());
				// Only on the first construction, the open counter is replaced with a new one
				// starting at zero.
				mOpenCounter = new AtomicInteger();
			}
			return instance;
		}
		
		DatabaseHelper(Context context) 
		{
			// SQLiteOpenHelper runs onCreate when the file has no schema yet. It runs onUpgrade
			// when the stored version is lower than DATABASE_VERSION.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public synchronized void onCreate(SQLiteDatabase db) 
		{
			trace("Start onCreate");
			// The Tour table is keyed by the autoincrement _id. The text tourid column has no
			// uniqueness rule, so lookups by tourid use the first row and updates by tourid change
			// every matching row. Flags such as isowned, isfavorite and isdownloaded are int
			// columns written as 0/1 or as Tour constants.
			db.execSQL("create table Tour (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "title text, "
					+ "description text, "
					+ "inappid text,"
					+ "vid text, "
					+ "vidstill text, "
					+ "isghosttour int, "
					+ "zip text, "
					+ "isowned int, "
					+ "routecount int, "
					+ "stopcount int,"
					+ "isdownloaded int, "
					+ "isavailable int, "
					+ "audioduration text, "
					+ "readyforsale int, "
					+ "routedistance text, "
					+ "youtubeid text,"
					+ "lat double, "
					+ "lon double, "
					+ "category text, "
					+ "isfree int, "
					+ "backgroundmusic text, "
					+ "previewaudio text, "
					+ "isfavorite int, "
					+ "thumbnail text, "
					+ "numstops int, "
					+ "smallimage text, "
					+ "contactemail text,"
					+ "indoortour int, "
					+ "selectedlanguage text, "
					+ "language1 text, "
					+ "language2 text, "
					+ "language3 text, "
					+ "languageaudio1 text, "
					+ "languageaudio2 text, "
					+ "languageaudio3 text, "
					+ "lastupdated int, "
					+ "addressstreet text, "
					+ "addresscity text, "
					+ "addressstate text, "
					+ "addressscountry text, "
					+ "custompinnormal text, "
					+ "custompinactive text, "
					+ "custompinexempt text, "
					+ "customappid text, "
					+ "lastdownloaded int, " 
					+ "tourlevel int, "
					+ "rating double, "
					+ "ratingcount int, "
					+ "isfeatured int, "
					+ "isfeaturedorder int, "
					+ "price double, "
					+ "playdistance double, "
					+ "facebookurl text, "
					+ "twitterurl text, "
					+ "qrcode text);");			

			// Each Stop row belongs to a tour through tourid. Within a tour, stop_id identifies
			// the stop when insertStop replaces it, seq gives the order for getStopsForTour and
			// getOneStop, and the stored distance column gives the order for
			// getStopsForTourByDistance.
			db.execSQL("create table Stop (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "seq int, "
					+ "lat double, "
					+ "lon double, "
					+ "title text, "
					+ "subtitle text, "
					+ "description text, "
					+ "image text, "
					+ "audio text, "
					+ "smallimage text, "
					+ "image2 text, "
					+ "image3 text, "
					+ "image4 text, "
					+ "altseq int, "
					+ "donate_yn int, " 
					+ "tour_paypal_email text, " 
					+ "default_donate_amount int, "
					+ "stop_id int, "
					+ "stop_type int, "
					+ "is_visible int, "
					+ "directional_heading text, "
					+ "play_distance double, "
					+ "vid_type text, "
					+ "vid_external text, "
					+ "distance double, "
					+ "category int);");

			// Each Route row holds up to four latitude/longitude pairs for one segment of a tour's
			// path, ordered by seq.
			db.execSQL("create table Route (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "seq int, "
					+ "lat1 double, "
					+ "lon1 double, "
					+ "lat2 double, "
					+ "lon2 double, "
					+ "lat3 double, "
					+ "lon3 double, "
					+ "lat4 double, "
					+ "lon4 double);");	
			
			// metricAddToGive keeps this table at one row per tourid and stopnumber pair,
			// incrementing givecount in place.
			db.execSQL("create table Metric (_id integer primary key autoincrement, "
					+ "tourid text, "
					+ "stopnumber int, "
					+ "givecount int, "
					+ "downloadcount int, "
					+ "likecount int, " 
					+ "timein text, "
					+ "timeout text, "
					+ "language text, "
					+ "playbacktime int);");		
			
			db.execSQL("create table Calendar (_id integer primary key autoincrement, "
					+ "sequence int, "
					+ "tourid text, "
					+ "eventtimestamp TIMESTAMP, "
					+ "name text, "
					+ "evtype text, "
					+ "description text, "
					+ "location text);");			
			
			
			// Unlike Tour, this table stores lat and lon as text.
			db.execSQL("create table CustomApp (_id integer primary key autoincrement, "
					+ "customappid text, "
					+ "lastupdated TIMESTAMP, "
					+ "appname text, "
					+ "introvideo text, "
					+ "introvideoyn text, "
					+ "introvideodescription text, "
					+ "calendarurl text, "
					+ "calendartype text, "
					+ "calendardata text, "
					+ "welcomemessage text, "
					+ "lat text, "
					+ "lon text, "
					+ "mapdocument text, "
					+ "facebookurl text, "
					+ "twitterurl text, "
					+ "instagramurl text, "
					+ "youtubeurl text);");	
			
			// updateCategory treats sequence as the key, updating the row with a given sequence or
			// inserting one when none exists.
			db.execSQL("create table Category (_id integer primary key autoincrement, "
					+ "sequence int, "
					+ "name text, "
					+ "selected int);");					
			
			// insertRating deletes any existing row for the tour first, so this table holds at
			// most one rating per tourid.
			db.execSQL("create table Rating (_id integer primary key autoincrement, "
					+ "tourid text, "
					+ "comments text, "
					+ "rating int);");				
			
			
			trace("End onCreate");
		}

		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			trace("Start onUpgrade");
			
			
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");
			// Every table is dropped and recreated whatever oldVersion is, so any version change
			// empties all data. Each create statement here has to match its twin in onCreate, or
			// fresh installs and upgraded installs end up with different schemas.
			db.execSQL("DROP TABLE IF EXISTS Metric");
			db.execSQL("create table Metric (_id integer primary key autoincrement, "
					+ "tourid text, "
					+ "stopnumber int, "
					+ "givecount int, "
					+ "downloadcount int, "
					+ "likecount int, " 
					+ "timein text, "
					+ "timeout text, "
					+ "language text, "
					+ "playbacktime int);");		
			
			db.execSQL("DROP TABLE IF EXISTS Calendar");
			db.execSQL("create table Calendar (_id integer primary key autoincrement, "
					+ "sequence int, "
					+ "tourid text, "
					+ "eventtimestamp TIMESTAMP, "
					+ "name text, "
					+ "evtype text, "
					+ "description text, "
					+ "location text);");			
			
			db.execSQL("DROP TABLE IF EXISTS Category");
			db.execSQL("create table Category (_id integer primary key autoincrement, "
					+ "sequence int, "
					+ "name text, "
					+ "selected int);");			
			
			db.execSQL("DROP TABLE IF EXISTS CustomApp");
			db.execSQL("create table CustomApp (_id integer primary key autoincrement, "
					+ "customappid text, "
					+ "lastupdated TIMESTAMP, "
					+ "appname text, "
					+ "introvideo text, "
					+ "introvideoyn text, "
					+ "introvideodescription text, "
					+ "calendarurl text, "
					+ "calendartype text, "
					+ "calendardata text, "
					+ "welcomemessage text, "
					+ "lat text, "
					+ "lon text, "
					+ "mapdocument text, "
					+ "facebookurl text, "
					+ "twitterurl text, "
					+ "instagramurl text, "
					+ "youtubeurl text);");			
			
			
			db.execSQL("DROP TABLE IF EXISTS Stop");
			db.execSQL("create table Stop (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "seq int, "
					+ "lat double, "
					+ "lon double, "
					+ "title text, "
					+ "subtitle text, "
					+ "description text, "
					+ "image text, "
					+ "audio text, "
					+ "smallimage text, "
					+ "image2 text, "
					+ "image3 text, "
					+ "image4 text, "
					+ "altseq int, "
					+ "donate_yn int, " 
					+ "tour_paypal_email text, " 
					+ "default_donate_amount int, "
					+ "stop_id int, "
					+ "stop_type int, "
					+ "is_visible int, "
					+ "directional_heading text, "
					+ "play_distance double, "
					+ "vid_type text, "
					+ "vid_external text, "
					+ "distance double, "
					+ "category int);");			
			
			db.execSQL("DROP TABLE IF EXISTS Route");
			db.execSQL("create table Route (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "seq int, "
					+ "lat1 double, "
					+ "lon1 double, "
					+ "lat2 double, "
					+ "lon2 double, "
					+ "lat3 double, "
					+ "lon3 double, "
					+ "lat4 double, "
					+ "lon4 double);");	
						
			
			db.execSQL("DROP TABLE IF EXISTS Tour");
			db.execSQL("create table Tour (_id integer primary key autoincrement, "
					+ "tourid text, " 
					+ "title text, "
					+ "description text, "
					+ "inappid text,"
					+ "vid text, "
					+ "vidstill text, "
					+ "isghosttour int, "
					+ "zip text, "
					+ "isowned int, "
					+ "routecount int, "
					+ "stopcount int,"
					+ "isdownloaded int, "
					+ "isavailable int, "
					+ "audioduration text, "
					+ "readyforsale int, "
					+ "routedistance text, "
					+ "youtubeid text,"
					+ "lat double, "
					+ "lon double, "
					+ "category text, "
					+ "isfree int, "
					+ "backgroundmusic text, "
					+ "previewaudio text, "
					+ "isfavorite int, "
					+ "thumbnail text, "
					+ "numstops int, "
					+ "smallimage text, "
					+ "contactemail text,"
					+ "indoortour int, "
					+ "selectedlanguage text, "
					+ "language1 text, "
					+ "language2 text, "
					+ "language3 text, "
					+ "languageaudio1 text, "
					+ "languageaudio2 text, "
					+ "languageaudio3 text, "
					+ "lastupdated int, "
					+ "addressstreet text, "
					+ "addresscity text, "
					+ "addressstate text, "
					+ "addressscountry text, "
					+ "custompinnormal text, "
					+ "custompinactive text, "
					+ "custompinexempt text, "
					+ "customappid text, "
					+ "lastdownloaded int, " 
					+ "tourlevel int, "
					+ "rating double, "
					+ "ratingcount int, "
					+ "isfeatured int, "
					+ "isfeaturedorder int, "
					+ "price double, "
					+ "playdistance double, "
					+ "facebookurl text, "
					+ "twitterurl text, "					
					+ "qrcode text);");	
			
			db.execSQL("DROP TABLE IF EXISTS Rating");
			db.execSQL("create table Rating (_id integer primary key autoincrement, "
					+ "tourid text, "
					+ "comments text, "
					+ "rating int);");			
					
			trace("End onUpgrade");
		}
	}
	
	/**
	 * Only obtains the shared helper. The database is not opened and db stays null until open is
	 * called.
	 */
	public DBAdapter(Context ctx) 
	{
		context = ctx;
		DBHelper = DatabaseHelper.getInstance(context);
		
	}
	
	//---opens the database---
	public synchronized DBAdapter open() throws SQLException 
	{
		trace("Start db open");
		DBHelper=DatabaseHelper.getInstance(context);
		// The first call in a process may run onCreate or onUpgrade here. If it throws, the
		// counter below is not raised.
		db = DBHelper.getWritableDatabase();
		mOpenCounter.incrementAndGet();
		trace("End db open");
		return this;
	}

	//---closes the database---    
	public synchronized void close() 
	{
		trace("Start db close");
		// Example: two adapters open, so the counter is 2. The first close brings it to 1 and
		// leaves the connection open. The second close brings it to 0, closes the connection and
		// nulls that adapter's db.
		int i = mOpenCounter.decrementAndGet();
		if (i == 0)
		{
			db.close();
			db = null;
		}
		trace("End db close");
	}
	
	//
	//Tour Methods
	//
	
	//---insert a Tour into the database---
	public synchronized long insertTour(Tour t) 
	{
		long retval = 0;
		
		if (db == null)
			return retval;		

		trace("Start insertTour");
		
		// Copies the argument into the scratch tour, so after this call the scratch tour mirrors
		// the tour just written.
		tour.copyFrom(t);
		ContentValues initialValues = tour.getContentValues(); 	
		
		try {
			writeBlockingSemaphore.acquire();
			// insert returns the new _id, or -1 when SQLite rejects the row. If an exception is
			// thrown instead, retval stays 0.
			retval = db.insert("Tour", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeBlockingSemaphore.release();
		// The resulting id (new _id, -1 or 0) is written back into both the scratch tour and the
		// caller's object.
		tour.DBID = retval;
		t.DBID = retval;
		
		trace("End insertTour");

		return retval;			
	}  	
	
	//---deletes a particular Tour---
	public synchronized boolean deleteTour(String sTour) 
	{
		boolean retval = false;
		trace("Start deleteTour");
		try {
			
			// Returning here exits before the release below, so no permit is given back that was
			// never taken.
			if(db==null)
				return retval;
			
			writeBlockingSemaphore.acquire();
			// SQLite column names are case-insensitive, so TourID matches the tourid column.
			retval = (db.delete("Tour", "TourID=?", new String[] { String.valueOf(sTour) }) > 0);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		// Routes and stops are deleted after the permit is released, because both methods acquire
		// it themselves. Calendar, metric and rating rows for the tour are kept. The return value
		// reflects only the Tour row.
		deleteRoutesForTour(sTour);
		deleteStopsForTour(sTour);

		trace("End deleteTour");
		return retval;
	}
	
	/**
	 * Resets the scratch tour without touching the database.
	 */
	public void clearDBTourData()
	{
		tour.clearValues();
	}		
	
	//---retrieves all the Tours---
	public Cursor getAllTours(boolean bIncludeUnavailable) 
	{
		Cursor c = null;
		trace("Start getAllTours");
		// By default, only rows matching either of the two Tour availability filter fragments are
		// returned. Passing true sets the selection to null, which returns every row.
		String sFilter = Tour.FILTER_AVAILABLE_YES + " or " + Tour.FILTER_AVAILABLE_UNKNOWN;		
				
		if (bIncludeUnavailable)
		{
			sFilter = null;
		}
		
		if (db != null)
		{
			// Sorted by title. The caller owns the returned cursor and must close it. The result
			// is null when the database is not open.
			c = db.query("Tour", tour.getFieldList(),
					sFilter, null, null, null, "title");
			// getCount makes the cursor run the query here rather than on its first later access.
			c.getCount();	
			trace("End getAllTours");
		}		
		return c;
	}     
	
	public Integer TourCount(boolean bIncludeUnavailable) {
		trace("Start TourCount");
		
		// Builds the full cursor only to count its rows, then closes it.
		Cursor c = getAllTours(bIncludeUnavailable);
		Integer i = c.getCount();		
		c.close();
		
		trace("End TourCount");
		
		return i;
	}
	
	public boolean getTourByID(String sTourID) throws SQLException 
	{
		boolean retval = false;		
		Cursor mCursor = null;
		
		trace("Start getTourByID");
		
		if (db == null)
			return retval;

		// The columns are listed explicitly, so the cursor's shape does not depend on how the
		// table was declared.
		String q = "SELECT _id, tourid, title, description, inappid, vid, vidstill, isghosttour, zip, isowned, routecount, stopcount, isdownloaded, isavailable, audioduration, readyforsale, routedistance, youtubeid, lat, lon, category, isfree, backgroundmusic, previewaudio, isfavorite, thumbnail, numstops, smallimage, contactemail, indoortour, selectedlanguage, language1, language2, language3, languageaudio1, languageaudio2, languageaudio3, lastupdated, addressstreet, addresscity, addressstate, addressscountry, custompinnormal, custompinactive, custompinexempt, customappid, lastdownloaded, tourlevel, rating, ratingcount, isfeatured, isfeaturedorder, price, playdistance, facebookurl, twitterurl, qrcode" +
				" FROM Tour" +
				" WHERE TourID=?";
		mCursor = db.rawQuery(q, new String[] { String.valueOf(sTourID) });	

		// If several rows share the tourid, only the first one loads into the scratch tour. The
		// cursor is closed on both paths, so the result is read from the tour field.
		if (mCursor.getCount() > 0) 
		{	
			mCursor.moveToFirst();
			tour.populateFromCursor(mCursor);
			mCursor.close();
			retval = true;
		} else
		{
			// A miss clears the scratch tour so that data from an earlier lookup cannot be read as
			// a match.
			tour.clearValues();
			if(mCursor != null)
				mCursor.close();
			
			trace("End getTourByID");
		}

		return retval;

	}     	
	

	public boolean getTourByInAppID(String sTourInAppID) throws SQLException 
	{
		boolean retval = false;		
		Cursor mCursor = null;
		
		trace("Start getTourByInAppID");

		if (db == null)
			return retval;
		
		String q = "SELECT _id, tourid, title, description, inappid, vid, vidstill, isghosttour, zip, isowned, routecount, stopcount, isdownloaded, isavailable, audioduration, readyforsale, routedistance, youtubeid, lat, lon, category, isfree, backgroundmusic, previewaudio, isfavorite, thumbnail, numstops, smallimage, contactemail, indoortour, selectedlanguage, language1, language2, language3, languageaudio1, languageaudio2, languageaudio3, lastupdated, addressstreet, addresscity, addressstate, addressscountry, custompinnormal, custompinactive, custompinexempt, customappid, lastdownloaded, tourlevel, rating, ratingcount, isfeatured, isfeaturedorder, price, playdistance, facebookurl, twitterurl, qrcode" +
				" FROM Tour" +
				" WHERE inappid=?";
		// Same steps as getTourByID, but matching the inappid column.
		mCursor = db.rawQuery(q, new String[] { String.valueOf(sTourInAppID) });			

		if (mCursor.getCount() > 0) 
		{	
			mCursor.moveToFirst();
			tour.populateFromCursor(mCursor);
			mCursor.close();
			retval = true;
		} else
		{
			tour.clearValues();
			if(mCursor != null)
				mCursor.close();
			
			trace("End getTourByInAppID");
		}
		return retval;

	}     	
	
	//---updates a particular Tour---
	public synchronized boolean updateTour(Tour t) 
	{		
		boolean retval = false;
		
		// A null or empty TourID is rejected before any write, because the update selects rows by
		// tourid.
		if ((t.TourID == null) || (t.TourID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start updateTour");
		
		tour.copyFrom(t);

		int k = 0;
		
		ContentValues args = tour.getContentValues();
		
		try {
			writeBlockingSemaphore.acquire();
			// update returns the number of rows changed. It is 0 when no tour has this tourid, or
			// when an exception was caught, and either case gives false.
			k = db.update("Tour", args, "tourid=?", new String[] { t.TourID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTour");
		if(k != 0) {
			retval = true;
		}
		return retval;
	}	

	public synchronized boolean updateTourOwnership(String sInAppID, boolean bIsOwned) 
	{		
		boolean retval = false;
		
		if ((sInAppID == null) || (sInAppID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start updateTourOwnership");
		
		// Converts the flag to 0/1 for the int column isowned.
		int iOwnVal = 0;
		
		if (bIsOwned)
			iOwnVal = 1;
		
		int k = 0;
		
		ContentValues args = new ContentValues();	
		args.put("isowned", iOwnVal);
		
		// This method releases the permit inside both the success path and the catch block, not
		// after the try.
		try {
			writeBlockingSemaphore.acquire();
			k = db.update("Tour", args, "inappid=?", new String[] { sInAppID });
			writeBlockingSemaphore.release();
		} catch (Exception e) {
			writeBlockingSemaphore.release();
		}
		
		if(k != 0) {
			retval = true;
		}		
				
		return retval;
	}	
	
	public synchronized boolean updateTourCustomApp(String sTourID, String sCustomAppID) 
	{		
		boolean retval = false;
		
		if ((sTourID == null) || (sTourID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start updateTourCustomApp");
		
				
		int k = 0;
		
		ContentValues args = new ContentValues();	
		// Writes only the customappid column of every row with this tourid. All other columns are
		// left as they are.
		args.put("customappid", sCustomAppID);
		
		try {
			writeBlockingSemaphore.acquire();
			k = db.update("Tour", args, "tourid=?", new String[] { sTourID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourCustomApp");
		if(k != 0) {
			retval = true;
		}		
		return retval;
	}		
	
	public synchronized boolean clearTourCustomApp(String sCustomAppID) 
	{		
		boolean retval = false;
		
		if ((sCustomAppID == null) || (sCustomAppID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start clearTourCustomApp");
		
		
		ContentValues args = new ContentValues();	
		// Detaches every tour linked to the given custom app by setting its customappid to an
		// empty string. Returns true if at least one tour changed.
		args.put("customappid", "");		
		
		int k = 0;
		
		try {
			writeBlockingSemaphore.acquire();
			k = db.update("Tour", args, "customappid=?", new String[] { sCustomAppID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End clearTourCustomApp");
		if(k != 0) {
			retval = true;
		}		
		return retval;
	}				
			
	public synchronized boolean updateTourFavorite(String sInAppID, boolean bIsFavorite) 
	{		
		boolean retval = false;
		
		if ((sInAppID == null) || (sInAppID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start updateTourFavorite");
		
		int iFavVal = 0;
		
		// Converts the flag to 0/1 for isfavorite. Rows are matched by inappid, not tourid.
		if (bIsFavorite)
			iFavVal = 1;
		
		
		ContentValues args = new ContentValues();	
		args.put("isfavorite", iFavVal);		
		
		int k = 0;
		
		try {
			writeBlockingSemaphore.acquire();
			k = db.update("Tour", args, "inappid=?", new String[] { sInAppID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourFavorite");
		if(k != 0) {
			retval = true;
		}		
		return retval;
	}	

	public synchronized boolean updateTourDownloaded(String sInAppID, boolean bIsDownloaded) 
	{		
		boolean retval = false;
		
		if ((sInAppID == null) || (sInAppID.length() < 1))
			return retval;
		
		if (db == null)
			return retval;
		
		trace("Start updateTourDownloaded");
		
		// Writes the Tour download constants rather than raw 0/1.
		int iDownloadVal = Tour.IS_DOWNLOADED_NO;
		
		if (bIsDownloaded)
			iDownloadVal = Tour.IS_DOWNLOADED_YES;
		
		ContentValues args = new ContentValues();	
		args.put("isdownloaded", iDownloadVal);		
		
		int k = 0;
		
		try {
			writeBlockingSemaphore.acquire();
			k = db.update("Tour", args, "inappid=?", new String[] { sInAppID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourDownloaded");
		if(k != 0) {
			retval = true;
		}		
		return retval;
	}
	
	/**
	 * The parameter tour hides the scratch field of the same name. RouteCount, StopCount and
	 * LastDownloaded are read from the argument, and the scratch tour is not changed.
	 */
	public synchronized boolean updateTourFullDownload(String sInAppID, boolean bIsDownloaded, Tour tour)
	{
		boolean bStatus = false;
		
		if ((sInAppID == null) || (sInAppID.length() < 1))
			return bStatus;
		
		if (db == null)
			return bStatus;
		
		trace("Start updateTourDownloaded");
		
		int iDownloadVal = Tour.IS_DOWNLOADED_NO;
		if (bIsDownloaded)
			iDownloadVal = Tour.IS_DOWNLOADED_YES;
		
		ContentValues args = new ContentValues();	
		args.put("isdownloaded", iDownloadVal);
		args.put("routecount", tour.RouteCount);
		args.put("stopcount", tour.StopCount);
		// lastdownloaded is written only when marking a tour downloaded. Clearing the flag keeps
		// the previous timestamp.
		if(bIsDownloaded)
			args.put("lastdownloaded", tour.LastDownloaded);
		
		int affected = 0;
		
		try {
			writeBlockingSemaphore.acquire();
			affected = db.update("Tour", args, "inappid=?", new String[] { sInAppID });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourDownloaded");
		if(affected != 0) {
			bStatus = true;
		}		
		
		return bStatus;
	}
	
	public synchronized boolean updateTourAvailabilitySingle(String tourid, int availability) {
		boolean result = false;
		int count = 0;
		
		trace("Start updateTourAvailabilitySingle");
		
		if (tourid == null || tourid.length() < 1)
			return result;
		
		if (db == null)
			return result;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("isavailable", availability);
		try {
			writeBlockingSemaphore.acquire();
			// Sets isavailable for every row with this tourid. The value is stored as given, with
			// no range check.
			count = db.update("Tour", initialValues, "tourid=?", new String[] { tourid });
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourAvailabilitySingle");
		if(count != 0) 
			result = true;
		
		return result;
	}
	
	public synchronized boolean updateTourAvailabilityAll(int availability, String filter) 
	{
		boolean bSuccess = false;
		
		trace("Start updateTourAvailabilityAll");

		// Owned tours are always excluded. The optional filter is raw SQL appended
		// unparenthesized: for example, a filter of "a or b" gives "isowned=0 and a or b", which
		// SQLite reads as (isowned=0 and a) or b.
		String filterPlus = "isowned=0";

		if (filter != null)
			filterPlus += " and " + filter;
		
		if (db == null)
			return bSuccess;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("isavailable", availability); 					
		try{
			writeBlockingSemaphore.acquire();
			if (db.update("Tour", initialValues, filterPlus, null) > 0)
				bSuccess = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateTourAvailabilityAll");
		return bSuccess;
	}	
	
	//
	//Stop Methods
	//
	
	public synchronized long insertStop(Stop s) {
		long retval = 0;
		
		trace("Start insertStop");
		
		if (db == null)
			return retval;
		
		
		// Deleting any stop with the same tourid and stop_id first turns this insert into a
		// replace. It runs before this method acquires the permit, because deleteStop takes the
		// permit itself.
		deleteStop(s.TourID, s.StopID);

		stop.copyFrom(s);
		ContentValues initialValues = stop.getContentValues(); 
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Stop", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		// The row id is still written back below, so the caller sees -1 in DBID on failure.
		if (retval == -1)
			DebugMsg("Error inserting Stop record.");			
		
		stop.DBID = retval;
		s.DBID = retval;
		
		trace("End insertStop");
		
		return retval;    	
	}  	
	
	public synchronized boolean deleteStopsForTour(String sTourID) 
	{
		boolean retval = false;	
		int cnt = 0;
		
		trace("Start deleteRoutesForStop");
		
		if (db == null)
			return retval;
		
		try {
			
			writeBlockingSemaphore.acquire();
			// Removes every stop of the tour. Returns true when at least one row was deleted.
			cnt = db.delete("Stop", "TourID=?", new String[] { String.valueOf(sTourID) });			
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		retval = (cnt > 0);
		trace("End deleteRoutesForStop");
		return retval;
	}   	
	
	public synchronized boolean deleteStop(String sTourID, int iStopID) 
	{
		boolean retval = false;	
		int cnt = 0;
		
		trace("Start deleteStop");
		
		if (db == null)
			return retval;
		
		// The stop id is concatenated into the clause while tourid is bound. For example, iStopID
		// 7 gives "tourid=? and stop_id=7".
		String sWhere = "tourid=? and stop_id=" + iStopID;		

		try {
			
			writeBlockingSemaphore.acquire();
			cnt = db.delete("Stop", sWhere, new String[] { String.valueOf(sTourID) });
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		retval = (cnt > 0);
		trace("End deleteStop");
		return retval;
	}     	
	
	public Cursor getStopsForTour(String sTourID) 
	{
		Cursor c = null;
		
		if (db == null)
			return c;
		
		trace("Start getStopsForTour");
		// Ordered by seq. The caller owns and closes the cursor. The scratch stop is not filled.
		c = db.query("Stop", stop.getFieldList(),
				"TourID=?", new String[] { String.valueOf(sTourID) }, null, null, "Seq");
		trace("End getAllStops");
		
		return c;
	}	
	
	public Cursor getStopsForTourByDistance(String sTourID)
	{
		Cursor c = null;
		
		if (db == null)
			return c;
		
		trace("Start getStopsForTourByDistance");
		// Orders by the distance value stored with each stop. The query does not compute any
		// distance.
		c = db.query("Stop", stop.getFieldList(),
				"TourID=?", new String[] { String.valueOf(sTourID) }, null, null, "distance");
		trace("End getStopsForTourByDistance");
		
		return c;
	}
	
	public Cursor getOneStop(String sTourID, int iStopNum) 
	{
		Cursor c = null;
		
		if (db == null)
			return c;
		
		trace("Start getStopsForTour");
		// Selects by seq, not stop_id. If several rows share that seq, the first becomes the
		// scratch stop.
		c = db.query("Stop", stop.getFieldList(),
				"TourID=? and seq=" + String.valueOf(iStopNum), new String[] { String.valueOf(sTourID) }, null, null, "Seq");
		
		// On a match the cursor is returned open and positioned on the first row, with the scratch
		// stop filled, and the caller must close it. On a miss the cursor is closed and null is
		// returned.
		if(c.getCount() > 0){
			c.moveToFirst();
			stop.populateFromCursor(c);
		} else{
			stop.clearValues();	
			c.close();
			c = null;
		}
		trace("End getAllStops");
		
		
		return c;
	}	
	
	//---retrieves a particular Stop---
	public boolean getStop(long rowId) throws SQLException 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start getStop");
		// Looks up by the _id row id, fills or clears the scratch stop, and always closes the
		// cursor, so callers read the result from the stop field.
		Cursor mCursor = db.query(true, "Stop", stop.getFieldList(),
						"_id=" + rowId, null, null, null, null, null);			
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();				

			stop.populateFromCursor(mCursor);
			retval = true;
		} else
		{
			stop.clearValues();
		}	

		mCursor.close();
		trace("End getStop");
		return retval;

	}       
 	
	//---updates a particular Stop---
	public synchronized boolean updateStop(Stop s) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start updateStop");
		stop.copyFrom(s);
		ContentValues args = stop.getContentValues();
		
		try {
			writeBlockingSemaphore.acquire();
			
			// The row is chosen by the DBID copied from the argument, so the stop must carry the
			// _id from insertStop or a lookup. A DBID of 0 or -1 matches no autoincrement row, and
			// the method returns false.
			if (db.update("Stop", args, "_id=" + stop.DBID, null) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End updateStop");
		return retval;
	}	
	
	//
	//Route Methods
	//
	
	public synchronized long insertRoute(Route r) 
	{
		long retval = 0;
		
		if (db == null)
			return retval;
		
		trace("Start insertRoute");
		// Unlike insertStop, nothing is deleted first. Inserting the same segment twice stores two
		// rows, and deleteRoutesForTour is the way to replace a tour's set.
		route.copyFrom(r);
		ContentValues initialValues = route.getContentValues(); 	
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Route", null, initialValues);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeBlockingSemaphore.release();
		
		route.DBID = retval;
		r.DBID = retval;
		
		trace("End insertRoute");

		return retval;			
	}	
	
	public synchronized boolean deleteRoutesForTour(String sTourID) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start deleteRoutesForStop");
		
		try {
			
			writeBlockingSemaphore.acquire();
			
			if (db.delete("Route", "TourID=?", new String[] { String.valueOf(sTourID) }) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End deleteRoutesForStop");

		return retval;
	}    	
	
	public Cursor getRoutesForTour(String sTourID)
	{
		Cursor c = null;
		
		if (db == null)
			return c;
		
		trace("Start getRoutesForStop");
		// Ordered by seq. The caller must close the cursor.
		c = db.query("Route", route.getFieldList(),
				"TourID=?", new String[] { String.valueOf(sTourID) }, null, null, "Seq");	
		trace("End getRoutesForStop");
		
		return c;
	} 		
	
	public Integer RouteCount( String sTourID) 
	{
		Integer i = 0;
		
		trace("Start RouteCount");
		// Counts the rows of the cursor from getRoutesForTour and closes it.
		Cursor c = getRoutesForTour(sTourID);

		i = c.getCount();			
		c.close();

		trace("End RouteCount");
		return i;
	}
	

	
	//---retrieves a particular Route---
	public Cursor getRoute(long rowId) throws SQLException 
	{
		Cursor mCursor = null;
		
		if (db == null)
			return mCursor;
		
		trace("Start getRoute");
		// On a match the cursor is returned open on that row and the scratch route is filled. On a
		// miss the scratch route is cleared and null is returned.
		mCursor = db.query(true, "Route", route.getFieldList(),
						"_id=" + rowId, null, null, null, null, null);			
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();				

			route.populateFromCursor(mCursor);
		} else
		{
			route.clearValues();
			mCursor.close();
			mCursor = null;
		}
		trace("End getRoute");
		return mCursor;

	}       	
	 
	//
	//Calendar Methods
	//
	
	public synchronized long insertCalendar(Calendar c) 
	{
		long retval = 0;
		
		trace("Start insertCalendar");
		
		if (db == null)
			return retval;

		// No existing events are removed. Callers replacing a tour's calendar call
		// deleteCalendarForTour first.
		calendar.copyFrom(c);
		ContentValues initialValues = calendar.getContentValues(); 
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Calendar", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		

		writeBlockingSemaphore.release();
		
		calendar.DBID = retval;
		c.DBID = retval;
		
		trace("End insertCalendar");

		return retval;
	}	
	
	public synchronized boolean deleteCalendarForTour(String sTourID) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start deleteCalendarForTour");
		
		try {
			
			writeBlockingSemaphore.acquire();
			
			if (db.delete("Calendar", "TourID=?", new String[] { String.valueOf(sTourID) }) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		writeBlockingSemaphore.release();
		
		trace("End deleteCalendarForTour");

		return retval;
	}    	
	
	public Cursor getCalendar(String sTourID) throws SQLException 
	{
		Cursor mCursor = null;

		// A null tour id returns null without querying.
		if (db == null || sTourID == null)
			return mCursor;
		
		trace("Start getCalendar");
		// There is no ordering. The scratch calendar holds the first row, and the open cursor lets
		// the caller step through the rest.
		mCursor = db.query(true, "Calendar", calendar.getFieldList(),
				"tourid=?", new String[] { sTourID }, null, null, null, null);			
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();				

			calendar.populateFromCursor(mCursor);
		} else
		{
			calendar.clearValues();
			mCursor.close();
			mCursor = null;
		}
		trace("End getCalendar");
		return mCursor;

	}       	 
	
	//
	//Metric Methods
	//
	
	public synchronized long insertMetric(Metric m) 
	{
		long retval = 0;
		
		trace("Start insertMetric");
		
		if (db == null)
			return retval;

		
		metric.copyFrom(m);
		ContentValues initialValues = metric.getContentValues(); 
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Metric", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeBlockingSemaphore.release();
		
		metric.DBID = retval;
		m.DBID = retval;
		
		trace("End insertMetric");

		return retval;
	}	
	
	public synchronized boolean deleteMetricsForTour(String sTourID) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start deleteMetricsForTour");
		
		try {
			
			writeBlockingSemaphore.acquire();
			
			if (db.delete("Metric", "TourID=?", new String[] { String.valueOf(sTourID) }) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End deleteMetricsForTour");

		return retval;
	}     	
	
	public synchronized boolean metricAddToGive(String sTourID, int stopNumber) 
	{
		boolean retval = false;
		long k = 0;
		
		if (db == null)
			return retval;
		
		// getMetric both tests whether the row exists and loads its current counts into the
		// scratch metric. The increment below depends on that load.
		Cursor c = getMetric(sTourID, stopNumber);
		
		if (c == null)
		{
			//write new record; insertMetric takes the write lock itself
			metric.clearValues();
			metric.TourID = sTourID;
			metric.StopNumber = stopNumber;
			metric.GiveCount = 1;
			
			try {
				// The scratch metric itself is passed, so insertMetric copies it onto itself and
				// then stores the new row id in it.
				k = insertMetric(metric);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (k > 0)
				retval = true;
			
		} else
		{            
			//append to record
			c.close();
			// Example: a stored GiveCount of 4 becomes 5. The update then writes it to every row
			// for this tourid and stop number.
			metric.GiveCount = metric.GiveCount + 1;
			ContentValues args = metric.getContentValuesForGive();	
			
			int count = 0;
			
			try {
				writeBlockingSemaphore.acquire();
				count = db.update("Metric", args, "tourid=? and stopnumber=" + String.valueOf(stopNumber), new String[] { String.valueOf(sTourID) });
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			writeBlockingSemaphore.release();
			
			if (count > 0)
				retval = true;
		}		
		
		return retval;
	}		
	
	public Cursor getMetric(String sTourID, int stopNumber) throws SQLException 
	{
		Cursor mCursor = null;

		if (db == null)
			return mCursor;
		
		trace("Start getMetric");
		// The stop number is concatenated into the clause while tourid is bound. On a match the
		// cursor is returned open on the first row and the scratch metric is filled. On a miss the
		// scratch metric is cleared and null is returned.
		mCursor = db.query(true, "Metric", metric.getFieldList(),
				"tourid=? and stopnumber=" + String.valueOf(stopNumber), new String[] { String.valueOf(sTourID) }, null, null, null, null);			
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();				

			metric.populateFromCursor(mCursor);
		} else
		{
			metric.clearValues();
			mCursor.close();
			mCursor = null;
		}
		trace("End getMetric");
		return mCursor;

	}       	 	
	
	public Cursor getAllMetrics() 
	{
		Cursor c = null;
		
		trace("Start getAllMetrics");
		if (db != null) 
		{
			// Every metric row, sorted by tourid and then stop number. The caller closes the
			// cursor.
			c = db.query("Metric", metric.getFieldList(),
					null, null, null, null, "tourid, stopnumber");
			trace("End getAllMetrics");
		}		
		return c;
	}  
		
	
	//
	//Custom App Methods
	//
	public synchronized long insertCustomApp(CustomApp c) 
	{
		long retval = 0;
		
		if (db == null)
			return retval;
		
		trace("Start insertCalendar");
		// No existing row with the same customappid is removed. deleteCustomApp is the way to
		// replace one.
		customApp.copyFrom(c);
		ContentValues initialValues = customApp.getContentValues(); 

		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("CustomApp", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		customApp.DBID = retval;
		c.DBID = retval;
		
		trace("End insertCustomApp");

		return retval;
	}	
	
	public synchronized boolean deleteCustomApp(String sCustomAppID) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start deleteCustomApp");
		
		try {
			
			writeBlockingSemaphore.acquire();
			
			if (db.delete("CustomApp", "customappid=?", new String[] { String.valueOf(sCustomAppID) }) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End deleteCustomApp");

		return retval;
	}    	
	
	public Cursor getCustomApp(String sCustomAppID) throws SQLException 
	{
		Cursor mCursor = null;
		
		if (db == null)
			return mCursor;
		
		trace("Start getCustomApp");
		// A match leaves the cursor open on the first row with the scratch customApp filled. A
		// miss clears customApp and returns null.
		mCursor = db.query(true, "CustomApp", customApp.getFieldList(),
				"customappid=?", new String[] { String.valueOf(sCustomAppID) }, null, null, null, null);			
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();				

			customApp.populateFromCursor(mCursor);
		} else
		{
			customApp.clearValues();
			mCursor.close();
			mCursor = null;
		}
		trace("End getCustomApp");
		return mCursor;

	}       	 	
	
	//
	//Category Methods
	//
	
	
	public synchronized long insertCategory(ExploreCategory c) {
		long retval = 0;
		
		if (db == null)
			return retval;
		
		trace("Start insertCategory");
		
		category.copyFrom(c);
		ContentValues initialValues = category.getContentValues(); 	
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Category", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeBlockingSemaphore.release();
		
		category.DBID = retval;
		c.DBID = retval;
		
		trace("End insertCategory");

		return retval;			
	}    	
	
	
	public ExploreCategory getCategory(int sequence) throws SQLException 
	{
		
		if (db == null)
			return null;
		
		trace("Start getCategory");
		// The sequence number is concatenated into the clause.
		Cursor mCursor = db.query(true, "Category", category.getFieldList(),
				"sequence=" + sequence, null, null, null, null, null);			
		
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();				

				category.populateFromCursor(mCursor);
			} else
			{
				mCursor.close();
				category.clearValues();
				return null;
			}
			mCursor.close();
		} else
		{
			return null;
		}
		// Returns the scratch category object itself, not a copy. A later lookup or insert
		// overwrites the object the caller holds.
		return category;
	} 		
	
	public synchronized boolean updateCategory(ExploreCategory expCat) 
	{		
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		if(expCat == null)
			return retval;
		
		trace("Start updateCategory");
		
		// Works as an upsert keyed by sequence. This lookup also overwrites the scratch category
		// with the stored row.
		ExploreCategory dbCat = getCategory(expCat.Sequence);
		
		if(dbCat == null){
			// insertCategory is called outside any permit held here, because it acquires the
			// permit itself.
			if (insertCategory(expCat) > 0)
			{
				retval = true;
			}			
		} else
		{
			int k = 0;
			
			// Values come straight from the argument rather than the scratch category. Every
			// column, sequence included, is rewritten on the matched rows.
			ContentValues args = expCat.getContentValues();
			
			try {
				writeBlockingSemaphore.acquire();
				k = db.update("Category", args, "sequence=" + expCat.Sequence, null);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			writeBlockingSemaphore.release();
			
			trace("End updateCategory");
			if(k != 0) {
				retval = true;
			}
		}
		
		return retval;
	}		
	
	//
	//Ratings Methods
	//	
	
	
	public synchronized long insertRating(Rating r) {
		long retval = 0;
		
		trace("Start insertRating");
		
		if (db == null)
			return retval;
		
		// When a rating already exists for the tour, it is deleted first, so each tour keeps one
		// rating. Both calls run before this method takes the permit.
		if (getRating(r.TourID))
			deleteRatingForTour(r.TourID);
		
		rating.copyFrom(r);
		ContentValues initialValues = rating.getContentValues(); 	
		
		try {
			writeBlockingSemaphore.acquire();
			retval = db.insert("Rating", null, initialValues);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeBlockingSemaphore.release();
		
		rating.DBID = retval;
		r.DBID = retval;
		
		trace("End insertRating");

		return retval;			
	}  	
	
	public synchronized boolean deleteRatingForTour(String sTourID) 
	{
		boolean retval = false;
		
		if (db == null)
			return retval;
		
		trace("Start deleteRatingsForTour");
		
		try {
			
			writeBlockingSemaphore.acquire();
			
			if (db.delete("Rating", "TourID=?", new String[] { String.valueOf(sTourID) }) > 0)
				retval = true;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeBlockingSemaphore.release();
		
		trace("End deleteRatingsForTour");

		return retval;
	}     	
	
	//---retrieves a particular Rating---
	public boolean getRating(String sTourID) throws SQLException 
	{
		// Starts as true and turns false when the database is closed, the cursor is null, or no
		// row matches. On a miss the scratch rating keeps whatever it held before, unlike the
		// other lookups.
		boolean retval = true;
		
		if (db == null)
			return false;
		
		trace("Start getRating");
		Cursor mCursor = db.query(true, "Rating", rating.getFieldList(),
				"tourid=?", new String[] { String.valueOf(sTourID) }, null, null, null, null);			
		
		if (mCursor == null)
			retval = false;
		else
		{
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();				

				rating.populateFromCursor(mCursor);
				mCursor.close();
			} else
			{
				mCursor.close();
				
				retval = false;
			}
		}

		return retval;
	}      	 
	
	public Cursor getAllRatings() 
	{
		Cursor c = null;
		
		trace("Start getAllRatings");
		if (db != null) 
		{
			if (db != null) 
			{
				// Every rating, sorted by tourid. The caller closes the cursor.
				c = db.query("Rating", rating.getFieldList(),
						null, null, null, null, "tourid");
				trace("End getAllRatings");
			}		
			
		}
		
		return c;
	}  	
	
	
	//
	//Utilities
	//
	public long dateToLong(Date d) {
		// A null date maps to 0 rather than an error. Otherwise the value is milliseconds since
		// the epoch.
		if (d == null)
			return 0;
		else
			return d.getTime();
	}
	

	public Date longToDate(Long l) {
		// The Long is unboxed into milliseconds since the epoch. Passing 0, which is what
		// dateToLong gives for null, yields the epoch instant, so null is not restored on the way
		// back.
		Date date = new Date(l);
		return date;
	}
	
	private static void trace(String s)
	{
	}
	
    /**
     * Logs at debug level under a fixed tag. insertStop uses it to report a failed insert.
     */
    public void DebugMsg(String s)
    {
        Log.d("==iTour DBAdapter", s);
    }        	
}
