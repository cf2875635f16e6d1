/*
 * Builds a fixed in-memory catalogue of explore categories and answers lookups on it by list
 * position. The constructor adds 35 ExploreCategory entries with Sequence 1 to 35, so an entry's
 * position is always one less than its Sequence, and the CAT_ constants are such positions. Each
 * lookup returns 0, null or false for a position outside the list instead of throwing.
 * readCategorySelections refreshes each entry's Selected flag through the database adapter, and
 * isCategorySelected reads that flag back. The single-record fields and table helpers act on this
 * object's own DBID, Sequence, Name and Selected, not on the list entries.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.callavia.R;
import com.callavia.app.DBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Explore category list structure
 *
 */
public class ExploreCategoryList {
	
	/**
	 * The same Category table definition as ExploreCategory.CATEGORY_CREATE.
	 */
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
	
	
	// Category IDs used for direct reference in the application code
	// The actual category sequence number value may be different
	public static int CAT_GHOSTS_HAUNTED = 0;
	public static int CAT_ZOO_ANIMALS = 1;
	public static int CAT_MUSEUM = 2;
	public static int CAT_PLANT_GARDENS = 3;
	public static int CAT_ARCHITECTURE_HOMES = 4;
	public static int CAT_HISTORICAL_MARKERS_HISTORY = 5;
	
	
	/**
	 * The list has no uncategorized entry, so this value points at none and its lookups give the
	 * out-of-range defaults; from Military on, the values follow list order again.
	 */
	public static int CAT_UNCATEGORIZED = -1;
	/**
	 * Example: CAT_MILITARY is 6, and list.get(6) is the seventh entry added, with Sequence 7 and
	 * the name Military.
	 */
	public static int CAT_MILITARY = 6;
	public static int CAT_ART_STATUES = 7;
	public static int CAT_MUST_SEE = 8;
	public static int CAT_CONVENIENCE_SHOPPING = 9;
	public static int CAT_SPORTS = 10;
	public static int CAT_MUSIC = 11;
	public static int CAT_RELIGIOUS_WORSHIP = 12;
	public static int CAT_ELECTRIC_CHARGING_STATIONS = 13;
	public static int CAT_AUTO_CARS = 14;
	public static int CAT_ANTIQUES_VINTAGE = 15;
	public static int CAT_APPLE_STORES = 16;
	public static int CAT_PLACES_TO_EAT = 17;
	public static int CAT_BEACH_WATERSPORTS = 18;
	public static int CAT_BREWERIES_AND_WINERIES =19;
	public static int CAT_REST_CAMP_RV = 20;
	public static int CAT_OUTDOOR_NATURE = 21;
	public static int CAT_SPEEDWAYSRACEWAYS = 22;
	public static int CAT_EDUCATION = 23;
	public static int CAT_WEIRD_STORIES = 24;
	public static int CAT_GRAVES_CEMETERIES = 25;
	public static int CAT_CHILDREN = 26;
	public static int CAT_TVMOVIES = 27;
	public static int CAT_LIGHTHOUSES = 28;
	public static int CAT_ENTERTAINMENT = 29;
	public static int CAT_FUNNY_COMEDY = 30;
	public static int CAT_DISCOUNTS = 31;
	public static int CAT_WIKIPEDIA = 32;
	public static int CAT_FREE = 33;
	public static int CAT_LODGING = 34;
	
	
	/**
	 * These are record fields of the list object itself; the constructor resets them, and only
	 * copyFrom and populateFromCursor fill them.
	 */
	public Long DBID;
	public int Sequence;
	public String Name;
	public int Selected;
	
	/**
	 * Filled once in the constructor; the CAT_ positions and every index lookup depend on this
	 * order.
	 */
	public List<ExploreCategory> list = new ArrayList<ExploreCategory>(  );
	
