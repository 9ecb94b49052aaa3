/*
 * Feeds a spinner or autocomplete view with Vehicle rows that can be narrowed by text. equipments
 * is the list currently shown and allEquipments a snapshot of the full list taken on the first
 * filter pass; the filter searches that snapshot and then replaces equipments with the matches.
 * Both getView and getDropDownView draw the same layout through a ViewHolder kept in the view's
 * tag. A row whose driver equals the locate-all string shows only its name.
 */
package com.alletec.frotasoft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.alletec.frotasoft.CircularNetworkImageView;
import com.alletec.frotasoft.FeatureFlags;
import com.alletec.frotasoft.ImageLoaderManager;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.SessionHelper;

import java.util.ArrayList;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class EquipmentDropdownAdapter extends BaseAdapter implements Filterable {

    /**
     * The list being displayed; starts as the caller's list and is replaced by filter results.
     */
    private ArrayList<Vehicle> equipments;
    private Context context;
    private ImageLoader imageLoader;
    private Filter filter;

    /**
     * Null until the first filter pass copies equipments into it; every later search runs against
     * this copy, so vehicles added to the caller's list afterwards are not searched.
     */
    private ArrayList<Vehicle> allEquipments;

    public EquipmentDropdownAdapter(Context context, ArrayList<Vehicle> equipments) {
        new SessionHelper();
        this.equipments = equipments;
        setContext(context);
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();
        // Creates the filter now rather than on its first request.
        this.getFilter();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return equipments.size();
    }

    @Override
    public Object getItem(int position) {
        return equipments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // A position past the end of the current list prints the stack trace and returns the view
        // argument as received, with no fields changed.
        try {
            Vehicle vPref = equipments.get(position);
            ViewHolder holder = null;

            // 100 by 100 pixels, applied to the vehicle image on every normal row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);

            // A fresh view gets its child views looked up once and stored in its tag; a recycled
            // view gives them back from the tag, which holds only if every recycled view was built
            // here.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.equipment_item_phone, parent, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.equipmentNameItem);
                holder.brandView = view.findViewById(R.id.equipmentBrandItem);
                holder.imageView = (CircularNetworkImageView) view.findViewById(R.id.equipmentImageView);
                holder.distanceView = view.findViewById(R.id.equipmentDistance);
                holder.durationView = view.findViewById(R.id.equipmentDuration);
                if (FeatureFlags.enabled) Log.i("EquipmentsAdapter", "GETDRODOWNVIEW NULL");
                view.setTag(holder);
            } else {
                if (FeatureFlags.enabled) Log.i("EquipmentsAdapter", "GETDRODOWNVIEW NOT NULL");
                holder = (ViewHolder) view.getTag();
            }

            // The name is set before the branch, so the locate-all row shows its own text rather
            // than a previous vehicle's.
            holder.nameView.setText(vPref.getDriver());
            if (vPref.getDriver().equals(context.getResources().getString(R.string.string_locate_all))) {
                holder.brandView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.distanceView.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            } else {
                // Every field hidden for the locate-all row is made visible again here, since the
                // same view may have shown that row before.
                holder.brandView.setText(vPref.getBrand() + " " + vPref.getPlate());
                holder.brandView.setVisibility(View.VISIBLE);

                // Speed above 0 and heading above 0 is green; speed 0 with heading above 0 is
                // orange; anything else, such as heading 0, is red.
                if (vPref.getSpeed() > 0 && vPref.getHeading() > 0) {
                    holder.imageView.setBackgroundResource(R.drawable.border_image_green);
                } else if (vPref.getSpeed() == 0 && vPref.getHeading() > 0) {
                    holder.imageView.setBackgroundResource(R.drawable.border_image_orange);
                } else {
                    holder.imageView.setBackgroundResource(R.drawable.border_image_red);
                }

                // Each detail line is shown only when its value is non-empty, and hidden otherwise
                // so a reused view drops the old text.
                if (!vPref.getGpsDate().isEmpty()) {
                    holder.distanceView.setVisibility(View.VISIBLE);
                    holder.distanceView.setText(getContext().getResources().getString(R.string.distance) + " " + vPref.getGpsDate() + getContext().getResources().getString(R.string.km));
                } else {
                    holder.distanceView.setVisibility(View.GONE);
                }
                if (!vPref.getTimestamp().isEmpty()) {
                    holder.durationView.setVisibility(View.VISIBLE);
                    holder.durationView.setText(getContext().getResources().getString(R.string.duration) + " " + vPref.getTimestamp());
                } else {
                    holder.durationView.setVisibility(View.GONE);
                }

                holder.imageView.setDefaultImageResId(R.drawable.defaultequip);
                holder.imageView.setImageUrl(vPref.getImageUrl(), imageLoader);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.requestLayout();
                holder.imageView.setLayoutParams(params);
                holder.imageView.setPadding(5, 5, 5, 5);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (FeatureFlags.enabled) Log.i("EquipmentsAdapter", "GETVIEW: " + view);
        // Delegating here makes the closed selection and the open list look the same.
        return getDropDownView(position, view, parent);
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new EquipmentDropdownFilter();
        }
        return filter;
    }

    private class EquipmentDropdownFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence prefix) {
            // Runs on a worker thread under the Filter contract; it builds results without
            // touching the shown list, which publishResults swaps in on the UI thread.
            Filter.FilterResults results = new Filter.FilterResults();

            if (allEquipments == null) {
                allEquipments = new ArrayList<>(equipments); // keeps the original data for later filtering
            }

            ArrayList<Vehicle> filteredEquipments = new ArrayList<>();

            if (prefix == null || prefix.length() == 0) {
                // No filter implemented we return all the list
                results.values = allEquipments;
                results.count = allEquipments.size();
                if (FeatureFlags.enabled) Log.i("EquipmentsAdapter", "RESULT SIZE0: " + results.count);
            } else {
                // We perform filtering operation
                String searchStr = prefix.toString().toLowerCase();

                // Case-insensitive substring match on driver or brand: typing "ab" or "AB" keeps a
                // vehicle whose brand contains "Cab", whatever its driver.
                for (int i = 0; i < allEquipments.size(); i++) {
                    Vehicle per = allEquipments.get(i);
                    if (per.getDriver().toLowerCase().contains(searchStr.toString()) || per.getBrand().toLowerCase().contains(searchStr.toString())) {
                        filteredEquipments.add(per);
                    }
                }

                results.values = filteredEquipments;
                results.count = filteredEquipments.size();
                if (FeatureFlags.enabled) Log.i("EquipmentsAdapter", "RESULT SIZE: " + results.count);
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // With no matches the adapter is invalidated but equipments keeps its previous
            // contents.
            if(results.count == 0)
            { notifyDataSetInvalidated(); }
            else
            {
                // The cast is unchecked; values is always one of the two ArrayLists built in
                // performFiltering.
                equipments = (ArrayList<Vehicle>)results.values;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Static, so holders do not keep the adapter alive; fields are filled once per inflated view.
     */
    private static class ViewHolder {
        AppCompatTextView nameView, brandView, distanceView, durationView;
        NetworkImageView imageView;
    }
}
