/*
 * Feeds a list of ReportBlock objects to an Android list widget, one simple_item row per block
 * showing the block's code. The list is kept by reference, not copied, so later changes to it show
 * up in getCount and getView.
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
import com.alletec.frotasoft.models.ReportBlock;

import java.util.ArrayList;

@SuppressWarnings("EmptyMethod")
public class DestinationAdapter extends BaseAdapter {

    private final ArrayList<ReportBlock> items;

    public DestinationAdapter(Context context, ArrayList<ReportBlock> mItems) {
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
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReportBlock item = items.get(position);

        if (convertView == null) {
            // Inflates only when no recycled row is offered; a recycled row just has its text
            // overwritten.
            convertView = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_item, null);
        }
        ((TextView)convertView.findViewById(R.id.textViewSingleItem)).setText(item.getCode());
        return convertView;
    }

    //endregion
}
