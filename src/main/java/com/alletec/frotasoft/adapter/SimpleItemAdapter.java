/*
 * Adapts a list of ReportSection objects to single-line rows showing each section code. Rows are
 * built from the simple_item layout, inflated only when the framework has no view to recycle, and
 * getItem returns the section object itself as a plain Object.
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
import com.alletec.frotasoft.models.ReportSection;

import java.util.ArrayList;

/**
 * Adaptador que muestra el código de cada {@link ReportSection} en una fila simple.
 */
public class SimpleItemAdapter extends BaseAdapter {

    private final ArrayList<ReportSection> items;

    public SimpleItemAdapter(Context context, ArrayList<ReportSection> items) {
        this.items = items;
        init(context);
    }

    /**
     * Has an empty body; the constructor calls it but the context goes unused.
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
        // Each row reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReportSection rSum = items.get(position);

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_item, null);
        }

        TextView keyView = (TextView) view.findViewById(R.id.textViewSingleItem);
        keyView.setText(rSum.getCode());
        return view;
    }

}
