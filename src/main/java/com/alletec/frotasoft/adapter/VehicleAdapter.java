/*
 * Supplies a list of ReportGroup objects to an Android list widget, drawing each as a simple_item
 * row that shows the group's code. Because the constructor keeps the caller's list itself, changes
 * made to that list later are what getCount and getView see.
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
import com.alletec.frotasoft.models.ReportGroup;

import java.util.ArrayList;

@SuppressWarnings("EmptyMethod")
public class VehicleAdapter extends BaseAdapter {

    private final ArrayList<ReportGroup> items;
    public VehicleAdapter(Context context, ArrayList<ReportGroup> mItems) {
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
        // All rows share id 0, so no row is identifiable by id.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Out-of-range positions throw here.
        final ReportGroup item = items.get(position);

        if (convertView == null) {
            // A recycled row is reused with new text; only a missing one triggers inflation.
            convertView = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_item, null);
        }
        ((TextView)convertView.findViewById(R.id.textViewSingleItem)).setText(item.getCode());
        return convertView;
    }

    //endregion
}
