/*
 * Binds DrawerItem rows into a RecyclerView and reports clicks through OnItemSelectedListener. A
 * click does not move the highlight itself: the owner must call setSelectedPosition, which rebinds
 * every row so the old and the new selected rows both update.
 */
package com.alletec.frotasoft;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the navigation drawer rows (layout drawer_row), each a title with its icon on the left.
 * A click on a row passes its position to the listener. The selected row gets a grey background.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
    private List<DrawerItem> items;
    private OnItemSelectedListener listener;
    /**
     * Row 0 is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = 0;

    public DrawerAdapter(List<DrawerItem> items) {
        this.items = items;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
        return new DrawerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        DrawerItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        // Both the selected state and the background are set on every bind, since a recycled view
        // keeps what an earlier row left.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Not static, so a click reaches the adapter's current listener.
     */
    public class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.drawerRowText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes while the row is being removed or the adapter's data waits for a
            // layout; such clicks, and clicks with no listener set, are dropped.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemSelected(position);
            }
        }
    }
}
