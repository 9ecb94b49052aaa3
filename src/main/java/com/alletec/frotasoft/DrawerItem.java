/*
 * Holds a drawer row's title and icon, set once in the constructor and read by DrawerAdapter on
 * each bind.
 */
package com.alletec.frotasoft;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: its title and its icon.
 */
public class DrawerItem {
    private String title;
    private Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
