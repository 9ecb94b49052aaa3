/*
 * Renders each ReportItem as a travel_item row: a colour bar picked by position, start and end
 * times and places, duration and distance. Place strings are shortened by cutting everything from
 * the last " - [Lat" on their first line, and fall back to the raw text when that marker is
 * absent. The hasMatch field is only scratch state reused by both place parses within one getView
 * call.
 */
package com.alletec.frotasoft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.models.ReportItem;
import com.alletec.frotasoft.app.AppUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TravelAdapter extends BaseAdapter {


    private final ArrayList<ReportItem> items;
    private boolean hasMatch = false;

    public TravelAdapter(Context context, ArrayList<ReportItem> mItems) {
        items = mItems;
        setup(context);
    }

    //region List Items Override Methods

    public void setup(Context context) {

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
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReportItem item = items.get(position);

        if(convertView == null) {
            convertView = ((LayoutInflater)parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.travel_item, null);
        }

        // Set single item color
        ImageView indicatorColor = convertView.findViewById(R.id.imageViewTravelItemColor);
        // Colour depends on position, not the item: position 0 falls to getColor's default, and
        // from 1 upward the colours repeat every 13 positions.
        indicatorColor.setBackgroundColor(AppUtils.getColor(position));

        // Set Start Date
        AppCompatTextView startDate = convertView.findViewById(R.id.textViewTravelItemStartDate);
        startDate.setText(item.getStartTime() + "  ");

        // Set Start Location
        AppCompatTextView startLocation = convertView.findViewById(R.id.textViewTravelItemStartPlace);
        String rawStartLocation = item.getEndTime();
        // For "Main St - [Lat -23.5, Lng -46.6]" group 1 is "Main St"; the ^ anchor lets find
        // succeed at most once, so the loop sets the text at most once.
        Pattern pattern = Pattern.compile("^(.*) - \\[Lat");
        Matcher matcher = pattern.matcher(rawStartLocation);
        hasMatch = false;
        while (matcher.find()) {
            startLocation.setText(matcher.group(1));
            hasMatch = true;
        }
        if (!hasMatch) {
            startLocation.setText(rawStartLocation);
        }

        // Set End Date
        AppCompatTextView endDate = convertView.findViewById(R.id.textViewTravelItemEndDate);
        endDate.setText(item.getDriver() + "  ");

        // Set End Location
        AppCompatTextView endLocation = convertView.findViewById(R.id.textViewTravelItemEndPlace);
        String rawEndLocation = item.getModel();
        Pattern endPattern = Pattern.compile("^(.*) - \\[Lat");
        Matcher endMatcher = endPattern.matcher(rawEndLocation);
        // Must be reset here, or a start-place match would suppress the raw-text fallback for the
        // end place.
        hasMatch = false;
        while (endMatcher.find()) {
            endLocation.setText(endMatcher.group(1));
            hasMatch = true;
        }
        if(!hasMatch) {
            endLocation.setText(rawEndLocation);
        }

        // Set trip duration
        AppCompatTextView tripDuration = convertView.findViewById(R.id.textViewTravelItemDuration);
        tripDuration.setText(item.getDuration());

        // Set distance traveled
        AppCompatTextView km_text = convertView.findViewById(R.id.kmText);
        String old = km_text.getText().toString();
        // Upper-cases the first letter of the label's current text; on a recycled row it is
        // already capitalized, so repeating is harmless, but an empty label would make charAt(0)
        // throw.
        String km_cap = Character.toUpperCase(old.charAt(0)) + old.substring(1);
        km_text.setText(km_cap);
        AppCompatTextView km_value = convertView.findViewById(R.id.km);
        // The distance is shown exactly as String.valueOf renders it, with no unit formatting or
        // rounding.
        km_value.setText(String.valueOf(item.getDistance()));
        return convertView;
    }

    //endregion
}