	/**
	 * Each Sequence is also the key for the database lookup in readCategorySelections, so changing
	 * a number here detaches that entry from its stored selection.
	 */
	public ExploreCategoryList() {
		
		//populate the list of explore markers
		list.add(new ExploreCategory(1, "Ghosts / Haunted", R.drawable.explore_ghostpin, R.drawable.explore_ghosticon));
		list.add(new ExploreCategory(2, "Zoo & Animals", R.drawable.explore_zoopin, R.drawable.explore_zooicon));
	    list.add(new ExploreCategory(3, "Museum", R.drawable.explore_museumpin, R.drawable.explore_museumicon));
	    list.add(new ExploreCategory(4, "Plant & Gardens", R.drawable.explore_plantsmappin, R.drawable.explore_plantsgardenicon));
	    list.add(new ExploreCategory(5, "Architecture / Homes", R.drawable.explore_architecturemappin, R.drawable.explore_architectureicon));
	    list.add(new ExploreCategory(6, "Historical Markers + History", R.drawable.explore_historicpin, R.drawable.explore_historicicon));
	    list.add(new ExploreCategory(7, "Military", R.drawable.explore_militarymappin, R.drawable.explore_militaryicon));
	    list.add(new ExploreCategory(8, "Art + Statues", R.drawable.explore_artmappin, R.drawable.explore_articon));
	    list.add(new ExploreCategory(9, "Must See", R.drawable.explore_mustseemappin, R.drawable.explore_mustseeicon));
	    list.add(new ExploreCategory(10, "Shopping", R.drawable.explore_shoppingmapicon, R.drawable.explore_shoppingicon));
	    list.add(new ExploreCategory(11, "Sports", R.drawable.explore_sportsmapicon, R.drawable.explore_sportsicon));
	    list.add(new ExploreCategory(12, "Music", R.drawable.explore_musicmapicon, R.drawable.explore_musicicon));
	    list.add(new ExploreCategory(13, "Religious / Worship", R.drawable.explore_religiousmapicon, R.drawable.explore_religiousicon));
	    list.add(new ExploreCategory(14, "Electric Charging Stations", R.drawable.explore_electricmapicon, R.drawable.explore_electricicon));
	    list.add(new ExploreCategory(15, "Auto / Cars", R.drawable.explore_carsmapicon, R.drawable.explore_carsicon));
	    list.add(new ExploreCategory(16, "Antiques / Vintage", R.drawable.explore_antiquesmapicon, R.drawable.explore_antiquesicon));
	    list.add(new ExploreCategory(17, "Apple Stores", R.drawable.explore_applemapicon, R.drawable.explore_appleicon));
	    list.add(new ExploreCategory(18, "Places to Eat", R.drawable.explore_eatmapicon, R.drawable.explore_eaticon));
	    list.add(new ExploreCategory(19, "Beach & Watersports", R.drawable.explore_beachmapicon, R.drawable.explore_beachicon));
	    list.add(new ExploreCategory(20, "Breweries and Wineries", R.drawable.explore_winemapicon, R.drawable.explore_breweriesicon));
	    list.add(new ExploreCategory(21, "Rest / Camp / RV", R.drawable.explore_campingmapicon, R.drawable.explore_campingicon));
	    list.add(new ExploreCategory(22, "Outdoor / Nature", R.drawable.explore_outdoorpin, R.drawable.explore_outdoorsicon));
	    
	    list.add(new ExploreCategory(23, "Speedways/Raceways", R.drawable.explore_speedwaymapicon, R.drawable.explore_speedwayicon));
	    list.add(new ExploreCategory(24, "Education", R.drawable.explore_universitypin, R.drawable.explore_universityicon));
	    list.add(new ExploreCategory(25, "Weird Stories", R.drawable.explore_weirdmapicon, R.drawable.explore_weirdicon));
	    list.add(new ExploreCategory(26, "Graves / Cemeteries", R.drawable.explore_gravesmapicon, R.drawable.explore_graveicon));
	    list.add(new ExploreCategory(27, "Children", R.drawable.explore_childrenmapicon, R.drawable.explore_childrenicon));
	    list.add(new ExploreCategory(28, "TV/Movies", R.drawable.explore_moviepin, R.drawable.explore_movieicon));
	    list.add(new ExploreCategory(29, "Lighthouses", R.drawable.explore_lighthousemapicon, R.drawable.explore_lighthouseicon));
	    list.add(new ExploreCategory(30, "Entertainment", R.drawable.explore_entertainmentmapicon, R.drawable.explore_entertainmenticon));
	    list.add(new ExploreCategory(31, "Funny / Comedy", R.drawable.explore_comedymapicon, R.drawable.explore_comedyicon));
	    list.add(new ExploreCategory(32, "Discounts", R.drawable.explore_discountmapicon, R.drawable.explore_discountsicon));
	    list.add(new ExploreCategory(33, "Wikipedia", R.drawable.explore_wikipediamapicon, R.drawable.explore_wikipediaicon));
	    list.add(new ExploreCategory(34, "Free", R.drawable.explore_freemapicon, R.drawable.explore_freeexploreicon));
	    list.add(new ExploreCategory(35, "Lodging", R.drawable.explore_lodgingmapicon, R.drawable.explore_lodgingicon));

	    
	
	    
		// Resets only this object's own record fields; the 35 entries keep the Selected value of 1
		// that their constructor set.
		clearValues();
	}
	
