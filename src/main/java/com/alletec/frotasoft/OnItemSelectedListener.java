/*
 * Implemented by the drawer's owner; DrawerAdapter calls it on row clicks.
 */
package com.alletec.frotasoft;

/**
 * Told which navigation drawer row was picked. The position follows the order of
 * NavigationDrawerFragment.getMenuItems.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int position);
}
