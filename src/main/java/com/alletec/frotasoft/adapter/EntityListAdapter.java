/*
 * Supplies rows for a ReportEntry list to an AdapterView, one text line per entry. Count and items
 * come directly from the stored list, which is the caller's own instance, so a position outside it
 * throws from ArrayList.get.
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

/**
 * Adaptador ligero para listados de {@link ReportEntry} donde únicamente se muestra la clave.
 */
public class EntityListAdapter extends BaseAdapter {

    private final ArrayList<ReportEntry> items;

    public EntityListAdapter(Context context, ArrayList<ReportEntry> items) {
        this.items = items;
        init(context);
    }

    public void init(Context context){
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
        // Every position reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReportEntry rItem = items.get(position);

        // A recycled view already holds the simple_item layout, so only a null view is inflated;
        // the text is then set either way.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_item, null);
        }

        TextView keyView = (TextView) view.findViewById(R.id.textViewSingleItem);
        keyView.setText(rItem.getKey());
        return view;
    }

}
