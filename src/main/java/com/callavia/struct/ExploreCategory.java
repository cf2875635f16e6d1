/*
 * Represents one explore category: its stored state (sequence, name and a selected flag) plus map
 * pin and icon resources that live only in memory. The stored part is read and written like the
 * other table records, by cursor column index and ContentValues. The four-argument constructor
 * fills in the in-memory resources and marks the category selected.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Explore category information structure
 *
 */
public class ExploreCategory {
	
	public static final String CATEGORY_CREATE =           
	        "create table Category "
	      +  "(_id integer primary key autoincrement, "
	      + "sequence int, "
	      + "name text, "
	      + "selected int);";
	
	public static final String CATEGORY_FIELD_LIST = "_id, "
		      + "sequence, "
		      + "name, "
		      + "selected";

	// Database table
	public static final String DATABASE_TABLE_CATEGORY = "Category";
	
	
	public long DBID;
	public int Sequence;
	public String Name;
	public int Selected;
	
	/**
	 * These three fields are not stored in the table, and copyFrom and clearValues leave them
	 * untouched.
	 */
	public BitmapDescriptor mapBitmap;
	public int mapResID;
	public int iconResID;
	

	
	public ExploreCategory()
	{		
		clearValues();
	}
	
	public ExploreCategory(int argID, String argName, int argMapResID, int argIconResID) {
		
		clearValues();
		Sequence = argID;
		Name = argName;
		mapResID = argMapResID;
		iconResID = argIconResID;
		// If the descriptor cannot be created, the exception is swallowed and mapBitmap stays
		// null; getMapBitmap in the list then hands that null back.
		try {
			mapBitmap = BitmapDescriptorFactory.fromResource(mapResID);
		} catch (Exception e) {
			//do nothing
		}
		// Categories built this way start selected, while clearValues sets Selected to 0.
		Selected = 1;
	}
	
	public void copyFrom(ExploreCategory sFrom)
	{		
		DBID      = sFrom.DBID;
		Sequence  = sFrom.Sequence;  
		Name      = sFrom.Name;
		Selected  = sFrom.Selected;
	}

	/**
	 * Return values in the ContentValues format
	 * 
	 * @return
	 */
	public ContentValues getContentValues() {

		ContentValues initialValues = new ContentValues();
		initialValues.put("sequence", Sequence);
		initialValues.put("name", Name);
		initialValues.put("selected", Selected);
		
		return initialValues;
		
	}
	
	/**
	 * Initialize all field values to blank or 0
	 */
	public void clearValues() {

		DBID      = 0;
		Sequence  = 0;  
		Name      = "";
		Selected  = 0;
	}
	
	/**
	 * Return the list of all database fields.
	 * 
	 * @return
	 */
	public String[] getFieldList() {

		String[] x = {"_id", "sequence", "name", "selected"};
		
		return x;
		
	}
	
	/**
	 * Populate information for a single record from a query cursor.
	 * 
	 * @param mCursor
	 */
	public void populateFromCursor(Cursor mCursor) {

		DBID      = mCursor.getLong(0);
		Sequence  = mCursor.getInt(1);      
		Name      = mCursor.getString(2);
		Selected  = mCursor.getInt(3);
	}
	
}
