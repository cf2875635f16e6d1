/*
 * Sign-in screen that checks a username and password, stores them in Prefs and asks Server to sign
 * in. The reply arrives on serverHandler, which either tells the host activity to refresh and
 * removes this fragment from the back stack, or shows the error. The host activity must implement
 * FragmentNotification, because sendActivityMessage casts to it.
 */
package com.callavia.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callavia.R;

public class SigninFragment extends Fragment {

	EditText editUsername;
	EditText editPassword;
	EditText editZipcode;

	Button btSignIn;

	ProgressBar pbProgress;
	
	Prefs prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new Prefs(getActivity());
				
		// The first-time-login flag is cleared as soon as the fragment is created, before any
		// sign-in attempt.
		prefs.SetFirstTimeLogin(false);
	}

	/**
	 * Null-safe trim. For example, "  bob " becomes "bob", and whitespace alone becomes "", which
	 * then fails the length checks.
	 */
	private String trim(String s) {
		if (s == null) {
			return null;
		} else {
			return s.trim();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_signin,
				container, false);
		
		btSignIn = (Button) rootView.findViewById(R.id.btSignIn);
		btSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String sUsername = trim(editUsername.getText().toString());
				String sPassword = trim(editPassword.getText().toString());

				// Checks run in order and report only the first missing field.
				if (sUsername == null || sUsername.length() < 1) {
					showMessage("Username is required");
				} else if (sPassword == null || sPassword.length() < 1) {
					showMessage("Password is required");
				} else {
					// signin
					
					Server server = new Server(getActivity(), getActivity().getContentResolver());
					
					// Prefs are refreshed before only the credentials are replaced and saved. The
					// same object is then handed to the server.
					prefs.Read();
					prefs.Username = sUsername;
					prefs.Password = sPassword;
					prefs.Save();
					
					// The result comes back later as STATUS_SIGNIN_OK or STATUS_SIGNIN_FAIL on
					// serverHandler.
					server.sendSigninToServer(serverHandler, prefs);
				}
			}
		});

		pbProgress = (ProgressBar) rootView.findViewById(R.id.pbProgress);
		editUsername = (EditText) rootView.findViewById(R.id.editUsername);
		editPassword = (EditText) rootView.findViewById(R.id.editPassword);

		// set the title
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, 0, "Sign In");
		
		// Prefills the stored credentials. Null or empty values leave the fields blank.
		if (prefs.Username != null && prefs.Username.length() > 0) {
			editUsername.setText(prefs.Username);
		}

		if (prefs.Password != null && prefs.Password.length() > 0) {
			editPassword.setText(prefs.Password);
		}

		return rootView;
	}


	@Override
	public void onResume() {
		// Reloads prefs each time the screen returns, so values changed elsewhere are picked up.
		prefs.Read();
		super.onResume();
	}

	private int StringToInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		return i;
	}


	/**
	 * Swaps the Sign In button for the spinner. It does nothing while pbProgress is null, that is
	 * before the view is created.
	 */
	private void showProgress(boolean b) {
		if (pbProgress != null) {
			if (b) {
				pbProgress.setVisibility(View.VISIBLE);
				btSignIn.setVisibility(View.GONE);
			} else {
				pbProgress.setVisibility(View.GONE);
				btSignIn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * On success it shows a toast, hides the spinner, asks the host to refresh and then pops this
	 * fragment.
	 */
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				// SIGNIN SUCCESS
				case Server.STATUS_SIGNIN_OK:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(),
									"Sign In Complete",
									Toast.LENGTH_LONG).show();
							
							showProgress(false);

							sendActivityMessage(FragmentNotification.FRAG_ACTION_REFRESH, 0, null);

							getFragmentManager().popBackStack();  
						}
					});

					break;

				// SIGNIN FAILURE
				case Server.STATUS_SIGNIN_FAIL:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							// Server-supplied error text, or a default when none is given.
							String sMessage = (String) msg.obj;
							if (sMessage == null) {
								sMessage = "Sign In failed";
							}
							Toast.makeText(getActivity(), sMessage,
									Toast.LENGTH_LONG).show();
							showProgress(false);
						}
					});

					break;

				} // end of switch
			} catch (Exception e) {
			}
		}
	};

	
	/**
	 * Passes a null fragment and 0L along with the action, so the host activity must handle those
	 * values.
	 */
	public void sendActivityMessage(int actionType, int actionInt, String actionString) {
		((FragmentNotification) getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
	}
	
	private void showMessage(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
	}
}
