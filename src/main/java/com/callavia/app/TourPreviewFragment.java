/*
 * Shows one stored tour and lets the user act on it. onCreate reads the tour id and two flags from
 * the fragment arguments, and onCreateView wires the buttons and then calls displayPreview.
 * displayPreview reloads the tour through DBAdapter into the tour field and sets texts, images and
 * button visibility from that tour and from Prefs. The click handlers all read that field, so
 * displayPreview must have run before any click. Actions the fragment does not finish itself go to
 * the host activity through sendActivityMessage, and the preview audio lives in previewPlayer from
 * play until stop or onPause.
 */
package com.callavia.app;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.callavia.R;
import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

/** TourPreviewFragment
 *  The preview of one tour from the database: its details, rating, favourite, preview audio and
 *  share, and the buttons that the tour and the user allow: Begin for a tour the user may play,
 *  Buy Now otherwise, Update for a downloaded tour, Register for a user who is not signed in.
 */
public class TourPreviewFragment extends Fragment {
    /**
     * Key passed to DBAdapter.getTourByID on every displayPreview; it is set once in onCreate from
     * the TOUR_ID argument.
     */
    String sTourID;
    /**
     * This flag and the next are only forwarded to TourDetailActivity by the Begin button; nothing
     * else here reads them.
     */
    boolean bEnableAds = false;
    boolean bPreviewOnly = false;
    View rootView;
    /**
     * Replaced with a new Tour on each displayPreview that gets past its view and activity check,
     * so handlers see the latest stored state; it is null before that.
     */
    Tour tour;
    /**
     * Non-null only while a preview is loading or playing; the audio button uses null to choose
     * between starting and stopping.
     */
    MediaPlayer previewPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created; with none, args is null and
        // the next line throws.
        Bundle args = getArguments();
        sTourID = args.getString("TOUR_ID");
        // A missing flag defaults to false.
        bEnableAds = args.getBoolean("ENABLE_ADS", false);
        bPreviewOnly = args.getBoolean("PREVIEW_ONLY", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tour_preview, container, false);
        rootView.findViewById(R.id.ibFavorite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes true when the tour is not currently a favourite, so each tap flips the
                // stored flag; the screen is then redrawn from the database so the heart icon
                // follows the stored value.
                DBAdapter db = new DBAdapter(getActivity());
                db.open();
                db.updateTourFavorite(tour.InAppID, tour.IsFavorite != Tour.IS_FAVORITE_YES);
                db.close();
                displayPreview();
            }
        });
        rootView.findViewById(R.id.ibRate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RateTour.class);
                intent.putExtra(RateTour.ARG_TOUR_ID, tour.TourID);
                // Started from the activity rather than the fragment, so the rating result is
                // delivered to the activity under ACTIVITY_RESULT_RATE_TOUR.
                getActivity().startActivityForResult(intent, TourHomeActivity.ACTIVITY_RESULT_RATE_TOUR);
            }
        });
        rootView.findViewById(R.id.ibPlayAudio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button toggles: a null player starts a preview, any other value stops
                // it.
                if (previewPlayer == null) {
                    playPreviewAudio();
                } else {
                    stopPreviewAudio();
                }
            }
        });
        rootView.findViewById(R.id.ibTwitter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A plain-text share through the system chooser, with the current tour title in
                // the message.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "I'm on a tour with TourGuide");
                share.putExtra(Intent.EXTRA_TEXT, "I am following the '" + tour.Title + "' GPS guided audio experience on TourGuide.");
                startActivity(Intent.createChooser(share, "How do you want to share this tour?"));
            }
        });
        rootView.findViewById(R.id.btBegin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview is released first so it does not keep playing behind the tour
                // screen.
                stopPreviewAudio();
                Intent detailIntent = new Intent(getActivity(), TourDetailActivity.class);
                detailIntent.putExtra("item_id", tour.TourID);
                detailIntent.putExtra("enable_ads", bEnableAds);
                detailIntent.putExtra("preview_only", bPreviewOnly);
                startActivity(detailIntent);
            }
        });
        rootView.findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The redownload is left to the host activity, like the register and subscribe
                // buttons below.
                sendActivityMessage(FragmentNotification.FRAG_ACTION_REDOWNLOAD);
            }
        });
        rootView.findViewById(R.id.btRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendActivityMessage(FragmentNotification.FRAG_ACTION_REGISTRATION);
            }
        });
        rootView.findViewById(R.id.btBuyNow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendActivityMessage(FragmentNotification.FRAG_ACTION_SUBSCRIBE);
            }
        });
        // The first fill sets the tour field before any click can arrive.
        displayPreview();
        return rootView;
    }

    /** fills the screen from the stored tour; called again after each catalogue refresh */
    public void displayPreview() {
        // Returns without effect while the view is missing or the fragment is detached, since both
        // the views and the activity context are needed below.
        if (rootView == null || getActivity() == null) return;
        DBAdapter db = new DBAdapter(getActivity());
        db.open();
        boolean bFound = db.getTourByID(sTourID);
        // The tour is replaced even when the id is not found, so tour is non-null from here on.
        tour = new Tour();
        tour.copyFrom(db.tour);
        db.close();
        // An unknown id leaves the views as they were.
        if (!bFound) return;
        Prefs prefs = new Prefs(getActivity());

        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(tour.Title);
        ((TextView) rootView.findViewById(R.id.tvDescription)).setText(tour.Description);
        // Distance and audio length are formatted through TourListItem rather than here.
        TourListItem item = new TourListItem(tour);
        ((TextView) rootView.findViewById(R.id.tvLenValue)).setText(item.getRouteDistance());
        ((TextView) rootView.findViewById(R.id.tvAudioValue)).setText(item.getAudioLength());
        ((TextView) rootView.findViewById(R.id.tvStopsValue)).setText(String.valueOf(tour.NumStops));
        ((RatingBar) rootView.findViewById(R.id.ratingStarValue)).setRating((float) tour.Rating);
        ((TextView) rootView.findViewById(R.id.tvStarCount)).setText("(" + tour.RatingCount + ")");
        ((ImageButton) rootView.findViewById(R.id.ibFavorite)).setImageResource(tour.IsFavorite == Tour.IS_FAVORITE_YES ? R.drawable.heart_full : R.drawable.heart_empty);
        // The thumbnail loads only with a non-empty URL and an initialised ImageLoader; otherwise
        // the image view keeps what it showed before.
        if (tour.Thumbnail != null && tour.Thumbnail.length() > 0 && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(tour.Thumbnail, (ImageView) rootView.findViewById(R.id.ivThumbnail));
        }
        rootView.findViewById(R.id.tvLabelFree).setVisibility(tour.IsFree == Tour.IS_FREE_YES ? View.VISIBLE : View.GONE);

        // Signed in means a non-empty token; a null or empty token shows the Register button.
        boolean bSignedIn = prefs.UserToken != null && prefs.UserToken.length() > 0;
        // A tour may be played when it is free, owned, when the user is a subscriber, or when both
        // tour and user are at member level. Example: a member-level tour shows Begin to a member,
        // but Buy Now to a user whose level is neither member nor subscriber.
        boolean bMayPlay = tour.IsFree == Tour.IS_FREE_YES || tour.IsOwned == Tour.IS_OWNED_YES
                || prefs.UserLevel == Prefs.USER_LEVEL_SUBSCRIBER
                || (tour.TourLevel == Prefs.USER_LEVEL_MEMBER && prefs.UserLevel == Prefs.USER_LEVEL_MEMBER);
        // Begin and Buy Now take opposite values of bMayPlay, so exactly one of them is visible.
        rootView.findViewById(R.id.btBegin).setVisibility(bMayPlay ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btBuyNow).setVisibility(bMayPlay ? View.GONE : View.VISIBLE);
        // Update depends only on the download flag, whether or not the user may play.
        rootView.findViewById(R.id.btUpdate).setVisibility(tour.IsDownloaded == Tour.IS_DOWNLOADED_YES ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btRegister).setVisibility(bSignedIn ? View.GONE : View.VISIBLE);
        // Hiding the button when there is no preview URL means playPreviewAudio is reached only
        // with a non-empty source.
        rootView.findViewById(R.id.ibPlayAudio).setVisibility(tour.PreviewAudio != null && tour.PreviewAudio.length() > 0 ? View.VISIBLE : View.GONE);
        // Every redraw also asks the host to show the tour title.
        sendActivityMessage(FragmentNotification.FRAG_ACTION_SET_TITLE, tour.Title);
    }

    /**
     * The data source and listeners are set before prepareAsync, and start waits for onPrepared
     * because preparation runs asynchronously; the icon switches to pause at once, while loading.
     */
    private void playPreviewAudio() {
        try {
            previewPlayer = new MediaPlayer();
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            previewPlayer.setDataSource(tour.PreviewAudio);
            previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // At the end of the clip the player is released and the icon reset, so the next tap
            // plays again.
            previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPreviewAudio();
                }
            });
            // Returns at once; playback begins in the prepared callback above.
            previewPlayer.prepareAsync();
            ((ImageButton) rootView.findViewById(R.id.ibPlayAudio)).setImageResource(R.drawable.ic_media_pause);
        } catch (Exception e) {
            // Any failure during setup, such as a bad data source, releases the half-built player
            // and restores the play icon.
            stopPreviewAudio();
        }
    }

    /**
     * Works with no player too, then it only resets the icon; clearing the field is what lets the
     * next tap build a new player.
     */
    private void stopPreviewAudio() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        // The icon is reset only while the view exists.
        if (rootView != null) ((ImageButton) rootView.findViewById(R.id.ibPlayAudio)).setImageResource(R.drawable.ic_menu_play_clip);
    }

    @Override
    public void onPause() {
        // Leaving the screen stops the preview so its audio does not go on after the fragment is
        // paused.
        stopPreviewAudio();
        super.onPause();
    }

    private void sendActivityMessage(int actionType) {
        // Actions without a string send null.
        sendActivityMessage(actionType, null);
    }

    /**
     * Nothing is sent while the fragment is detached. The host must implement
     * FragmentNotification, or the cast throws ClassCastException, and both numeric arguments are
     * always zero here.
     */
    private void sendActivityMessage(int actionType, String actionString) {
        if (getActivity() != null) {
            ((FragmentNotification) getActivity()).fragmentAction(this, actionType, 0, actionString, 0L);
        }
    }
}
