/*
 * Shows a drawable image, an HTML string or a remote page, chosen by a style code. onCreate reads
 * the style, resource id, HTML or URL, and zoom flag from the arguments, or from saved state when
 * the arguments lack a style. onCreateView hides both views and then shows the image, the web
 * view, or both. In URL style a progress dialog is shown while pages load. The host can call
 * canWebviewGoBack to step back through the web view's history.
 */
package com.callavia.app;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.callavia.R;

/**
 * A fragment that shows an image, an HTML snippet or a web page, depending on
 * the style argument.
 */
public class CustomDisplayFragment extends Fragment {

	private int mActivatedPosition = -1;
	Prefs prefs;

	/**
	 * onSaveInstanceState writes these back so a recreated fragment shows the same content; in URL
	 * style argHTML holds the address to load, not markup.
	 */
	private int argStyle = 0;
	private int  argResourceID = 0;
	private String argHTML = null;
	private boolean argZoom = false;

	public static final int STYLE_NONE = 0;
	public static final int STYLE_IMAGE = 1;
	public static final int STYLE_HTML = 2;
	public static final int STYLE_IMAGE_AND_HTML = 3;
	public static final int STYLE_URL = 4;
	
	public static final String ARG_STYLE = "style";
	public static final String ARG_RESOURCE_ID = "resource_id";
	public static final String ARG_HTML ="html";
	public static final String ARG_ZOOM ="zoom";
	
	ImageView ivCustomImage;
	LinearLayout llCustomDisplay;
	WebView wvCustomWebView;
	
