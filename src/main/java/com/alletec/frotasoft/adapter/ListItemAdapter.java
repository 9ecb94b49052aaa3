/*
 * Backs an Android list widget with a list of ReportEntry objects, rendering each entry's key as
 * the single text of a simple_item row. The caller's list itself is stored, so edits to it are
 * reflected in the count and rows the widget reads next.
 */
package com.alletec.frotasoft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.models.ReportEntry;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

    private final ArrayList<ReportEntry> items;

    public ListItemAdapter(Context context, ArrayList<ReportEntry> mItems) {
        items = mItems;
        setup(context);
    }

    //region List Items Override Methods

    public void setup(Context context){
        // Do any setup or initialize vars here
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is 0 for all positions; nothing here gives rows a stable id.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReportEntry item = items.get(position);

        if (convertView == null) {
            // A fresh row is inflated only if the widget passes no view to reuse.
            convertView = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_item, null);
        }
        ((TextView)convertView.findViewById(R.id.textViewSingleItem)).setText(item.getKey());
        return convertView;
    }

    //endregion
}
