/*
 * Holds an app-configuration record and maps it to and from a SQLite table: app name, intro video,
 * calendar source, welcome text, map position and social links. CUSTOM_APP_CREATE defines the
 * table, and getContentValues turns the fields into column values for an insert or update.
 * populateFromCursor rebuilds the fields from a cursor by column index, which only works when the
 * query selects columns in the order of CUSTOM_APP_FIELD_LIST or getFieldList. The constructor
 * runs clearValues, so a new object starts with empty strings and zero numbers instead of nulls.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Custom app information structure
 *
 */
public class CustomApp {
	
	/**
	 * There are eighteen columns, and their order defines the cursor indexes 0 to 17 that
	 * populateFromCursor uses.
	 */
	public static final String CUSTOM_APP_CREATE =           
	        "create table CustomApp "
	      +  "(_id integer primary key autoincrement, customappid text, "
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
	      + "youtubeurl text);";

	
	/**
	 * Same order as CUSTOM_APP_CREATE and getFieldList; the spaces before some commas do not
	 * change which columns are selected.
	 */
	public static final String CUSTOM_APP_FIELD_LIST = "_id, "
		      + "customappid, "
		      + "lastupdated, "
		      + "appname, "
		      + "introvideo, "
		      + "introvideoyn, "
		      + "introvideodescription, "
		      + "calendarurl, "
		      + "calendartype, "
		      + "calendardata, "
		      + "welcomemessage, "
		      + "lat, "
		      + "lon, "
		      + "mapdocument, "
		      + "facebookurl , "
		      + "twitterurl , "
		      + "instagramurl, "
		      + "youtubeurl ";

	// Database table
	public static final String DATABASE_TABLE_CUSTOM_APP = "CustomApp";
	public Long DBID;
	public String CustomAppID;
	/**
	 * Apart from DBID, the only numeric field; it is kept as a long in the TIMESTAMP column.
	 */
	public long LastUpdated;
	public String AppName;
	public String IntroVideo;
	public String IntroVideoYN;
	public String IntroVideoDescription;
	public String CalendarURL;
	public String CalendarType;
	public String CalendarData;
	public String WelcomeMessage;
	/**
	 * The coordinates are kept as text to match their text columns, and nothing in this class
	 * parses them into numbers.
	 */
	public String Lat;
	public String Lon;
	public String MapDocument;
	public String FacebookURL;
	public String TwitterURL;
	public String InstagramURL;
	public String YouTubeURL;
	
	
	public CustomApp()
	{
	    clearValues();
	}
	
	/**
	 * Copies field by field, so both objects then refer to the same String instances; that is
	 * harmless because Java strings are immutable.
	 */
	public void copyFrom(CustomApp sFrom)
	{
		
		DBID           = sFrom.DBID;  
		CustomAppID    = sFrom.CustomAppID;  
		LastUpdated    = sFrom.LastUpdated;  
		AppName        = sFrom.AppName;  
		IntroVideo     = sFrom.IntroVideo;  
		IntroVideoYN   = sFrom.IntroVideoYN;  
		IntroVideoDescription = sFrom.IntroVideoDescription;
		CalendarURL    = sFrom.CalendarURL;
		CalendarType   = sFrom.CalendarType;
		CalendarData   = sFrom.CalendarData;
		WelcomeMessage = sFrom.WelcomeMessage;
		Lat            = sFrom.Lat;          
		Lon            = sFrom.Lon;          
		MapDocument    = sFrom.MapDocument;  
		FacebookURL    = sFrom.FacebookURL; 
		TwitterURL     = sFrom.TwitterURL;
		InstagramURL   = sFrom.InstagramURL;
		YouTubeURL     = sFrom.YouTubeURL;         
	}
	
		
	/**
	 * Return values in the ContentValues format
	 * 
	 * @return
	 */
	public ContentValues getContentValues() {

		// _id is omitted so an insert gets an autoincrement id; seventeen columns are written, one
		// for each field except DBID.
		ContentValues initialValues = new ContentValues();
		initialValues.put("customappid", CustomAppID);
		initialValues.put("lastupdated", LastUpdated);
		initialValues.put("appname", AppName);
		initialValues.put("introvideo", IntroVideo);
		initialValues.put("introvideoyn", IntroVideoYN);
		initialValues.put("introvideodescription", IntroVideoDescription);
		initialValues.put("calendarurl", CalendarURL);
		initialValues.put("calendartype", CalendarType);
		initialValues.put("calendardata", CalendarData);
		initialValues.put("welcomemessage", WelcomeMessage);
		initialValues.put("lat", Lat);
		initialValues.put("lon", Lon);
		initialValues.put("mapdocument", MapDocument);
		initialValues.put("facebookurl", FacebookURL);
		initialValues.put("twitterurl", TwitterURL);
		initialValues.put("instagramurl", InstagramURL);
		initialValues.put("youtubeurl", YouTubeURL);
		
		return initialValues;
		
	}
	
	/**
	 * Initialize all field values to blank or 0
	 */
	public void clearValues() {

		// Strings start empty rather than null, so a fresh object has no null fields;
		// populateFromCursor can still bring nulls back from null columns.
		DBID           = (long) 0;
		CustomAppID    = "";  
		LastUpdated    = 0;  
		AppName        = "";  
		IntroVideo     = "";  
		IntroVideoYN   = "";  
		IntroVideoDescription = "";
		CalendarURL    = "";
		CalendarType   = "";
		CalendarData   = "";
		WelcomeMessage = "";
		Lat            = "";          
		Lon            = "";          
		MapDocument    = "";  
		FacebookURL    = "";  
		TwitterURL     = "";
		InstagramURL   = "";
		YouTubeURL     = "";
		
	}
	
	/**
	 * Return the list of all database fields.
	 * 
	 * @return
	 */
	public String[] getFieldList() {

		String[] x = {"_id", "customappid", "lastupdated", "appname", "introvideo",
		              "introvideoyn", "introvideodescription", 
		              "calendarurl", "calendartype", 
		              "calendardata", "welcomemessage", "lat", "lon", "mapdocument", 
		              "facebookurl" , "twitterurl" , "instagramurl", "youtubeurl" };
		return x;
		
	}
	
	/**
	 * Populate information for a single record from a query cursor.
	 * 
	 * @param mCursor
	 */
	public void populateFromCursor(Cursor mCursor) {

		// Index 0 is _id and index 17 is youtubeurl. Adding a column means updating
		// CUSTOM_APP_CREATE, both field lists, getContentValues and these indexes together.
		DBID              = mCursor.getLong(0);
		CustomAppID       = mCursor.getString(1);
		LastUpdated       = mCursor.getLong(2);
		AppName           = mCursor.getString(3);
		IntroVideo        = mCursor.getString(4);
		IntroVideoYN      = mCursor.getString(5);
		IntroVideoDescription = mCursor.getString(6);
		CalendarURL       = mCursor.getString(7);
		CalendarType      = mCursor.getString(8);
		CalendarData      = mCursor.getString(9);
		WelcomeMessage    = mCursor.getString(10);
		Lat               = mCursor.getString(11);      
		Lon               = mCursor.getString(12);      
		MapDocument       = mCursor.getString(13);     
		FacebookURL       = mCursor.getString(14);   
		TwitterURL        = mCursor.getString(15);
		InstagramURL      = mCursor.getString(16);       
		YouTubeURL        = mCursor.getString(17);
		
	}
	
}
