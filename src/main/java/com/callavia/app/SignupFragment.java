/*
 * Registration screen. It requires email, first and last name, username, password and a matching
 * confirmation, while zip code is optional. It saves the entries to Prefs and sends a Registration
 * to the server. When registration succeeds, serverHandler marks the user registered and at once
 * starts a sign-in with the stored credentials. That sign-in's reply comes back to the same
 * handler, which on success refreshes the host, pops this screen and opens ConfirmationActivity.
 * One Server instance, created in onCreate and closed in onDestroy, handles both requests. The
 * host activity must implement FragmentNotification.
 */
package com.callavia.app;

import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.Registration;

public class SignupFragment extends Fragment {

	EditText editEmail;
	EditText editFirstName;
	EditText editLastName;
	EditText editZipcode;
	EditText editUsername;
	EditText editPassword;
	EditText editConfirmPassword;

	Button btJoin;
	Button btSignIn;
	TextView tvSkip1;
	TextView tvSkip2;

	ProgressBar pbProgress;
	
	Prefs prefs;
		
	/**
	 * Shared by the signup request and the follow-up sign-in sent from serverHandler.
	 */
	Server server = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		server = new Server(getActivity(), getActivity().getContentResolver());

		prefs = new Prefs(getActivity());
		
		// The first-time-login flag is cleared on creation, before the user submits anything.
		prefs.SetFirstTimeLogin(false);
	}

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

		View rootView = inflater.inflate(R.layout.fragment_signup,
				container, false);

		btSignIn = (Button) rootView.findViewById(R.id.btSignIn);
		btSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSignIn();
			}
		});
		
		btJoin = (Button) rootView.findViewById(R.id.btJoin);
		btJoin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Every field is trimmed, so input of whitespace alone counts as empty.
				String sEmail = trim(editEmail.getText().toString());
				String sFirstname = trim(editFirstName.getText().toString());
				String sLastname = trim(editLastName.getText().toString());
				String sZipcode = trim(editZipcode.getText().toString());
				String sUsername = trim(editUsername.getText().toString());
				String sPassword = trim(editPassword.getText().toString());
				String sConfirmPassword = trim(editConfirmPassword.getText()
						.toString());

				// zip code is optional
				if (sEmail == null || sEmail.length() < 1) {
					showMessage("Email address is required");
				} else if (sFirstname == null || sFirstname.length() < 1) {
					showMessage("First name is required");
				} else if (sLastname == null || sLastname.length() < 1) {
					showMessage("Last name is required");
				} else if (sUsername == null || sUsername.length() < 1) {
					showMessage("Username is required");
				} else if (sPassword == null || sPassword.length() < 1) {
					showMessage("Password is required");
				} else if (sConfirmPassword == null || sConfirmPassword.length() < 1) {
					showMessage("Confirmation password is required");
				} else if ((sConfirmPassword != null && sPassword != null) && (!sConfirmPassword.equals(sPassword))) {
					showMessage("Passwords do not match");

				} else {
					// signup
					
					prefs.Read();
					// The entries are stored before the server replies, so the form is prefilled
					// again if the user returns after a failure.
					prefs.UserEmail = sEmail;
					prefs.Username = sUsername;
					prefs.Password = sPassword;
					prefs.UserFirstName = sFirstname;
					prefs.UserLastName = sLastname;
					prefs.UserZipcode = sZipcode;
					prefs.Save();
					
					Registration reg = new Registration();
					reg.iRegistrationType = 0;
					reg.sEmail = sEmail;
					reg.sFirstName = sFirstname;
					reg.sLastName = sLastname;
					reg.sUsername = sUsername;
					reg.sPassword = sPassword;
					reg.sZipCode = sZipcode;
				
					// The reply arrives as STATUS_REGISTER_OK or STATUS_REGISTER_FAIL on
					// serverHandler.
					server.sendSignupToServer(serverHandler, reg, false);
				}
			}
		});

		pbProgress = (ProgressBar) rootView.findViewById(R.id.pbProgress);
		
		tvSkip1 = (TextView) rootView.findViewById(R.id.tvSkip1);
		tvSkip1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Pops two back-stack entries, leaving both this screen and the one beneath it.
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
				
			}
		});
		
		editEmail = (EditText) rootView.findViewById(R.id.editEmail);
		editFirstName = (EditText) rootView.findViewById(R.id.editFirstName);
		editLastName = (EditText) rootView.findViewById(R.id.editLastName);
		editZipcode = (EditText) rootView.findViewById(R.id.editZipcode);
		editUsername = (EditText) rootView.findViewById(R.id.editUsername);
		editPassword = (EditText) rootView.findViewById(R.id.editPassword);
		editConfirmPassword = (EditText) rootView
				.findViewById(R.id.editConfirmPassword);

		// set the title
		sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, 0, "Sign Up");

		if (prefs.UserEmail != null && prefs.UserEmail.length() > 0) {
			editEmail.setText(prefs.UserEmail);
		}

		if (prefs.Username != null && prefs.Username.length() > 0) {
			editUsername.setText(prefs.Username);
		}

		// The stored password fills both fields, so the match check passes without retyping.
		if (prefs.Password != null && prefs.Password.length() > 0) {
			editPassword.setText(prefs.Password);
			editConfirmPassword.setText(prefs.Password);
		}

		if (prefs.UserFirstName != null && prefs.UserFirstName.length() > 0) {
			editFirstName.setText(prefs.UserFirstName);
		}

		if (prefs.UserLastName != null && prefs.UserLastName.length() > 0) {
			editLastName.setText(prefs.UserLastName);
		}

		if (prefs.UserZipcode != null && prefs.UserZipcode.length() > 0) {
			editZipcode.setText(prefs.UserZipcode);
		}
		
		return rootView;
	}

	
	@Override
	public void onDestroy() {
		// Releases the Server and drops the reference.
		if (server != null) { server.close(); }
		server = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		prefs.Read();
		super.onResume();
	}

	private void doSignIn() {
		// Removes this screen first, then asks the host to show sign-in in its place.
		getFragmentManager().popBackStack();

		sendActivityMessage(FragmentNotification.FRAG_ACTION_SIGNIN, 0, null);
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
	 * Swaps the Join button for the spinner. It does nothing before the view exists.
	 */
	private void showProgress(boolean b) {
		if (pbProgress != null) {
			if (b) {
				pbProgress.setVisibility(View.VISIBLE);
				btJoin.setVisibility(View.GONE);
			} else {
				pbProgress.setVisibility(View.GONE);
				btJoin.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				
				// USER SIGNUP SUCCESS
				case Server.STATUS_REGISTER_OK:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							
							// Skips the work if the fragment is no longer attached to an activity.
							if (getActivity() != null) {
								Toast.makeText(getActivity(), "Sign Up Complete", Toast.LENGTH_LONG).show();
							
								// mark the user as registered
								prefs.Read();
								// The saved flag is set before sign-in. Prefs still hold the
								// credentials stored when Join was tapped, and sendSigninToServer
								// uses them.
								prefs.UserRegistered = true;
								prefs.Save();

								server.sendSigninToServer(serverHandler, prefs);
								
								// The host is refreshed now and again when the sign-in succeeds.
								sendActivityMessage(FragmentNotification.FRAG_ACTION_REFRESH, 0, null);
							}
						}
					});
					break;

				// USER SIGNUP FAILURE
				case Server.STATUS_REGISTER_FAIL:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (getActivity() != null) {
							
								String sMessage = (String) msg.obj;
								if (sMessage == null) {
									sMessage = "Sign Up failed";
								}
	
								Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
								showProgress(false);
							}
						}
					});
					break;
					
				// SIGNIN SUCCESS
				case Server.STATUS_SIGNIN_OK:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							sendActivityMessage(FragmentNotification.FRAG_ACTION_REFRESH, 0, null);
							
							// Leaves the signup screen before launching the confirmation activity.
							getFragmentManager().popBackStack();
							
							Intent myIntent = new Intent(getActivity(), ConfirmationActivity.class);
							startActivity(myIntent);
							
							showProgress(false);
							
						}
					});
					break;

				// SIGNIN FAILURE
				case Server.STATUS_SIGNIN_FAIL:
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							// Error text from the server, or a default when none is given.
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
	 * Passes a null fragment and 0L along with the action to the host activity.
	 */
	public void sendActivityMessage(int actionType, int actionInt, String actionString) {
		((FragmentNotification) getActivity()).fragmentAction(null, actionType, actionInt, actionString, 0L);
	}
	
	private void showMessage(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
	}
}
