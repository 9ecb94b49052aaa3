/*
 * Presents a list of ReportEntry objects in an Android list widget, one simple_item row per entry
 * holding the entry's key. The adapter stores the given list rather than a copy, so its size and
 * contents at call time decide what getCount, getItem and getView return.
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

@SuppressWarnings("EmptyMethod")
public class SimpleListAdapter extends BaseAdapter {

    private final ArrayList<ReportEntry> items;

    public SimpleListAdapter(Context context, ArrayList<ReportEntry> mItems) {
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
        // Returns the entry itself; a position outside 0 to size-1 throws
        // IndexOutOfBoundsException from the list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReportEntry item = items.get(position);

        if (convertView == null) {
            // Reuses a recycled row when one is given, inflating a new one only otherwise.
            convertView = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_item, null);
        }
        ((TextView)convertView.findViewById(R.id.textViewSingleItem)).setText(item.getKey());
        return convertView;
    }

    //endregion
}
