/*
 * buildRows walks the wrapped adapter once and fills two parallel lists, rows and titles, with one
 * entry per visible position. Every other method answers from those lists, so they must be rebuilt
 * through notifyDataSetChanged whenever the wrapped data changes. Headers are disabled, have their
 * own view type and layout, and item positions hand view creation to the wrapped adapter.
 */
package com.callavia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** SimpleSectionAdapter
 *  Wraps a list adapter and puts a header row wherever the sectionizer's title changes.
 *  Positions of header rows hold the title; the others map back to the wrapped adapter's items.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context context;
    private final BaseAdapter listAdapter;
    private final int headerLayout;
    private final int titleTextViewId;
    private final Sectionizer<T> sectionizer;
    /** for each row: the wrapped position, or -1 for a header */
    private final List<Integer> rows = new ArrayList<Integer>();
    /**
     * Parallel to rows: the header text at header positions, and the item's section title,
     * possibly null, at item positions.
     */
    private final List<String> titles = new ArrayList<String>();

    public SimpleSectionAdapter(Context context, BaseAdapter listAdapter, int headerLayout, int titleTextViewId, Sectionizer<T> sectionizer) {
        this.context = context;
        this.listAdapter = listAdapter;
        this.headerLayout = headerLayout;
        this.titleTextViewId = titleTextViewId;
        this.sectionizer = sectionizer;
        buildRows();
    }

    @SuppressWarnings("unchecked")
    private void buildRows() {
        rows.clear();
        titles.clear();
        String sPrevTitle = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The unchecked cast assumes the wrapped adapter's items are T; a null sectionizer or
            // a null title adds no header for that item.
            String sTitle = sectionizer == null ? null : sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
            // A header is added only when the title differs from the last header's; titles A, A,
            // B, A give rows -1, 0, 1, -1, 2, -1, 3, since a title that returns after another
            // starts a new section.
            if (sTitle != null && !sTitle.equals(sPrevTitle)) {
                rows.add(-1);
                titles.add(sTitle);
                sPrevTitle = sTitle;
            }
            rows.add(i);
            titles.add(sTitle);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are rebuilt before observers are notified, so the list reads the new count and
        // mapping.
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        int wrapped = rows.get(position);
        return wrapped < 0 ? titles.get(position) : listAdapter.getItem(wrapped);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int wrapped = rows.get(position);
        if (wrapped >= 0) {
            // With two view types, the convertView offered for an item row comes from the item
            // pool, so it was made by the wrapped adapter.
            return listAdapter.getView(wrapped, convertView, parent);
        }
        View header = convertView;
        if (header == null) {
            header = LayoutInflater.from(context).inflate(headerLayout, parent, false);
        }
        ((TextView) header.findViewById(titleTextViewId)).setText(titles.get(position));
        return header;
    }
}
