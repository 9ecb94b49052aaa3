/*
 * Draws a divider over each item of a RecyclerView after the items are drawn, inside the bottom
 * edge of every attached child and between the list's side paddings.
 */
package com.alletec.frotasoft;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin grey line (1dp) along the bottom edge of each list item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int height;

    public DividerItemDecoration(Resources resources) {
        paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
        // One dp in pixels, never below 1: density 0.75 gives 1, and 2.625 gives 3.
        height = Math.max(1, Math.round(resources.getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom();
            // The bar lies inside the child, ending at its bottom, so item offsets need no change.
            canvas.drawRect(left, bottom - height, right, bottom, paint);
        }
    }
}
