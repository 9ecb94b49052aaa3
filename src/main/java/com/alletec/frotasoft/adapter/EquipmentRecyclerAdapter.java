/*
 * Binds Vehicle rows in a RecyclerView and narrows them by driver or brand text. onBindViewHolder
 * picks one of three row forms: the locate-all entry, a lock-enabled vehicle with status text,
 * lock icon and colored image border, or a plain vehicle with name, brand and image. equipments
 * holds what is shown and allEquipments the full list captured on the first filter pass. Clicks
 * and long presses on a row go to the listener field with the holder's current adapter position.
 */
package com.alletec.frotasoft.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alletec.frotasoft.CircularNetworkImageView;
import com.alletec.frotasoft.ImageLoaderManager;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.SessionHelper;

import java.util.ArrayList;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * This is the RecyclerView counterpart of the dropdown adapter. It adds lock status for lock-enabled
 * vehicles and uses the same driver or brand filter.
 */
public class EquipmentRecyclerAdapter extends RecyclerView.Adapter<EquipmentRecyclerAdapter.EquipmentViewHolder> implements Filterable{
    /**
     * Each adapter keeps its own listener, so a closed screen is not held by a static field. It
     * must be set before any row is clicked or long-pressed.
     */
    private OnItemClickListener listener;

    /**
     * Rows currently shown; starts as the caller's list and is swapped for filter results.
     */
    private ArrayList<Vehicle> equipments;
    private Context context;
    private ImageLoader imageLoader;
    private Filter filter;

    /**
     * Copy of equipments made on the first filter pass and searched by every later one; stays null
     * until then.
     */
    private ArrayList<Vehicle> allEquipments;

