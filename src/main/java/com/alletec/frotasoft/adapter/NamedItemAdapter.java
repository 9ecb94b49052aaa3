/*
 * Shows one text row per ReportSummary, filling the row's single text view with the summary code.
 * The adapter reads the caller's stored list on every call, so its size and contents are whatever
 * that list holds when the view asks.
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
import com.alletec.frotasoft.models.ReportSummary;

import java.util.ArrayList;

/**
 * Adaptador que muestra el código de cada {@link ReportSummary} en una fila simple.
 */
public class NamedItemAdapter extends BaseAdapter {

    private final ArrayList<ReportSummary> items;

    public NamedItemAdapter(Context context, ArrayList<ReportSummary> items) {
        this.items = items;
        init(context);
    }

    public void init(Context context){
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReportSummary rSum = items.get(position);

        // Only a null view is inflated from simple_item; a recycled row is reused and just gets
        // new text.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_item, null);
        }

        TextView keyView = (TextView) view.findViewById(R.id.textViewSingleItem);
        keyView.setText(rSum.getCode());
        return view;
    }

}
