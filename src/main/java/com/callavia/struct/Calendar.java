/*
 * Holds one calendar event row and moves it between a SQLite table and Android storage types.
 * CALENDAR_CREATE defines the table, getContentValues builds the column values for an insert or
 * update, and populateFromCursor reads a row back by column position. That last step only works
 * when the cursor was queried with the columns in CALENDAR_FIELD_LIST or getFieldList order.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Calendar Event structure
 *
 */
public class Calendar {
	
	/**
	 * The column order here sets the cursor indexes that populateFromCursor reads, from _id at 0
	 * through location at 7.
	 */
	public static final String CALENDAR_CREATE =           
	        "create table Calendar "
	      +  "(_id integer primary key autoincrement, sequence int, "
	      + "tourid text, "
	      + "eventtimestamp TIMESTAMP, "
	      + "name text, "
	      + "evtype text, "
	      + "description text, "
	      + "location text);";
	      
	public static final String CALENDAR_FIELD_LIST = "_id, "
		      + "sequence, "
		      + "tourid, "
		      + "eventtimestamp, "
		      + "name, "
		      + "evtype, "
		      + "description, "
		      + "location";

	// Database table
	public static final String DATABASE_TABLE_CALENDAR = "Calendar";
	
	public Long DBID;
	public int Sequence;
	public String TourID;
	/**
	 * Kept as a long in the TIMESTAMP column, and set to 0 by clearValues.
	 */
	public long EventTimestamp;
	public String Name;
	public String EVType;
	public String Description;
	public String Location;
	
	public Calendar()
	{
	    clearValues();
	}
	
	public void copyFrom(Calendar sFrom)
	{
		
		DBID         = sFrom.DBID;
		Sequence     = sFrom.Sequence;  
		TourID       = sFrom.TourID;
		EventTimestamp    = sFrom.EventTimestamp;
		Name              = sFrom.Name;
		EVType            = sFrom.EVType;
		Description       = sFrom.Description;
		Location          = sFrom.Location;
	}
	
		
	/**
	 * Return values in the ContentValues format
	 * 
	 * @return
	 */
	public ContentValues getContentValues() {

		// _id is left out, so on an insert the database assigns it through autoincrement; DBID is
		// never written by this method.
		ContentValues initialValues = new ContentValues();
		initialValues.put("sequence", Sequence);
		initialValues.put("tourid", TourID);
		initialValues.put("eventtimestamp", EventTimestamp);
		initialValues.put("name", Name);
		initialValues.put("evtype", EVType);
		initialValues.put("description", Description);
		initialValues.put("location", Location);
		
		return initialValues;
		
	}
	
	/**
	 * Initialize all field values to blank or 0
	 */
	public void clearValues() {

		DBID         = (long) 0;
		Sequence     = 0;
		TourID       = "";
		EventTimestamp    = 0;
		Name              = "";
		EVType            = "";
		Description       = "";
		Location          = "";
				
	}
	
	/**
	 * Return the list of all database fields.
	 * 
	 * @return
	 */
	public String[] getFieldList() {

		String[] x = {"_id", "sequence", "tourid", "eventtimestamp", 
		              "name", "evtype", "description", "location"};
		return x;
		
	}
	
	/**
	 * Populate information for a single record from a query cursor.
	 * 
	 * @param mCursor
	 */
	public void populateFromCursor(Cursor mCursor) {

		// The positions are fixed, so a cursor with another column order fills the wrong fields or
		// fails on a type mismatch; for example, the name column would land in TourID.
		DBID              = mCursor.getLong(0);
		Sequence          = mCursor.getInt(1);
		TourID            = mCursor.getString(2);
		EventTimestamp    = mCursor.getLong(3);
		Name              = mCursor.getString(4);
		EVType            = mCursor.getString(5);
		Description       = mCursor.getString(6);
		Location          = mCursor.getString(7);
		
	}
	
}
