/*
 * Lets the user choose which Explore categories are active and how close a place must be before
 * Explore media is triggered. Both choices are stored: category selections go through DBAdapter
 * and the trigger distance in feet goes into Prefs. After either change the activity sends a
 * refresh broadcast carrying the current distance. The seek bar holds feet minus 20, so 20 is
 * added on every read of the bar and subtracted when the bar is set from Prefs. The grid shows one
 * cell per category, in colour when selected and in grayscale when not.
 */
package com.callavia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavia.R;
import com.callavia.struct.ExploreCategory;
import com.callavia.struct.ExploreCategoryList;

import java.text.DecimalFormat;

public class ExploreSettingsActivity extends ActionBarActivity {

    MyAdapter gridAdapter;
    /**
     * A single grayscale filter built in onCreate and shared by every unselected grid cell.
     */
    ColorMatrixColorFilter colorFilter;
    ColorMatrix colorMatrix;
    ExploreCategoryList categories;
    GridView gridView;
    /**
     * Opened in onCreate and closed in onDestroy, so the grid click handler can write to it at any
     * time in between.
     */
    DBAdapter db;
    Prefs prefs;
    SeekBar sbDistance;
    TextView tvDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_settings);

        colorMatrix = new ColorMatrix();
        // Saturation 0 strips all colour, which is the grayscale used to show unselected
        // categories.
        colorMatrix.setSaturation(0);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        db = new DBAdapter(this);
        db.open();

        prefs = new Prefs(this);

        categories = new ExploreCategoryList();
        // Fills each category's Selected flag from the database before the adapter is built, so
        // the first draw shows the stored state.
        categories.readCategorySelections(db);

        gridView = (GridView) findViewById(R.id.gridView);

        tvDistance = (TextView) this.findViewById(R.id.tvDistance);
        sbDistance = (SeekBar) this.findViewById(R.id.sbDistance);
        // With the 20-foot offset, progress 10540 means 10560 feet, which is exactly 2 miles
        // (10560 / 5280 = 2.0) and shows as "2.0 Miles".
        int iMaxDistance = 10540; // ~2 miles;
        sbDistance.setMax(iMaxDistance);

        // Use preferences to set the default distance for Explore triggered media.
        // Need to subtract the min trigger from the saved setting to get the right progress for the slider.
        sbDistance.setProgress(prefs.TriggerDistanceFeet - 20);
        // Sets the label once, because setProgress before the listener is attached gives no
        // callback.
        showDistance(sbDistance.getProgress());

        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showDistance(sbDistance.getProgress());
                // Reloads Prefs before changing the one field and saving it.
                prefs.Read();
                prefs.TriggerDistanceFeet = sbDistance.getProgress() + 20;
                prefs.Save();

                // Sent after Save so the TRIGGER_DISTANCE extra carries the value just stored.
                sendRefreshBroadcast();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the drag live, but Prefs is written only when the touch ends.
                showDistance(progress);
            }
        });

        refreshList();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ExploreCategory cat = categories.list.get(position);
                // Flips between 0 and 1. Any non-zero value counts as selected and becomes 0.
                if (cat.Selected == 0)
                    cat.Selected = 1;
                else
                    cat.Selected = 0;
                db.updateCategory(cat);
                // Redraws the grid so the tapped cell switches between colour and grayscale
                // straight away.
                gridAdapter.notifyDataSetChanged();

                // notify the service to re-get the list.
                sendRefreshBroadcast();
            }
        });
    }
    private void showDistance(int set_progress){
        // subtract because the slider cannot go to zero.  So add it back here.
        double drealValue =  (set_progress + 20) / 5280.0;
        String sDistText = myDistanceToString(drealValue);
        tvDistance.setText(sDistText);
    }
    private void refreshList(){
        // Builds a fresh adapter over the shared categories list, and the grid shows it at once.
        gridAdapter = new MyAdapter(this);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because db is only set part way through onCreate.
        if (db != null)
            db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return categories.list.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id comes from categories.getCatIcon rather than from the position.
            return categories.getCatIcon(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Caches the child views as tags keyed by their own ids, so recycled cells skip
            // findViewById.
            if (v == null) {
                v = inflater.inflate(R.layout.grid_item, parent, false);
                v.setTag(R.id.picture, v.findViewById(R.id.picture));
                v.setTag(R.id.text, v.findViewById(R.id.text));
            }

            ImageView picture = (ImageView) v.getTag(R.id.picture);
            TextView name = (TextView) v.getTag(R.id.text);
            ExploreCategory cat = (ExploreCategory)getItem(position);

            picture.setImageResource(cat.iconResID);
            name.setText(cat.Name);
            if (cat.Sequence == 6){
            }

            // unselected categories are shown in black and white
            if (cat.Selected == 0) {
                setBlackAndWhite(picture);
            } else {
                setColor(picture);
            }

            return v;
        }
    }

    private void setBlackAndWhite(ImageView picture) {
        picture.setColorFilter(colorFilter);
    }

    private void setColor(ImageView picture) {
        picture.clearColorFilter();
    }

    /**
     * Uses feet below a quarter mile and one decimal place of miles above it. Because sDistUnits
     * is fixed to "miles", the miles branch is the one that runs.
     */
    public String myDistanceToString(double distanceMiles){
        String sDistUnits = "miles";
        String sDistanceText;
        // The grouping patterns insert thousands separators. For example, 10560 feet formats as
        // "10,560".
        DecimalFormat df_one = new DecimalFormat("###,###,##0.0");
        DecimalFormat df_none = new DecimalFormat("###,###,##0");
        double ddMiles = distanceMiles;
        if (sDistUnits.equals("miles")) {
            if (distanceMiles < 0.25) { // less than 1/4 mile, show in feet
                double ddFeet = ddMiles * 5280;
                sDistanceText = df_none.format(ddFeet) + " Feet";
            } else {
                sDistanceText = df_one.format(ddMiles) + " Miles";
            }
        } else {
            if (distanceMiles < 0.50) { // show short distances in meters
                double ddMeters = ddMiles * 1000;
                sDistanceText = df_none.format(ddMeters) + " meters";
            } else {
                sDistanceText = df_one.format(ddMiles) + " km.";
            }
        }
        return sDistanceText;
    }
    private void sendRefreshBroadcast(){
        Log.d("ITour", " ExpSetActivity - Sending refresh broadcast. Dist = " + prefs.TriggerDistanceFeet + " ft.");
        // Listeners registered for this action string receive the distance in feet under
        // TRIGGER_DISTANCE.
        Intent intent = new Intent("com.callavia.app.refresh");
        intent.putExtra("TRIGGER_DISTANCE", prefs.TriggerDistanceFeet);
        sendBroadcast(intent);
    }

}
