// Stand-in for android-maps-utils' IconGenerator: makes a plain bitmap holding the text (black on white), no bubble.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The library's IconGenerator also has setStyle, setColor and setContentView to shape the icon;
 * this stub has only makeIcon.
 */
public class IconGenerator {

    private final Context context;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public Bitmap makeIcon(CharSequence text) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * density);
        String label = text == null ? "" : text.toString();
        int padding = Math.round(4 * density);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(label)) + 2 * padding);
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(label, padding, padding - metrics.ascent, paint);
        return bitmap;
    }
}
