package com.callavia.app;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavia.struct.Tour;
import com.callavia.struct.TourListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One home-screen box holding up to MAX_TOURS deep copies of tours, shown in turn. The button
 * shows a total count, not just the number shown.
 */
public class FeatureBox {

    private String category;
    private int currTour;

    List<TourListItem> boxTours;
    RelativeLayout llBoxImage;
    TextView tvBoxTitle;
    ImageView ivBoxImage;
    Button btBoxCountButton;

    private static int MAX_TOURS = 4;

    FeatureBox(String cat, List<TourListItem> allTours, RelativeLayout llImage, TextView tvTitle, ImageView ivImage, Button btCountButton) {

        category = cat;
        currTour = 0;
        boxTours = new ArrayList<TourListItem>();
        llBoxImage = llImage;
        tvBoxTitle = tvTitle;
        ivBoxImage = ivImage;
        btBoxCountButton = btCountButton;

        Random generator;
        generator = new Random();

        if (allTours != null) {
            if (category.equals("More")) {
                int iMoreCount = 0;
                // Handle "More" box: every tour once, in a random order.
                List<TourListItem> shuffled = new ArrayList<TourListItem>(allTours);
                Collections.shuffle(shuffled, generator);
                for (TourListItem li : shuffled) {
                    TourListItem liNew = new TourListItem();
                    // Only plain tours or indoor tours count toward More.
                    if (li.getCategory().equals("Tour") || li.getIndoorTour() > 0) {
                        iMoreCount++;
                        if (boxTours.size() < MAX_TOURS) {
                            liNew.copyFrom(li);
                            boxTours.add(liNew);
                        }
                    }
                }
                if (btBoxCountButton != null)
                    btBoxCountButton.setText(String.valueOf(iMoreCount));
            }
            else {
                // Handle Nearby, Featured and category boxes
                for (int i = 0; i < allTours.size(); i++) {
                    // Once the box is full, the fill loop stops. The count loop below still scans
                    // every tour.
                    if (boxTours.size() >= MAX_TOURS) // no more spaces left.  We are done.
                        break;
                    boolean bInclude = false;
                    TourListItem li = allTours.get(i);
                    if (li != null) {
                        // The Nearby box just gets all tours.  Sorting is done elsewhere.
                        if (category.equals("Nearby")) {
                            bInclude = true;
                        }
                        // make sure the category matches.  if the selected box is a category name, only match tours in that category.
                        else if (li.getCategory().equalsIgnoreCase(cat)) {
                            TourListItem liNew = new TourListItem(); // need to make a deep copy here because iterating the list and modifying each type of box causes many items to be reset.
                            liNew.copyFrom(li);
                            boxTours.add(liNew);
                        }
                        else if (category.equals("Featured")) { // filter for the Featured category.
                            // See if the tour is flagged as featured.
                            if (li.getIsFeatured() == Tour.IS_FEATURED_YES) {
                                bInclude = true;
                            }
                        }
                        if (bInclude) {
                            TourListItem liNew = new TourListItem(); // need to make a deep copy here because iterating the list and modifying each type of box causes many items to be reset.
                            liNew.copyFrom(li);
                            boxTours.add(liNew);
                        }
                    }
                }
                int iCategoryCount = 0;
                // irrespecitive of whether the category box has 4 tours to rotate or not, change the count on the "More" button to the total for the category.
                for (int i = 0; i < allTours.size(); i++) {
                    TourListItem li = allTours.get(i);
                    // Unlike the fill loop, this loop has no null check on list items.
                    if (li.getCategory().equalsIgnoreCase(category))
                        iCategoryCount++;
                }
                if (btBoxCountButton != null)
                    btBoxCountButton.setText(String.valueOf(iCategoryCount));
            }
        }
    }

    public void showFirstTour(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        // Starting above the limit forces the wrap-around branch, so the first call always shows
        // index 0.
        currTour = MAX_TOURS + 1 ;
        showNextTour(imageLoader, displayOptions);
    }
    public void showNextTour(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        // Wraps after index 3, or sooner if fewer tours are stored. With 2 tours the order is 0,
        // 1, 0 and so on. An empty box does nothing.
        if (currTour >= MAX_TOURS - 1)
            currTour = 0;
        else if (currTour >= boxTours.size() - 1) // make sure that even if there are less than 4, we rotate through them.
            currTour = 0;
        else
            currTour++;

        if (currTour < boxTours.size()) {
            TourListItem li = boxTours.get(currTour);
            // The name is compared with the Explore id constant. A match clears the title instead
            // of showing it.
            if (li.getName().equals(Server.EXPLORE_TOUR_ID))
                tvBoxTitle.setText(""); //Explore box doesn't want an explore text label
            else
                tvBoxTitle.setText(li.getName());
            String sURL = li.getThumbnail();
            if (sURL != null && sURL.length() > 0) {
                if (ivBoxImage != null)
                    imageLoader.displayImage(sURL, ivBoxImage, displayOptions);
            }
        }
    }
}
