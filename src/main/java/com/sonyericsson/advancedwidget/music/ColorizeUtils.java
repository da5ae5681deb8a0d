package com.sonyericsson.advancedwidget.music;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

/**
 * Utility class for application color.
 */
public class ColorizeUtils {

    /**
     * A factory method that creates a bitmap.
     * @param res The resource.
     * @param resId The resource id of the bitmap.
     * @param color The theme color.
     * @return The bitmap.
     */
    public static Bitmap createColorizedBitmap(final Resources res, final int resId, final int color) {
        // Returns a new ARGB_8888 bitmap the same size as the decoded resource.
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);

        Paint p = new Paint();
        // LightingColorFilter multiplies each RGB channel by the matching channel of color / 255
        // and adds nothing. White areas take the theme color, black stays black, and alpha is
        // kept.
        ColorFilter filter = new LightingColorFilter(color, 0x00000000);

        p.setColorFilter(filter);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, 0, 0, p);

        return dst;
    }

    /**
     * Gets the theme color.
     * @param res The resource.
     * @return The application color.
     */
    public static int getThemeColor(final Resources res) {
        return res.getColor(0x02060000);
    }
}