	/**
	 * Returns the pin drawable id at a list position, or 0 when the position is out of range, for
	 * example -1 or 35.
	 */
	public int getMapIcon(int index) {
		int response = 0;
		if ((index >= 0) && (index < list.size())) {
			ExploreCategory cat = list.get(index);
			response = cat.mapResID;
		}
		
		return response;
	}
	
	/**
	 * Returns the entry's cached pin descriptor; the result is null both for an out-of-range
	 * position and for an entry whose descriptor failed to load.
	 */
	public BitmapDescriptor getMapBitmap(int index) {
		BitmapDescriptor response = null;
		if ((index >= 0) && (index < list.size())) {
			ExploreCategory cat = list.get(index);
			response = cat.mapBitmap;
		}
		
		return response;
	}
	
	/**
	 * Follows the same bounds rule as getMapIcon, returning the list icon drawable id or 0.
	 */
	public int getCatIcon(int index) {
		int response = 0;
		if ((index >= 0) && (index < list.size())) {
			ExploreCategory cat = list.get(index);
			response = cat.iconResID;
		}
		
		return response;
	}
	
	/**
	 * Returns the display name, or null when the position is outside 0 to 34.
	 */
	public String getTitle(int index) {
		String response = null;
		if ((index >= 0) && (index < list.size())) {
			ExploreCategory cat = list.get(index);
			response = cat.Name;
		}
		
		return response;
	}
	
	/**
	 * Copies only the record fields; the entry list of sFrom is not copied.
	 */
	public void copyFrom(ExploreCategoryList sFrom)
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

		// Built from this object's own fields, not from any list entry.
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

		DBID      = (long) 0;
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

		// Expects the column order of CATEGORY_FIELD_LIST: _id, sequence, name, selected.
		DBID      = mCursor.getLong(0);
		Sequence  = mCursor.getInt(1);      
		Name      = mCursor.getString(2);
		Selected  = mCursor.getInt(3);
	}
	
	/**
	 * Takes a list position, not a Sequence. Any nonzero Selected counts as selected, and an
	 * out-of-range position gives false.
	 */
	public boolean isCategorySelected(int cat) {
		boolean response = false;
		
		if ((cat >= 0) && (cat < list.size())) {
			ExploreCategory catLookup = list.get(cat);
			if (catLookup.Selected != 0)
				response = true;
		}
			
		return response;
	}
	
	/**
	 * Walks the entries in list order and looks each one up by its Sequence rather than by its
	 * position.
	 */
	public void readCategorySelections( DBAdapter db ) {
		
		for (int i = 0; i < list.size(); i++) {
			
			ExploreCategory cat = list.get(i);
			// If getCategory returns null, the entry keeps its current Selected value; otherwise
			// Selected is copied from the adapter's category field.
			ExploreCategory dbCat = db.getCategory(cat.Sequence);
			if (dbCat != null) {
				cat.Selected = db.category.Selected;	
			}
		}
	}
}