    /**
     * Keeps the caller's list by reference and takes the shared ImageLoader once for all rows.
     */
    public EquipmentRecyclerAdapter(Context context, ArrayList<Vehicle> equipments) {
        new SessionHelper();
        this.equipments = equipments;
        setContext(context);
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();
        this.getFilter();
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new EquipmentRecyclerFilter();
        }
        return filter;
    }

    /**
     * Returns the vehicle at a position in the currently shown, possibly filtered, list; it throws
     * for a position outside it, such as -1.
     */
    public Object getItemAt(int position) {
        return equipments.get(position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(EquipmentViewHolder holder, int position) {
        // Every branch sets the content or visibility of name, brand, image, status and lock icon,
        // since the holder may have last shown another row form.
        Vehicle vPref = equipments.get(position);
        // 100 by 100 pixels, applied to the image for lock-enabled vehicles only.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);

        // For the locate-all entry brand, image, status and lock icon are hidden, and the name is
        // its own, not whatever this holder last showed.
        if (vPref.getDriver().equals(context.getResources().getString(R.string.string_locate_all))) {
            holder.brandView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.nameView.setText(vPref.getDriver());
            holder.statusView.setVisibility(View.GONE);
            holder.lockedIcon.setImageDrawable(null);
        } else if (vPref.getLockEnabled()) {
            holder.nameView.setText(vPref.getDriver());
            holder.brandView.setText(vPref.getBrand() + " " + vPref.getPlate());
            holder.brandView.setVisibility(View.VISIBLE);

            // The locked flag picks the locked icon with red text. Otherwise the row shows the
            // unlocked icon with green text.
            if (vPref.getLocked()) {
                holder.lockedIcon.setImageResource(R.drawable.locked);
                holder.statusView.setText(context.getResources().getString(R.string.equiplocked).toUpperCase());
                holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
                holder.statusView.setVisibility(View.VISIBLE);
            }
            else {
                holder.lockedIcon.setImageResource(R.drawable.unlocked);
                holder.statusView.setText(context.getResources().getString(R.string.equipunlocked).toUpperCase());
                holder.statusView.setTextColor(context.getResources().getColor(R.color.green));
                holder.statusView.setVisibility(View.VISIBLE);
            }

            // An event equal to the upper-cased locked or unlocked string overrides the label and
            // starts an endless blink. Alpha runs 0 to 1 in 500 ms and then reverses, so one full
            // pulse takes 1 s. An empty event never matches.
            // A blink this holder showed for an earlier row stops first.
            holder.statusView.clearAnimation();
            // When the event matches neither upper-cased string, the status keeps the label set
            // from the locked flag and no blink runs, since clearAnimation above stopped any old
            // one.
            if (!vPref.getEvent().isEmpty() && vPref.getEvent().equals(context.getResources().getString(R.string.equiplocked).toUpperCase())) {
                holder.statusView.setText(vPref.getEvent().toUpperCase());
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
                holder.lockedIcon.setImageResource(R.drawable.locked);
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                // The 2 ms offset delays the start; REVERSE with INFINITE repeats fades the text
                // in and out until clearAnimation runs on a later bind.
                anim.setStartOffset(2);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                holder.statusView.startAnimation(anim);
            }
            else if(!vPref.getEvent().isEmpty() && vPref.getEvent().equals(context.getResources().getString(R.string.equipunlocked).toUpperCase())){
                holder.lockedIcon.setImageResource(R.drawable.unlocked);
                holder.statusView.setText(vPref.getEvent().toUpperCase());
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.green));
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                anim.setStartOffset(2);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                holder.statusView.startAnimation(anim);
            }
            // Green when speed and heading are both above 0, orange for speed 0 with heading above
            // 0, red otherwise; speed 30 with heading 0 gives red.
            if (vPref.getSpeed() > 0 && vPref.getHeading() > 0) {
                holder.imageView.setBackgroundResource(R.drawable.border_image_green);
            } else if (vPref.getSpeed() == 0 && vPref.getHeading() > 0) {
                holder.imageView.setBackgroundResource(R.drawable.border_image_orange);
            } else {
                holder.imageView.setBackgroundResource(R.drawable.border_image_red);
            }

            holder.imageView.setDefaultImageResId(R.drawable.defaultequip);
            holder.imageView.setImageUrl(vPref.getImageUrl(), imageLoader);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.requestLayout();
            // Sets the image to the 100 by 100 size with 5 pixels of padding on each side, so the
            // border drawable shows around the picture.
            holder.imageView.setLayoutParams(params);
            holder.imageView.setPadding(5, 5, 5, 5);

            // Tablets, as marked by the isTablet resource, get 24 sp status text against 16 sp
            // elsewhere; both use bold and a 48 by 48 pixel lock icon.
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                holder.statusView.setTextSize(24);
                holder.statusView.setTypeface(null, Typeface.BOLD);
                // The icon's layout params are changed in place, which the view does not notice,
                // so requestLayout below is needed for the new size to apply.
                holder.lockedIcon.getLayoutParams().height = 48;
                holder.lockedIcon.getLayoutParams().width = 48;
                holder.lockedIcon.requestLayout();
            }
            else {
                holder.statusView.setTextSize(16);
                holder.statusView.setTypeface(null, Typeface.BOLD);
                holder.lockedIcon.getLayoutParams().height = 48;
                holder.lockedIcon.getLayoutParams().width = 48;
                holder.lockedIcon.requestLayout();
            }
        } else {
            // Rows without lock show name, brand and image, and hide the status line and the lock
            // icon.
            holder.statusView.setVisibility(View.GONE);
            holder.nameView.setText(vPref.getDriver());
            holder.brandView.setText(vPref.getBrand() + " " + vPref.getPlate());
            holder.brandView.setVisibility(View.VISIBLE);
            holder.imageView.setDefaultImageResId(R.drawable.defaultequip);
            holder.imageView.setImageUrl(vPref.getImageUrl(), imageLoader);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.lockedIcon.setImageDrawable(null);
        }
    }

    @Override
    public EquipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row the RecyclerView's layout params
        // without attaching it; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_item_phone, parent, false);
        return new EquipmentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Counts the current, possibly filtered, list.
        return equipments.size();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    /**
     * Inner rather than static so that its click handlers can reach the adapter's listener field.
     */
    public class EquipmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {

        AppCompatTextView nameView, brandView, statusView, statusTextView;
        NetworkImageView imageView;
        ImageView lockedIcon;

        public EquipmentViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            nameView = (AppCompatTextView) view.findViewById(R.id.equipmentNameItem);
            brandView = (AppCompatTextView) view.findViewById(R.id.equipmentBrandItem);
            statusView = (AppCompatTextView) view.findViewById(R.id.equipmentStatusItem);
            // Starts hidden and is shown only by the lock-enabled branch of onBindViewHolder.
            statusView.setVisibility(View.GONE);
            // Nothing else in this adapter reads or shows this view, so it stays hidden.
            statusTextView = (AppCompatTextView) view.findViewById(R.id.equipmentStatusItemTxt);
            statusTextView.setVisibility(View.GONE);
            imageView = (CircularNetworkImageView) view.findViewById(R.id.equipmentImageView);
            lockedIcon = view.findViewById(R.id.lockedImage);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the adapter's current data, or
            // RecyclerView.NO_POSITION (-1) while an update is pending; that value is passed on
            // unchecked.
            listener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so onClick does not also fire when the
            // touch ends.
            listener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    /**
     * Same search as the dropdown adapter's filter: case-insensitive substring on driver or brand
     * over the allEquipments snapshot.
     */
    private class EquipmentRecyclerFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence prefix) {
            Filter.FilterResults results = new Filter.FilterResults();

            // Runs on a worker thread, so the first pass copies equipments there; an empty prefix
            // returns the whole snapshot.
            if (allEquipments == null) {
                allEquipments = new ArrayList<>(equipments); // keeps the original data for later filtering
            }

            ArrayList<Vehicle> filteredEquipments = new ArrayList<>();

            if (prefix == null || prefix.length() == 0) {
                // No filter implemented we return all the list
                results.values = allEquipments;
                results.count = allEquipments.size();
            } else {
                // We perform filtering operation
                String searchStr = prefix.toString().toLowerCase();

                // For example prefix "AB" is lowercased to "ab" and keeps any vehicle whose driver
                // or brand contains ab, such as a brand "Cab".
                for (int i = 0; i < allEquipments.size(); i++) {
                    Vehicle per = allEquipments.get(i);
                    if (per.getDriver().toLowerCase().contains(searchStr.toString()) || per.getBrand().toLowerCase().contains(searchStr.toString())) {
                        filteredEquipments.add(per);
                    }
                }

                results.values = filteredEquipments;
                results.count = filteredEquipments.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // A search with no matches changes nothing, so the list keeps the previous results;
            // results from this filter are always ArrayLists, so the cast holds.
            if(results.count != 0) {
                equipments = (ArrayList<Vehicle>)results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Both callbacks receive the adapter position and the row view; a long press calls only
     * onItemLongClick.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }
}
