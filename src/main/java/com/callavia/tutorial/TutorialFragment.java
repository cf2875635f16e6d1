/*
 * Shows one page of a paged tutorial, picking its image from the page number that newInstance
 * stores and that the saved state carries across recreation. Both skip labels call doSkip, which
 * asks the hosting TutorialActivity for the next page or closes the activity on page 2.
 */
package com.callavia.tutorial;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavia.R;

public final class TutorialFragment extends Fragment {

	/**
	 * Set through newInstance and kept in the saved state for a fragment recreated by the system.
	 */
	int iPageNum = -1;
	/**
	 * Use this instead of the bare constructor so that iPageNum is set before onCreateView picks
	 * the image.
	 */
	public static TutorialFragment newInstance(int iPage) {
		TutorialFragment fragment = new TutorialFragment();
		fragment.iPageNum = iPage;
		return fragment;
	}
	
	
	private static final String KEY_CONTENT = "TestFragment:Content";
	private static final String KEY_PAGE = "TestFragment:Page";

	private String mContent = "???";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		// The restored page wins over the value from newInstance; the field's own value is the
		// default when the key is missing.
		if (savedInstanceState != null) iPageNum = savedInstanceState.getInt(KEY_PAGE, iPageNum);
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
		
		ivTutorial = (ImageView) rootView.findViewById(R.id.ivTutorial);
		
		tvSkip1 = (TextView) rootView.findViewById(R.id.tvSkip1);
		tvSkip2= (TextView) rootView.findViewById(R.id.tvSkip2);
		
		tvSkip1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSkip();
			}
		});
		tvSkip2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSkip();
			}
		});
		
		// Only pages 0 to 2 get an image; any other page number leaves the image view as the
		// layout defines it.
		if(iPageNum==0)
		{
			setImage(R.drawable.tutorial_1);
		}else if(iPageNum==1)
		{
			setImage(R.drawable.tutorial_2);
		}else if(iPageNum==2)
		{
			setImage(R.drawable.tutorial_3);
		}
		
		return rootView;
	}
	
	private void setImage(int iDrawable)
	{
		// Recycles the bitmap currently shown before loading the new resource, then clears the
		// view so it does not draw the recycled bitmap.
		BitmapDrawable drawable = (BitmapDrawable) ivTutorial.getDrawable();
		if (drawable != null) {
		    Bitmap bitmap = drawable.getBitmap();
		    if (bitmap != null)
		    {
		        bitmap.recycle();
		        ivTutorial.setImageDrawable(null);
		    }
		}
		ivTutorial.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		ivTutorial.setImageResource(iDrawable);
	}
	
	private void doSkip()
	{
		// Page 2 ends the tutorial; on earlier pages the host activity must be a TutorialActivity
		// for the cast to work.
		if(iPageNum==2)
		{
			getActivity().finish();
		}else
		{
			((TutorialActivity)getActivity()).goToPage(iPageNum+1);
		}
	}
	
	ImageView ivTutorial;
	TextView tvSkip1;
	TextView tvSkip2;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
		outState.putInt(KEY_PAGE, iPageNum);
	}
}
