/*
 * Lets the user rate one tour with one to five stars and a comment, starting from any rating
 * already stored for that tour in the local database. The tour ID comes from the launch intent, or
 * from the saved state on recreation, and is used to load the tour and its stored rating. Star
 * taps update the shared iRating and sComment fields, and showRating redraws the stars and the
 * comment box from them. OK requires a signed-in user, stores the rating locally and sends it to
 * the server. serverHandler then either returns the star count to the caller and finishes, or
 * shows the error.
 */
package com.callavia.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.struct.Rating;
import com.callavia.struct.Tour;

public class RateTour extends Activity {

	/**
	 * Key for the tour ID, both as the launch intent extra and in the saved-state Bundle.
	 */
	public final static String ARG_TOUR_ID = "ARG_TOUR_ID";
	public final static String ARG_TOUR_RATING = "ARG_TOUR_RATING";

	ImageView ibStar1;
	ImageView ibStar2;
	ImageView ibStar3;
	ImageView ibStar4;
	ImageView ibStar5;
	EditText etComment;
	Button btOK;
	Button btCancel;
	
	String sTourID;
	/**
	 * Current star count, from 0 (none filled) to 5. It is set by star taps or the stored rating,
	 * then posted on OK and returned as the result.
	 */
	int iRating = 0;
	/**
	 * Comment text kept alongside iRating, because showRating rewrites etComment from this field.
	 */
	String sComment = "";

	DBAdapter db;
	Tour currTour;
	
