/*
 * Turns a list of ReportEntry objects into single-line rows for an AdapterView. getView inflates
 * simple_item only when no recycled view is given and then writes the entry key into its text
 * view, so a reused row never keeps an older key.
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
 * Adaptador para ítems {@link ReportEntry} que muestra únicamente la clave de cada fila.
 */
public class EntityRowAdapter extends BaseAdapter {

    private final ArrayList<ReportEntry> items;

    public EntityRowAdapter(Context context, ArrayList<ReportEntry> items) {
        // The caller's list is kept by reference.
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
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReportEntry rItem = items.get(position);

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the layout root's layout parameters; the lint
            // warning about this is suppressed on the method.
            view = inflater.inflate(R.layout.simple_item, null);
        }

        TextView keyView = (TextView) view.findViewById(R.id.textViewSingleItem);
        keyView.setText(rItem.getKey());
        return view;
    }

}
