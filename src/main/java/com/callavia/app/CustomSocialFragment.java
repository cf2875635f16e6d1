/*
 * Shows up to four social-network links and hands the chosen URL to the hosting activity to open.
 * onCreate takes the four URL strings from the fragment arguments or, failing that, from saved
 * state, and onSaveInstanceState writes them back under the same keys. onCreateView wires a row,
 * an icon and a label for each network to one handler, and hides the row whose URL is null or
 * empty. Each handler sends FRAG_ACTION_CUSTOM_WEBSITE with its URL through sendActivityMessage.
 */
package com.callavia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavia.R;

public class CustomSocialFragment extends Fragment {

	/**
	 * The same four keys serve both as argument keys and as saved-state keys, so onCreate reads
	 * either bundle with the same names.
	 */
	public final static String ARG_FACEBOOK_URL = "ARG_FACEBOOK_URL";
	public final static String ARG_TWITTER_URL = "ARG_TWITTER_URL";
	public final static String ARG_INSTAGRAM_URL = "ARG_INSTAGRAM_URL";
	public final static String ARG_YOUTUBE_URL = "ARG_YOUTUBE_URL";
	
	private String argFacebook = null;
	private String argTwitter = null;
	private String argInstagram = null;
	private String argYouTube = null;
	
	LinearLayout llFacebook;
	LinearLayout llTwitter;
	LinearLayout llInstagram;
	LinearLayout llYouTube;

	ImageView ivFacebook;
	ImageView ivTwitter;
	ImageView ivInstagram;
	ImageView ivYouTube;

	TextView tvFacebook;
	TextView tvTwitter;
	TextView tvInstagram;
	TextView tvYouTube;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public CustomSocialFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes an arguments bundle was set, since a null getArguments() would throw here. Only
		// the Twitter and Facebook keys choose the branch. Once either is present, all four values
		// are read and absent keys give null, so a bundle carrying only the Facebook URL leaves
		// the other three null and their rows hidden later.
		if (getArguments().containsKey(ARG_TWITTER_URL) || getArguments().containsKey(ARG_FACEBOOK_URL)) {
			// URLs were passed as arguments
			argFacebook = getArguments().getString(ARG_FACEBOOK_URL);
			argTwitter = getArguments().getString(ARG_TWITTER_URL);
			argInstagram = getArguments().getString(ARG_INSTAGRAM_URL);
			argYouTube = getArguments().getString(ARG_YOUTUBE_URL);
		} else {
			// Without those keys the values come from the state saved by onSaveInstanceState; on a
			// first creation savedInstanceState is null and all four stay null, so every row is
			// hidden.
			if (savedInstanceState != null) {
				argFacebook = savedInstanceState.getString(ARG_FACEBOOK_URL);
				argTwitter = savedInstanceState.getString(ARG_TWITTER_URL);
				argInstagram = savedInstanceState.getString(ARG_INSTAGRAM_URL);
				argYouTube = savedInstanceState.getString(ARG_YOUTUBE_URL);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Null values are written as they are, so a network that had no URL still restores as null
		// and keeps its row hidden.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(ARG_FACEBOOK_URL, argFacebook);		// save the URL string
		savedInstanceState.putString(ARG_TWITTER_URL, argTwitter);		// save the URL string
		savedInstanceState.putString(ARG_INSTAGRAM_URL, argInstagram);		// save the URL string
		savedInstanceState.putString(ARG_YOUTUBE_URL, argYouTube);		// save the URL string
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.custom_social, container, false);

		// Every findViewById result is used without a null check, so the layout must contain all
		// twelve ids. The row, the icon and the label each get a listener, so a tap on any of them
		// sends the same URL.
		llTwitter = (LinearLayout) rootView.findViewById(R.id.llTwitter);
		llTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goTwitter();
			}
		});
		ivTwitter = (ImageView) rootView.findViewById(R.id.ivTwitter);
		ivTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goTwitter();
			}
		});
		tvTwitter = (TextView) rootView.findViewById(R.id.tvTwitter);
		tvTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goTwitter();
			}
		});
		// Both null and a length of 0 count as missing. Any value of one or more characters keeps
		// the row visible, with no check that it is a valid URL.
		if (argTwitter == null || argTwitter.length() < 1) {
			// hide the button because they aren't on Twitter
			llTwitter.setVisibility(View.GONE);
		}

		llFacebook = (LinearLayout) rootView.findViewById(R.id.llFacebook);
		llFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goFacebook();
			}
		});
		ivFacebook = (ImageView) rootView.findViewById(R.id.ivFacebook);
		ivFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goFacebook();
			}
		});
		tvFacebook = (TextView) rootView.findViewById(R.id.tvFacebook);
		tvFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goFacebook();
			}
		});
		if (argFacebook == null || argFacebook.length() < 1) {
			// hide the button because they aren't on Facebook
			llFacebook.setVisibility(View.GONE);
		}

		llInstagram = (LinearLayout) rootView.findViewById(R.id.llInstagram);
		llInstagram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goInstagram();
			}
		});
		ivInstagram = (ImageView) rootView.findViewById(R.id.ivInstagram);
		ivInstagram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goInstagram();
			}
		});
		tvInstagram = (TextView) rootView.findViewById(R.id.tvInstagram);
		tvInstagram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goInstagram();
			}
		});
		if (argInstagram == null || argInstagram.length() < 1) {
			// hide the button because they aren't on Instagram
			llInstagram.setVisibility(View.GONE);
		}

		llYouTube = (LinearLayout) rootView.findViewById(R.id.llYouTube);
		llYouTube.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goYouTube();
			}
		});
		ivYouTube = (ImageView) rootView.findViewById(R.id.ivYouTube);
		ivYouTube.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goYouTube();
			}
		});
		tvYouTube = (TextView) rootView.findViewById(R.id.tvYouTube);
		tvYouTube.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goYouTube();
			}
		});
		if (argYouTube == null || argYouTube.length() < 1) {
			// hide the button because they aren't on YouTube
			llYouTube.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * All four networks send FRAG_ACTION_CUSTOM_WEBSITE and differ only in the URL string, so the host
	 * activity must open whatever URL it receives rather than branch on the network.
	 */
	private void goTwitter() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_WEBSITE, 0, argTwitter);
	}

	private void goFacebook() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_WEBSITE, 0, argFacebook);
	}

	private void goInstagram() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_WEBSITE, 0, argInstagram);
	}

	private void goYouTube() {
		sendActivityMessage(FragmentNotification.FRAG_ACTION_CUSTOM_WEBSITE, 0, argYouTube);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Needs the hosting activity to implement FragmentNotification, otherwise the cast throws
	 * ClassCastException; if the fragment is detached, getActivity() is null and the call fails
	 * with NullPointerException.
	 */
	public void sendActivityMessage(int actionType, int actionInt, String actionString) {
		((FragmentNotification) getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
	}

}
