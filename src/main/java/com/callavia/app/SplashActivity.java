/*
 * Shows a splash screen that offers an enter button when a custom app row is stored in the local
 * database, and a connect button when it is not. While bHasRefreshed is false, onResume asks the
 * server for the tour list. Server replies arrive as messages on serverHandler. A successful tour
 * list starts a custom app download, and a successful custom app download shows the enter button.
 * One progressDialog field is shared across these steps: it is replaced or dismissed at each stage
 * and cleared in onStop. The database and server are opened in onCreate and closed in onDestroy,
 * and onResume and the handler use them in between.
 */
package com.callavia.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.R;

public class SplashActivity extends BaseActivity {
	
	public ImageView ivPlay;
	/**
	 * Static, so it is shared by every instance: set when a SplashActivity stops, cleared when
	 * one is created or resumes.
	 */
	private static boolean bFinishedActivity = false;
	/**
	 * sCustomAppID copies this value when an instance is constructed, so a later change here only
	 * reaches activities created afterwards.
	 */
	public static String sFakeCustomAppID = "999"; //fake custom app id
	/**
	 * These view references are static, so each onCreate overwrites them with the newest
	 * activity's views, and the show methods act on whichever views were assigned last.
	 */
	public static TextView tvEnter;
	public static TextView tvConnect;
	public static TextView tvPrePlay;
	public static TextView tvPostPlay;
	public static TextView tvPreEnter;
	public static TextView tvPreEnter2;
	public static LinearLayout llVideoBox;
	/**
	 * Set by the first onResume, so later resumes only show the enter button without asking the
	 * server again.
	 */
	boolean bHasRefreshed = false;
	
	public ProgressDialog progressDialog = null;
	public Server server = null;
	public DBAdapter db;
	public String sVideoId = "123"; //fake id		
	public String sTourInAppID = "com.itourmobile.itour.xyz"; //fake id
	public String sTourID = "99999"; //fake id
	public String sCustomAppID = sFakeCustomAppID;
	public boolean bMultiTour = false;
	/**
	 * True while no custom app row is stored, and decides whether tour download failures are
	 * shown. onResume sets it and serverDownloadCompleted clears it.
	 */
	protected boolean bFirstTimeDownload = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		bFinishedActivity = false;

		//Create database
	    db = new DBAdapter(this);		
		// Opened here and closed in onDestroy; onResume queries it, so the database must be open
		// before the first resume.
		db.open();
		
		//Create server object for communication
		server = new Server(this, getContentResolver());
		
		ivPlay = (ImageView) this.findViewById(R.id.ivPlay);

		tvEnter = (TextView) this.findViewById(R.id.tvEnter);
		tvConnect = (TextView) this.findViewById(R.id.tvConnect);
		tvPrePlay = (TextView) this.findViewById(R.id.tvPrePlay);
		tvPostPlay = (TextView) this.findViewById(R.id.tvPostPlay);
		tvPreEnter = (TextView) this.findViewById(R.id.tvPreEnter);
		tvPreEnter2 = (TextView) this.findViewById(R.id.tvPreEnter2);
		
		llVideoBox = (LinearLayout) this.findViewById(R.id.llVideoBox);

		tvEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the custom-style home screen, passing the custom app id, the multi-tour
				// flag and sTourInAppID as the tour id.
				Intent intent = new Intent(SplashActivity.this, TourHomeActivity.class);
				intent.putExtra(TourHomeActivity.PARAM_HOME_STYLE, TourHomeFragment.HOME_STYLE_CUSTOM);
				intent.putExtra(TourHomeActivity.PARAM_HOME_CUSTOM_APP_ID, sCustomAppID);
				intent.putExtra(TourHomeActivity.PARAM_HOME_MULTI_TOURS, bMultiTour);
				intent.putExtra(TourHomeActivity.PARAM_TOUR_ID, sTourInAppID);
				startActivity(intent);
			}
		});
		tvConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Repeats the same non-silent tour list request that onResume makes.
				getTourList(false);
			}
		});
		
		// Starts with connect visible; onResume switches to enter when the custom app row is
		// found.
		showConnectButton();
	}
	
	public boolean customAppDownloaded() {
		// Any non-null cursor counts as downloaded, whatever its row count, and it is closed
		// before returning.
		Cursor c = db.getCustomApp(sCustomAppID);
		if (c == null) return false;
		c.close();
		return true;
	}
	
	final private Handler serverHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case Server.STATUS_SERVER_OK: // tour list retrieved, now fetch the custom app data
				runOnUiThread(new Runnable() {
				     public void run() {
				 		// The dialog is built and the custom app request sent only while the
				 		// activity has not stopped. The request passes this same handler, so its
				 		// STATUS_CUSTOM_APP_ replies come back here.
				 		if (!bFinishedActivity) { 
							if (progressDialog != null) progressDialog.dismiss();
				    			progressDialog = null;
				    			progressDialog = new ProgressDialog(SplashActivity.this);
				    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    			progressDialog.setMessage("Retrieving custom app data...");
				    			progressDialog.setCancelable(true);
				    			progressDialog.setProgress(0);
				    			progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				    			    public void onCancel(DialogInterface dialog) {
				    			    }
				    			});
				    			progressDialog.show();
							if (server != null && sCustomAppID != null && serverHandler != null) server.retrieveCustomApp(sCustomAppID, serverHandler);
				         }
				     }
				});
		        break;
			case Server.STATUS_SERVER_FAIL:
	            // Pass a message back to the UI
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				// A null payload falls back to a generic text; the STATUS_TOUR_FAIL and STATUS_CUSTOM_APP_FAIL cases call
				// toString on msg.obj without this check.
				final String sError = (msg.obj == null) ? "Server request failed." : msg.obj.toString();
				// Errors are shown on a first download, when there is no stored data to fall back on.
				if (bFirstTimeDownload) {
					runOnUiThread(new Runnable() {
					     public void run() {
				        		Toast.makeText(SplashActivity.this, sError, Toast.LENGTH_LONG).show();    		
					     }
					});
				}
				break;
			case Server.STATUS_SERVER_PERCENT_DONE:
				if (progressDialog != null) {
					// arg2 sets the maximum and arg1 the progress; for example, arg1=40 with
					// arg2=200 shows 40 of 200, while arg2=0 keeps the previous maximum.
					if (msg.arg2 > 0) progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
				}						
				break;
			case Server.STATUS_TOUR_OK:
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				// Dismisses the dialog and lets serverDownloadCompleted check the database before
				// clearing the first-download flag.
				serverDownloadCompleted();
				break;
			case Server.STATUS_TOUR_FAIL:
		            // Pass a message back to the UI
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				final String sError2 = msg.obj.toString();
		        	// The alert is posted only on a first download, and serverDownloadFailed runs
		        	// right after posting, before the alert is shown.
		        	if (bFirstTimeDownload) {
					runOnUiThread(new Runnable() {
					     public void run() {
					    		
							if (!bFinishedActivity) {
						    		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
						    		builder.setMessage(sError2)
						    			.setCancelable(false)
						    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int id) {
								        dialog.cancel();
								    }
								});
								AlertDialog alert = builder.create();
								// Not cancelable, so only the OK button closes it.
								alert.setCancelable(false);
								alert.show();
				        		}
					     }
					});
					serverDownloadFailed();
		        	}
				break;

			case Server.STATUS_CUSTOM_APP_OK:
	        		runOnUiThread(new Runnable() {
				     public void run() {
		        			if (progressDialog != null) progressDialog.dismiss();
		        			progressDialog = null;
		        			// With the custom app data now stored, enter replaces connect and
		        			// serverDownloadCompleted may clear the first-download flag.
		        			showEnterButton();
		        			if (!bMultiTour) serverDownloadCompleted();
		        			else serverDownloadCompleted();
				     }
	        		});
				break;
			case Server.STATUS_CUSTOM_APP_FAIL:
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				final String sError4 = msg.obj.toString();
	        		// Unlike tour failures, this alert is shown whether or not bFirstTimeDownload
	        		// is set, as long as the activity has not stopped.
	        		runOnUiThread(new Runnable() {
				     public void run() {		        	
	    					if (!bFinishedActivity) {
							    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
							    builder.setMessage(sError4)
							    	.setCancelable(false)
							    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									    dialog.cancel();
									}
							    });
							AlertDialog alert = builder.create();
							alert.setCancelable(false);
							alert.show();
		    					} 				     
				     }
	        		});
				break;

			case Server.STATUS_TOUR_PERCENT_DONE:
				// Handles tour file progress in the same way as the server percent case.
				if (progressDialog != null) {
					if (msg.arg2 > 0) progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
				}						
				break;
			}
		}
	};
	
	/**
	 * Called after tour and custom app success; it re-reads the database instead of relying on the
	 * message.
	 */
	public void serverDownloadCompleted() {
		if (db != null && sCustomAppID != null) {
			Cursor c = db.getCustomApp(sCustomAppID);
			if (c != null) {
				// The flag is cleared only when the custom app row can now be read; if the lookup
				// gives null, the next error is still shown.
				bFirstTimeDownload = false;
				c.close();
			}
		}
	}
	
	public void serverDownloadFailed() {
	}
	
	public void getTourList(boolean bSilent) {
	      	// A separate Server is built for each call and closed once retrieveListOfTours
	      	// returns; it is not the server field, and replies still come through serverHandler.
	      	Server server = new Server(SplashActivity.this, getContentResolver());
		if (!bSilent) {
		      progressDialog = new ProgressDialog(SplashActivity.this);
		      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		      progressDialog.setMessage("Retrieving Data From Server");
		      progressDialog.setCancelable(true);
		      progressDialog.setProgress(0);
			try {
				// show is skipped after the activity has stopped, and any exception it throws is
				// ignored, so progressDialog can stay set without being shown.
				if (!bFinishedActivity) progressDialog.show();
			} catch (Exception e) {
			}
		} else {
			// In silent mode no dialog exists, so the percent messages find null and change
			// nothing.
			progressDialog = null;
		}
		server.retrieveListOfTours(serverHandler, Server.PARSE_AND_REPLACE, false, null, sCustomAppID);
	       server.close();
	}
	private void getOneTour() {
		if (db != null && sTourID != null) {
			boolean bFound = db.getTourByID(sTourID);
			if (bFound) {
				// A full download starts only when the tour row exists and its IsDownloaded value
				// is positive; replies go to serverHandler's STATUS_TOUR_ cases.
				if (db.tour.IsDownloaded > 0) {
			        progressDialog = new ProgressDialog(SplashActivity.this);
			        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        progressDialog.setMessage("Downloading Tour Files...");
			        progressDialog.setCancelable(true);
			        progressDialog.setProgress(0);
			        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
			            }
			        });
			        progressDialog.show();
					server.retrieveFullTour(sTourID, sTourInAppID, serverHandler, Server.PARSE_AND_REPLACE, 0.0, 0.0);				
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		bFinishedActivity = false;
		if (!bHasRefreshed) {
			// On the first resume, the presence of the custom app row chooses which button is
			// shown and whether failures count as a first download; both branches then request the
			// tour list.
			Cursor c = db.getCustomApp(sCustomAppID);
			if (c == null) {
				bFirstTimeDownload = true;
				showConnectButton();

				//get tours and force refresh
				getTourList(false);
			} else {
				c.close();
				bFirstTimeDownload = false;
				showEnterButton();
				
				getTourList(false);
			}
		bHasRefreshed = true;
		} else {
			showEnterButton();
		}
		super.onResume();
	}
	
	private void showConnectButton() {
		if (tvEnter != null) tvEnter.setVisibility(View.GONE);
		if (tvConnect != null) tvConnect.setVisibility(View.VISIBLE);
	}

	private void showEnterButton() {
		if (tvEnter != null) tvEnter.setVisibility(View.VISIBLE);
		if (tvConnect != null) tvConnect.setVisibility(View.GONE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A showing dialog is dismissed with its reference, so it does not outlive the window.
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		// Posted runnables in serverHandler check this flag, so they build no dialogs for a
		// stopped activity; onCreate and onResume clear it.
		bFinishedActivity = true;
	}
	
	@Override
	public void onDestroy() {
		bFinishedActivity = true;
		if (server != null) {
			// Releases the server and database opened in onCreate; the nulls make later handler
			// checks on server and db skip their work.
			server.close();
			server = null;
		}
		if (db != null) db.close();
		db = null;
		super.onDestroy();
	}	
}
