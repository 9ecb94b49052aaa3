/*
 * Renders each Vehicle as a row with driver name, brand and plate, two detail lines with fallbacks
 * and a network image with a colored border. getView reuses a recycled view when given one and
 * sets every field on each call, so no value from a previous vehicle remains. Images load through
 * the ImageLoader taken once from the ImageLoaderManager singleton, and the stored context
 * supplies the label strings.
 */
package com.alletec.frotasoft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alletec.frotasoft.CircularNetworkImageView;
import com.alletec.frotasoft.ImageLoaderManager;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.SessionHelper;

import java.util.ArrayList;

import com.android.volley.toolbox.ImageLoader;

public class EquipmentAdapter extends BaseAdapter {
    private final ArrayList<Vehicle> equipments;
    private Context context;
    private ImageLoader imageLoader;

    /**
     * The list is kept by reference. The context must be set before any row with a GPS date or
     * timestamp is drawn, because only those branches read its resources.
     */
    public EquipmentAdapter(Context context, ArrayList<Vehicle> equipments) {
        new SessionHelper();
        this.equipments = equipments;
        setContext(context);
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();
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
    public View getView(int position, View view, ViewGroup parent) {
        Vehicle vPref = equipments.get(position);

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.equipment_item, null);
        }

        AppCompatTextView textViewName = (AppCompatTextView) view.findViewById(R.id.equipmentNameItem);
        textViewName.setText(vPref.getDriver());

        AppCompatTextView textViewBrand = (AppCompatTextView) view.findViewById(R.id.equipmentBrandItem);
        textViewBrand.setText(vPref.getBrand()+" "+ vPref.getPlate());

        AppCompatTextView textViewDistance = (AppCompatTextView) view.findViewById(R.id.equipmentDate);
        // An empty GPS date falls back to make and model; otherwise the line shows the distance
        // label, a space, the GPS date value and the km string with no space before it.
        if (vPref.getGpsDate().isEmpty()) {
            textViewDistance.setText(vPref.getMake()+" "+vPref.getModel());
        } else {
            textViewDistance.setText(getContext().getResources().getString(R.string.distance) + " "+ vPref.getGpsDate() + getContext().getResources().getString(R.string.km));
        }

        AppCompatTextView textViewDuration = (AppCompatTextView) view.findViewById(R.id.equipmentLocationText);
        if (vPref.getTimestamp().isEmpty()) {
            textViewDuration.setText(vPref.getColor());
        } else {
            textViewDuration.setText(getContext().getResources().getString(R.string.duration) + " "+vPref.getTimestamp());
        }

        CircularNetworkImageView imageView = (CircularNetworkImageView) view.findViewById(R.id.equipmentImageView);

        // Speed and heading both above 0 give green, speed 0 with heading above 0 gives orange,
        // all else red; speed 0 with heading 90 is orange, speed 40 with heading 0 is red.
        if(vPref.getSpeed() > 0 && vPref.getHeading() > 0){
            imageView.setBackgroundResource(R.drawable.border_image_green);
        } else if(vPref.getSpeed() == 0 && vPref.getHeading() > 0){
            imageView.setBackgroundResource(R.drawable.border_image_orange);
        } else {
            imageView.setBackgroundResource(R.drawable.border_image_red);
        }

        // The default image shows until the URL loads; 5 pixels of padding per side let the border
        // background show around the picture.
        imageView.setDefaultImageResId(R.drawable.defaultequip);
        imageView.setImageUrl(vPref.getImageUrl(), imageLoader);
        imageView.setPadding(5,5,5,5);

        return view;
    }
}
