/*
 * Backs an AdapterView, such as a list or spinner, with one text row per ReportEntry, reading
 * straight from the list the caller passes in. The list reference is stored, not copied, so the
 * caller's later edits show once the view is told the data changed. Rows inflate the shared
 * simple_item layout and are reused when the framework hands back an old view.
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
 * Adaptador minimalista que muestra únicamente {@link ReportEntry#getKey()} por fila.
 */
public class EntityItemAdapter extends BaseAdapter {

    private final ArrayList<ReportEntry> items;

    public EntityItemAdapter(Context context, ArrayList<ReportEntry> items) {
        this.items = items;
        init(context);
    }

    /**
     * Runs once from the constructor and has an empty body, so the context is not kept anywhere.
     */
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
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReportEntry rItem = items.get(position);

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_item, null);
        }

        TextView keyView = (TextView) view.findViewById(R.id.textViewSingleItem);
        keyView.setText(rItem.getKey());
        return view;
    }

}