	Server server = null;
	Prefs prefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.rate_tour);
		
		server = new Server(this, getContentResolver());
		prefs = new Prefs(this);

		// First launch reads the intent extra. A recreated activity uses the ID saved by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			sTourID = this.getIntent().getStringExtra(ARG_TOUR_ID);
		} else {
			sTourID = savedInstanceState.getString(ARG_TOUR_ID);
		}

		db = new DBAdapter(this);
		// The database stays open for the activity's lifetime and is closed in onDestroy. The OK
		// handler and the rating lookup both use it.
		db.open();

		currTour = new Tour();
		boolean bFound = db.getTourByID(sTourID);

		// When the tour is missing, no views are bound and no listeners are set, so the screen has
		// no working buttons.
		if (!bFound) {
			showToast("Tour (" + sTourID + ") not found");
		} else {
			// Takes the tour fields that getTourByID left in db.tour.
			currTour.copyFrom(db.tour);

			ibStar1 = (ImageView) findViewById(R.id.ibStar1);
			ibStar1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(1);
				}
			});
			
			ibStar2 = (ImageView) findViewById(R.id.ibStar2);
			ibStar2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(2);
				}
			});
			
			ibStar3 = (ImageView) findViewById(R.id.ibStar3);
			ibStar3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(3);
				}
			});
			
			ibStar4 = (ImageView) findViewById(R.id.ibStar4);
			ibStar4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(4);
				}
			});
			
			ibStar5 = (ImageView) findViewById(R.id.ibStar5);
			ibStar5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(5);
				}
			});
			
			etComment = (EditText) findViewById(R.id.etComment);
					
			btOK = (Button) findViewById(R.id.btOK);
			btOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Prefs are re-read at click time, so a sign-in done after this screen opened
					// is seen.
					prefs.Read();

					if (prefs.UserLoginMethod == Prefs.LOGIN_METHOD_NONE) {
						Toast.makeText(RateTour.this, "You must sign in before posting a rating.", Toast.LENGTH_LONG).show();
					} else {
						
						// The spinner stays on until serverHandler receives an OK or FAIL status.
						showProgress(true);

						Rating rating = new Rating();
						rating.Rating = iRating;
						rating.Comments = etComment.getText().toString();
						rating.TourID = currTour.TourID;
						rating.InAppID = currTour.InAppID;

						// The rating is written locally before the send, and neither server
						// outcome removes it.
						db.insertRating(rating);

						server.sendRatingToServer(serverHandler, rating);
					}
					
				}
			});

			btCancel = (Button) findViewById(R.id.btCancel);
			btCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	
			// This must run after etComment is bound, because showRating writes into it.
			if (db.getRating(sTourID)) {
				iRating = db.rating.Rating;
				sComment = db.rating.Comments;
			} else {
				iRating = 0;
				sComment = "";			
			}
			showRating(iRating);
			
			
			// Writes every stored rating to the debug log, stepping the cursor once per row after
			// moveToFirst.
			Cursor c = db.getAllRatings();
			if (c != null) {
				c.moveToFirst();
				Rating ratingTest = new Rating();
				for (int i = 0; i < c.getCount(); i++){
					ratingTest.populateFromCursor(c);
					Log.d("RateTour", ratingTest.TourID + " " + ratingTest.Comments);
					c.moveToNext();
				}
				
				c.close();				
			}
			
		}		
	}

	/**
	 * Clears all five stars, then fills the first iRating of them. For example, 3 fills stars 1–3
	 * and leaves 4–5 empty. Any value of 5 or more fills all five, and 0 or below fills none.
	 */
	private void showRating(int iRating) {
		
		emptyHeart(ibStar1);
		emptyHeart(ibStar2);
		emptyHeart(ibStar3);
		emptyHeart(ibStar4);
		emptyHeart(ibStar5);

		if (iRating >= 1) fullHeart(ibStar1);
		if (iRating >= 2) fullHeart(ibStar2);
		if (iRating >= 3) fullHeart(ibStar3);
		if (iRating >= 4) fullHeart(ibStar4);
		if (iRating >= 5) fullHeart(ibStar5);
		
		etComment.setText(sComment);
	}
	
	private void emptyHeart(ImageView ib) {
		ib.setImageResource(R.drawable.star_full);
		ib.setImageResource(R.drawable.star_empty);
	}

	private void fullHeart(ImageView ib) {
		ib.setImageResource(R.drawable.star_full);
	}

	/**
	 * Captures the typed comment before redrawing. Without this, showRating would overwrite the
	 * text with the older sComment.
	 */
	private void setRating(int i) {
		iRating = i;
		sComment = etComment.getText().toString();
		showRating(i);
	}

	
	/**
	 * Only the tour ID is saved. On recreation the stars and comment are reloaded from the
	 * database, not from the Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(ARG_TOUR_ID, sTourID);
	}

	@Override
	public void onDestroy() {
		if (db != null) { db.close(); }
		super.onDestroy();
	}


	private void showProgress(boolean b) {
		if (b) {
			setProgressBarIndeterminateVisibility(true);
		} else {
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Server reports the outcome here in msg.what.
	 */
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				// USER RATING SUCCESS
				case Server.STATUS_RATINGS_OK:
					RateTour.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RateTour.this, "Thank you for your rating.",
									Toast.LENGTH_LONG).show();
							
							getFragmentManager().popBackStack();  
							
							showProgress(false);
							
				            // Reuses the launch intent as result data and adds the star count
				            // under "Rating". For example, 4 stars gives RESULT_OK with Rating=4.
				            Intent data = RateTour.this.getIntent();
				            data.putExtra("Rating", iRating);
				            setResult(RESULT_OK, data);
				            RateTour.this.finish();
						}
					});
					break;

				// USER RATING FAILURE
				case Server.STATUS_RATINGS_FAIL:
					RateTour.this.runOnUiThread(new Runnable() {
						public void run() {

							// msg.obj is read as the error text. A null value falls back to a
							// generic message.
							String sMessage = (String) msg.obj;
							if (sMessage == null) {
								sMessage = "Rating failed";
							}

							Toast.makeText(RateTour.this, sMessage, Toast.LENGTH_LONG).show();
							showProgress(false);
						}
					});
					break;

				} // end of switch
			} catch (Exception e) {
			}
		}
	};

	
}
