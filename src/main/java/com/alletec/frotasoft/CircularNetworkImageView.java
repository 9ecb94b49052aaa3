/*
 * Clips a Volley network image to the largest circle centred in the view, and drops the layout
 * requests that setting an image would raise while the view has fixed sizes. setImageDrawable and
 * setImageResource raise settingImage around the super call, requestLayout consults it, and onDraw
 * rebuilds the circle from the current size on every draw.
 */
package com.alletec.frotasoft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView that shows its image as a circle, cut from the middle of the view. Its
 * size comes from the layout, so a new image asks for no new layout: a Spinner takes its selected
 * row off the window and back on at every layout, and the image reloaded then would otherwise ask
 * for another layout, every frame.
 */
public class CircularNetworkImageView extends NetworkImageView {

    /**
     * Reused by every onDraw, so drawing allocates no new Path.
     */
    private final Path circle = new Path();
    private boolean settingImage;

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        settingImage = true;
        super.setImageDrawable(drawable);
        settingImage = false;
    }

    @Override
    public void setImageResource(int resId) {
        settingImage = true;
        super.setImageResource(resId);
        settingImage = false;
    }

    @Override
    public void requestLayout() {
        // Layout goes through unless an image is being set and both sizes are fixed: MATCH_PARENT
        // and WRAP_CONTENT are negative, so such sizes, or absent params, still request layout.
        if (!settingImage || getLayoutParams() == null || getLayoutParams().width < 0 || getLayoutParams().height < 0) {
            super.requestLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // For a 100 by 60 view the circle sits at (50, 30) with radius 30, so the left and right
        // ends are cut off; save and restore keep the clip from reaching later drawing.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
