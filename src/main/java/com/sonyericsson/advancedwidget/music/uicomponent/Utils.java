/*
 * Static helpers that decode drawable resources into bitmaps with density scaling, shrink bitmaps
 * by per-axis factors, pick a text size that fits a width, build degree strings and produce
 * pseudo-random floats. The densities set through setScreenDensity and setBitmapDensity are static
 * state shared by every decodeResource overload, so they should be set before decoding; until then
 * both are 0. The scale-factor variants read the same static current scale that
 * getCurrentScaleFactor returns.
 */
package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Static helpers for bitmap scaling, text sizing and formatting.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static boolean DEBUG_PRINT;

    private static final String TIME_24HOURFORMAT = new String(
            new char[] {'k', 'k', ':', 'm', 'm'});
    private static final String TIME_12HOURFORMAT = new String(
            new char[] {'h', ':', 'm', 'm', ' ', 'A', 'A'});

    private static float mCurrentScale;

    private static long sRnd = SystemClock.uptimeMillis();

    private static int bitmapMemory;

    private static int sScreenDensity;

    private static int sBitmapDensity;


    /**
     * Returns min when f is below it, max when f is above it, otherwise f; for example clamp(5, 0,
     * 3) gives 3.
     */
    private static final float clamp(final float f, final float min, final float max) {
        float temp = f;
        if (f < min) {
            temp = min;
        } else if (f > max) {
            temp = max;
        }
        return temp;
    }

    public static Bitmap createScaledBitmap(final Bitmap source, final float scale) {
        // Dimensions are rounded, not truncated: scale 0.5 on a 101 px wide bitmap gives a width
        // of Math.round(50.5) = 51.
        return Bitmap.createScaledBitmap(source, Math.round(scale * source.getWidth()),
                Math.round(scale * source.getHeight()), true);
    }

    private static Bitmap scaleBitmapIfNeeded(final Bitmap bitmap, final float xScale,
            final float yScale) {
        Bitmap b = bitmap;
        // Factors of 1 or more return the same instance untouched. If only one factor is below 1,
        // both axes are resized, so x 0.5 and y 2 turn 100x100 into 50x200. The int cast
        // truncates: 0.75 * 99 = 74.25 becomes 74.
        if (xScale < 1.0f || yScale < 1.0f) {
            b = Bitmap.createScaledBitmap(bitmap, (int) (xScale * bitmap.getWidth()),
                    (int) (yScale * bitmap.getHeight()), true);
        }
        return b;
    }

    public static Bitmap decodeResource(final Resources res, final int resId, final float scale) {
        return decodeResource(res, resId, scale, null);
    }

    public static Bitmap decodeResource(final Resources res, final int resId, final float scale,
            final Options opts) {
        // The bitmap density is divided by scale for this one decode, which multiplies
        // BitmapFactory's inTargetDensity/inDensity ratio by scale. For example, 240 with scale 2
        // becomes 120, so the image decodes at twice its size on a 240 dpi screen. The old value
        // is restored afterwards so later decodes are unaffected.
        int previous = sBitmapDensity;
        sBitmapDensity = Math.round(sBitmapDensity / scale);
        Bitmap ret = decodeResource(res, resId, opts);
        sBitmapDensity = previous;

        return ret;
    }

    /**
     * Default options reused whenever a caller passes null. Its density fields are overwritten on
     * every decode.
     */
    private static Options sOptions = new Options();

    public static Bitmap decodeResource(final Resources res, final int resId) {
        return decodeResource(res, resId, null);
    }

    public static Bitmap decodeResource(final Resources res, final int resId, Options opts) {
        if (opts == null) {
            opts = sOptions;
        }
        // Options passed in by a caller are modified in place as well.
        opts.inDensity = sBitmapDensity;
        opts.inTargetDensity = sScreenDensity;
        return BitmapFactory.decodeResource(res, resId, opts);
    }

    /**
     * Method to load a resource and scale it down according to the current
     * scale factor
     * 
     * @param res The resources object containing the image data
     * @param resourceId The resource id of the image data
     * @return The scaled bitmap
     */
    public static Bitmap loadScaledBitmap(final Resources res, final int resourceId) {
        return loadScaledBitmapIfNeeded(res, resourceId, mCurrentScale, mCurrentScale);
    }

    public static Bitmap loadScaledBitmapIfNeeded(final Resources res, final int resId,
            final float xFactor, final float yFactor) {
        // Decodes with BitmapFactory's default options, not the static densities, and then only
        // shrinks.
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        return Utils.scaleBitmapIfNeeded(src, xFactor, yFactor);
    }

    public static void resetMemoryCounter() {
        bitmapMemory = 0;
    }

    public static Bitmap rescaleBitmap(final Bitmap bitmap) {
        return rescaleBitmapIfNeeded(bitmap, mCurrentScale, mCurrentScale);
    }

    public static Bitmap rescaleBitmapIfNeeded(final Bitmap bitmap, final float xFactor,
            final float yFactor) {
        return scaleBitmapIfNeeded(bitmap, xFactor, yFactor);
    }

    public static void saveBitmap(final Context context, final Bitmap bitmap) {
        saveBitmap(context, bitmap, "saved");
    }

    public static void saveBitmap(final Context context, final Bitmap bitmap, final String name) {
        File file = context.getExternalCacheDir();
        // The millisecond timestamp keeps repeated saves under the same name from overwriting each
        // other. If the file cannot be created, only a warning is logged.
        String filename = name + System.currentTimeMillis() + ".png";
        File out = new File(file, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Unable to create file: " + filename);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public static float getTextSizeToFit(final String txt, final float start, final float finish,
            final float width) {
        Paint testSizePaint = new Paint();
        float textSize = start;

        // Steps down by 1 from start and returns the first size whose measured width fits. finish
        // itself is never measured. With start 20 and finish 12, sizes 20 down to 13 are tried and
        // 12 is returned if none fits. A start at or below finish returns finish at once.
        while (textSize > finish) {
            testSizePaint.setTextSize(textSize);
            float paintSize = testSizePaint.measureText(txt);
            if (paintSize <= width) {
                return textSize;
            }
            textSize -= 1.0f;
        }
        return finish;
    }

    public static float getWideScaleFactor() {
        // Returns 2.0 only when the screen density equals DENSITY_MEDIUM, and 1.33 for every other
        // density, including an unset 0.
        return sScreenDensity == DisplayMetrics.DENSITY_MEDIUM ? 2.0f : 1.33f;
    }

    public static void setScreenDensity(final int screenDensity) {
        sScreenDensity = screenDensity;
    }

    /**
     * The result is not clamped: pct 0 gives x1, 1 gives x2, and lerp(10, 20, 0.25) = 12.5.
     */
    public static final float lerp(final float x1, final float x2, final float pct) {
        return x1 + pct * (x2 - x1);
    }

    public static int getScreenDensity() {
        return sScreenDensity;
    }

    public static void setBitmapDensity(final int bitmapDensity) {
        sBitmapDensity = bitmapDensity;
    }

    public static String getDegreeString(final int degree) {
        return degree + getDegreeSign();
    }

    public static String getCenteredDegreeString(final int degree) {
        // The two leading spaces are part of the returned text.
        return "  " + degree + getDegreeSign();
    }

    public static String getDegreeSign() {
        return Character.toString('\u00B0');
    }

    public static float getCurrentScaleFactor() {
        return mCurrentScale;
    }

    public static final float rnd() {
        // Xorshift generator, result mapped to [0, 1)
        sRnd ^= (sRnd << 21);
        // Each call updates the shared static seed, so the sequence depends on the order of calls
        // across all callers.
        sRnd ^= (sRnd >>> 35);
        sRnd ^= (sRnd << 4);
        // Masking with Long.MAX_VALUE clears the sign bit, so the product is never negative.
        return (Long.MAX_VALUE & sRnd) * 1.0842022e-19f;
    }

}
