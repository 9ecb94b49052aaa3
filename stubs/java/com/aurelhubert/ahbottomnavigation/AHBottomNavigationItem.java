// Stand-in for AHBottomNavigation's item: a tab's title, icon and colour resources (the stand-in shows the title only).
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;

public class AHBottomNavigationItem {

    private final int titleRes;
    private final int drawableRes;
    private final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    /**
     * Only the title is readable; the library's item also returns its icon and colour.
     */
    public String getTitle(Context context) {
        return context.getString(titleRes);
    }
}
