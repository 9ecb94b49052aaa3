// Replacement for AHBottomNavigation (not served here): a horizontal LinearLayout showing each item as a plain Button with
// its title; a click selects the tab through the OnTabSelectedListener. The colour and title setters only style: no-ops.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        /** @return true if the tab may become the selected one */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        refresh();
    }

    public void removeAllItems() {
        items.clear();
        currentItem = 0;
        refresh();
    }

    /** Makes the buttons again from the items. */
    public void refresh() {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(items.get(i).getTitle(getContext()));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    /** Selects the tab as a click on it would, calling the listener. */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        boolean wasSelected = position == currentItem;
        if (tabSelectedListener == null || tabSelectedListener.onTabSelected(position, wasSelected)) {
            // Only the index changes here; no button is drawn as selected, whereas the library's
            // bar highlights the current tab.
            currentItem = position;
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    /** Slides the bar out below its bottom edge (at once). */
    public void hideBottomNavigation(boolean withAnimation) {
        setTranslationY(getHeight());
    }

    /** Brings the bar back into place (at once). */
    public void restoreBottomNavigation(boolean withAnimation) {
        setTranslationY(0);
    }

    public void setDefaultBackgroundColor(int color) {
    }

    public void setAccentColor(int color) {
    }

    public void setInactiveColor(int color) {
    }

    public void setForceTint(boolean forceTint) {
    }

    public void setTitleState(TitleState titleState) {
    }
}