	// Progress dialog
	ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments win over saved state; getArguments is dereferenced directly, so the
		// fragment must be created with an arguments bundle.
		if (getArguments().containsKey(ARG_STYLE)) {
			argStyle = getArguments().getInt(ARG_STYLE);
			argResourceID = getArguments().getInt(ARG_RESOURCE_ID);
			argHTML = getArguments().getString(ARG_HTML);
			argZoom = getArguments().getBoolean(ARG_ZOOM);
		} else if (savedInstanceState != null) {
			argStyle = savedInstanceState.getInt(ARG_STYLE);
			argResourceID = savedInstanceState.getInt(ARG_RESOURCE_ID);
			argHTML = savedInstanceState.getString(ARG_HTML);
			argZoom = savedInstanceState.getBoolean(ARG_ZOOM);
		}  
	}
	

	@Override
	public void onDestroy() {
		if (pd!=null) pd.dismiss();
		pd = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// The catch covers a web view that was never created and is still null.
		try {
			wvCustomWebView.onPause();
		} catch (Exception e) {
			
		}
		super.onPause();
	
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(ARG_STYLE, argStyle);
		savedInstanceState.putInt(ARG_RESOURCE_ID, argResourceID);
		savedInstanceState.putString(ARG_HTML, argHTML);
		savedInstanceState.putBoolean(ARG_ZOOM, argZoom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.custom_display, container,
				false);

		llCustomDisplay = (LinearLayout) rootView.findViewById(R.id.llCustomDisplay);
		ivCustomImage = (ImageView) rootView.findViewById(R.id.ivCustomImage);
		ivCustomImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		wvCustomWebView = (WebView) rootView.findViewById(R.id.wvCustomWebView);

		WebSettings webSettings = wvCustomWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		wvCustomWebView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// In URL style this client is replaced below, so it applies only to the HTML and
		// image-plus-HTML styles; there a tapped link loads in the same view and hides the image.
		wvCustomWebView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
				ivCustomImage.setVisibility(View.GONE);
		    	wvCustomWebView.loadUrl(url);
		        return true;
		    }
		});
		
		
		
		// Clear out all placeholders 
		ivCustomImage.setVisibility(View.GONE);
		// Both views start hidden, so a style not listed here, such as STYLE_NONE, shows nothing.
		wvCustomWebView.setVisibility(View.GONE);

		if (argStyle == STYLE_IMAGE || argStyle == STYLE_IMAGE_AND_HTML) {
			ivCustomImage.setVisibility(View.VISIBLE);
			ivCustomImage.setImageResource(argResourceID);
		}

		if (argStyle == STYLE_HTML || argStyle == STYLE_IMAGE_AND_HTML || argStyle == STYLE_URL) {

			wvCustomWebView.setVisibility(View.VISIBLE);
			wvCustomWebView.getSettings().setSupportZoom(true);
			wvCustomWebView.getSettings().setBuiltInZoomControls(true);
			// Zoom mode starts the page zoomed out to fit, at an initial scale of 30 percent.
			if (argZoom) {
				wvCustomWebView.getSettings().setLoadWithOverviewMode(true);
				wvCustomWebView.getSettings().setUseWideViewPort(true);
				wvCustomWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				wvCustomWebView.setInitialScale(30);				
			}	
			
			if (argStyle == STYLE_URL) {
				
				// A placeholder page is shown first, then argHTML is loaded as a URL with no extra
				// margin.
				pd = ProgressDialog.show(getActivity(), "", "Loading...", true);
				wvCustomWebView.loadDataWithBaseURL(null, "<H2>Loading...</H2>", "text/html", "UTF-8", "about:blank");
				wvCustomWebView.loadUrl(argHTML);
				
				setMarginDP(0);
				wvCustomWebView.setWebViewClient(new WebViewClient() {
					
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						if (description != null && getActivity() != null) {
							try {
								Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}
						}
					}
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// The dialog is shown again at every page start, including links followed
						// later, and hidden when that page finishes.
						if (pd != null) pd.show();
					}
					
					public void onPageFinished(WebView view, String url) {
						if (pd != null) pd.dismiss();
								
						String sUrl = wvCustomWebView.getUrl();
						
						// The zoom settings are applied again after each page finishes loading.
						if (argZoom) {
							wvCustomWebView.getSettings().setLoadWithOverviewMode(true);
							wvCustomWebView.getSettings().setUseWideViewPort(true);
							wvCustomWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
							wvCustomWebView.setInitialScale(30);				
						}	
						
					}
				});

			
			} else {

				setMarginDP(3);				
				// HTML style draws argHTML with a 3dp margin and uses about:blank as the history
				// URL.
				wvCustomWebView.loadDataWithBaseURL(null, argHTML, "text/html", "UTF-8", "about:blank");
				
				
			}
			
			wvCustomWebView.setBackgroundColor(Color.TRANSPARENT);
			
		}

		return rootView;
	}

	/**
	 * Goes back in the web view when its history allows and returns true; false tells the caller
	 * to handle Back itself.
	 */
	public boolean canWebviewGoBack() {
		boolean bResult = false;
		if (wvCustomWebView != null) {
			if (wvCustomWebView.canGoBack()) {
				wvCustomWebView.goBack();
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Converts dp to pixels with the display density, e.g. 3dp at density 2.0 gives 6px. The same
	 * params object is then set on both the container and the web view.
	 */
	private void setMarginDP(int iMarginDP) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Resources r = getActivity().getResources();
		
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iMarginDP, r.getDisplayMetrics());
		layoutParams.setMargins(px, px, px, px); // substitute parameters for left, top, right, bottom
		llCustomDisplay.setLayoutParams(layoutParams);
		wvCustomWebView.setLayoutParams(layoutParams);

	}
	
	/**
	 * Resumes the web view and hides any progress dialog left showing from before the pause.
	 */
	public void onResume() {
		super.onResume();
		wvCustomWebView.onResume();
		if (pd != null) pd.dismiss();
	
	}
	
	
	public void sendActivityMessage(int actionType, int actionInt, String actionString) {
		FragmentNotification fnActivity = (FragmentNotification) getActivity();
		fnActivity.fragmentAction(null, actionType, actionInt, actionString, 0L);
	}
}
