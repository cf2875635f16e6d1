/*
 * Shows the stops of one tour as a numbered list and returns the tapped stop's ID to the caller as
 * the activity result. onCreate reads the tour ID, preview flag and optional search text from the
 * intent, loads the saved category selections and the matching stops from the database, then
 * installs an adapter that reads straight from currTour.stopList. Each row shows a stop title and
 * a thumbnail, which is loaded through Picasso from a file under external storage when one exists,
 * otherwise from the stop's image URL. In preview mode, rows after the fifth get a grayscale icon.
 */
package com.callavia.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.ExploreCategoryList;
import com.callavia.struct.Stop;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TourStopActivity extends ListActivity {
	
	String 			sTourID;
	/**
	 * Stays open only when the tour lookup fails; it is nulled after closing so onDestroy does not
	 * close it a second time.
	 */
	DBAdapter 		db;
	boolean			bPreviewOnly = false;
	String			sSearchString;
	ExploreCategoryList categories;
	Tour 			currTour;
	ColorMatrixColorFilter colorFilter;
	ColorMatrix colorMatrix;
	
	private static boolean VERBOSE = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_view);
        
        colorMatrix = new ColorMatrix();
		// Saturation 0 gives a grayscale filter, built once and shared by every row that needs it.
		colorMatrix.setSaturation(0);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);

		// The tour and preview flag come from the intent on every start; the search is applied
		// only on a fresh start.
		sTourID = getIntent().getStringExtra("TOURID");
		bPreviewOnly = getIntent().getBooleanExtra("preview_only", false);
		if (savedInstanceState == null) {
			sSearchString = getIntent().getStringExtra("SEARCH");
		} else {
			sSearchString = null;
		}
		
		db = new DBAdapter(this);
        db.open();
        
       	categories = new ExploreCategoryList();
	 	categories.readCategorySelections(db);
       
 		currTour = new Tour();
       	// The stops are read before the tour lookup, so the list is filled even when getTourByID
       	// then reports the tour missing.
       	currTour.readAllStops(sTourID, db, categories, sSearchString);
       		
       	boolean bFound = db.getTourByID(sTourID);
		if (!bFound) {
			showToast("Tour (" + sTourID + ") not found");
		} else {
			db.close();
			db = null;

			if (currTour.stopList.size() == 0) {
				Toast.makeText(this, "No stops found", 1).show();
				finish();
			}

			// The layout passed here does not matter for rows, because getView inflates
			// stop_list_item itself and getCount ignores the adapter's own item list.
			MyListAdapter myAdapter = new MyListAdapter(this, R.layout.list_view);
			setListAdapter(myAdapter);
		} 
	}
	
	@Override
	public void onDestroy()  {
		if (db != null) db.close();
		
		super.onDestroy();
	}
	
	@Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
		Intent data = new Intent();
		// The position maps straight into stopList because the adapter's rows are exactly that
		// list in order.
		data.putExtra("StopID", currTour.stopList.get(position).StopID);
		setResult(RESULT_OK, data);
		finish();
    }

     class Holder {
    	 public TextView	tvStopTitle;
    	 public ImageView	ivIcon;
     }
     
     class MyListAdapter extends ArrayAdapter<TourListItem> {
     
    	 public MyListAdapter(Context context, int layoutResourceId) {
 			super(context, layoutResourceId);
     	}
    
    	 /**
    	  * Reads the activity's list directly, so the adapter holds no copy of the stops.
    	  */
    	 public int getCount() {
    		 return currTour.stopList.size();
    	 }
    
    	 public View getView(int position, View convertView, ViewGroup parent) {
    		 View view;
    		 Holder holder;
    		 
    		 view = convertView; 
    		 if (view == null) {
    			 view = View.inflate(TourStopActivity.this, R.layout.stop_list_item, null);
    			 holder = new Holder();
    			 holder.tvStopTitle = (TextView)view.findViewById(R.id.stoptitle);
    			 holder.ivIcon = (ImageView)view.findViewById(R.id.icon);
    			 view.setTag(holder);
    		 } else {
    			 holder = (Holder)view.getTag();
    		 }

    		 Stop stop = currTour.stopList.get(position);
    		 
    		 // A stop with AltSeq set is numbered by it; otherwise the row uses its 1-based
    		 // position, e.g. position 0 shows "1 Title".
    		 if (stop.AltSeq != 0) {
     			holder.tvStopTitle.setText(String.valueOf(stop.AltSeq) + " " + stop.Title);
     		 } else {
     			holder.tvStopTitle.setText(String.valueOf(position+1) + " " + stop.Title);
     		 }

    		 // If in Preview Mode, make only first 5 stops active
    		 if (bPreviewOnly) {
    			 // Positions 0 to 4 are the five full-colour rows; recycled views have their
    			 // filter cleared again here.
    			 if (position < 5) {
    				 holder.ivIcon.clearColorFilter();
    			 } else {
    				 holder.ivIcon.setColorFilter(colorFilter);
    			 }
    		 }
    		 
    		 // get the thumbnail image for this stop
    		 String sImageFileName = getFilenameFromURL(stop.Image);
    		 String sImageURL = stop.Image;
    		 String sImagePath = buildFileName(sTourID, sImageFileName);
    		 holder.ivIcon.setTag(sImagePath);
    		 
    		 Uri uri; 
    		 String sNewPath;
    		 uri = Uri.parse(sImagePath);
    		 sNewPath = uri.getPath();
    		 File file = new File(sNewPath);
    		 if (file.exists()) {
    			 if (VERBOSE) DebugMsg("getView img #" + position + ", file exists");
    			 loadImage(uri, holder.ivIcon);
    		 } else {
    			 if (VERBOSE) DebugMsg("getView img #" + position + ", file does NOT exist, using URL");
    			 uri = Uri.parse(sImageURL);
    			 loadImage(uri, holder.ivIcon);
    		 }

    		 return view;
    	 } 
     }

 	private void loadImage(Uri uri, final ImageView iv) {
   	  // Load failures are only logged, so the ImageView keeps whatever it showed before.
   	  Picasso.with(this).load(uri).into(iv, new Callback() {
  			@Override
  			public void onSuccess() 
  			{
  			}
  			
  			@Override
  			public void onError() 
  			{
  				DebugMsg("Picasso onError");
  			}
  		  
  	  });
    }
 	
    private String buildFileName(String sFolderName, String sFileName) {

    	// Thumbnails are looked up under iTours/<tour ID>/ on external storage.
    	String sPath = Environment.getExternalStorageDirectory() + "/iTours/" + sFolderName + "/" + sFileName;
    	
    	File file = new File(sPath);
    	if (file.exists()) {
    		sPath = "file://" + sPath;
    	} else {
    		// File does not exist locally, return just the file name
    		sPath = sFileName;
    	}
    	return sPath;
    }
    
    private String getFilenameFromURL(String sURL) {
    	int len;
    	int pos;
    	String sFileName;
    	
    	len = sURL.length();
    	pos = sURL.lastIndexOf('/');
    	sFileName = sURL.substring(pos+1, len);
    	
    	return sFileName;
    }
 	
    public void showToast(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void DebugMsg(String message) {
    	Log.d("iTourMobile TourStopActivity", message);
    }
}
