/*
 * Adapts an array of ObjectDrawerItem to list rows inflated from the layout id given to the
 * constructor; that layout must contain drawer_item_image and drawer_item_text1.
 */
package com.callavia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavia.R;

/** Fills the navigation drawer's rows with each item's icon and title. */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
    /**
     * The row layout, inflated in getView whenever no recycled row is offered.
     */
    private final int layoutResourceId;

    public DrawerItemCustomAdapter(Context context, int layoutResourceId, ObjectDrawerItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is and only its icon and text are overwritten, so every
        // row must come from this one layout.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ObjectDrawerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.drawer_item_image)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.drawer_item_text1)).setText(item.name);
        return row;
    }
}
