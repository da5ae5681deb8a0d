package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Image is a component that in it's most basic form wraps a {@link Bitmap} and
 * draws that to the screen as the components content.
 */
public class Image extends Component {

    /**
     * The bitmap's own width and height become the stored, unscaled size of the component.
     */
    protected Bitmap mBitmap;
    /**
     * The scaling factors multiply the stored size in getWidth and getHeight, so every size query
     * reports the scaled value.
     */
    protected float mScalingX;
    protected float mScalingY;
    /**
     * Allocated once and reused by every scaled draw; setScale resets it each time, so earlier
     * transforms never accumulate.
     */
    protected final Matrix mMatrix;

    /**
     * Create a new Image that has no bitmap set.
     */
    public Image() {
        this(null, null);
    }

    /**
     * Create a new Image, the bitmap will be decoded from the resource.
     * 
     * @param res
     *            the Resources object containing the image data to load
     * @param id
     *            the resource id of the image to decode
     */
    public Image(final Resources res, final int id) {
        this(null, res, id);
    }

    /**
     * Create a new Image, the bitmap will be decoded from the resource.
     * 
     * @param res
     *            the Resources object containing the image data to load
     * @param id
     *            the resource id of the image to decode
     * @param opts
     *            the options to use when decoding the resource, can be null
     */
    public Image(final Resources res, final int id, final Options opts) {
        this(null, res, id, opts);
    }

    /**
     * Create a new Image with the specified bitmap.
     * 
     * @param bitmap
     *            the bitmap to use as content for this image, can be null
     */
    public Image(final Bitmap bitmap) {
        this(null, bitmap);
    }

    /**
     * Create a new Image but with no bitmap set.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     */
    public Image(final String name) {
        this(name, null);
    }

    /**
     * Create a new Image, the bitmap will be decoded from the resource.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param res
     *            the Resources object containing the image data to load
     * @param id
     *            the resource id of the image to decode
     */
    public Image(final String name, final Resources res, final int id) {
        this(name, Utils.decodeResource(res, id));
    }

    /**
     * Create a new Image, the bitmap will be decoded from the resource.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param res
     *            the Resources object containing the image data to load
     * @param id
     *            the resource id of the image to decode
     * @param opts
     *            the options to use when decoding the resource, can e null
     */
    public Image(final String name, final Resources res, final int id, final Options opts) {
        this(name, Utils.decodeResource(res, id, opts));
    }

    /**
     * Create a new Image with the specified bitmap.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param bitmap
     *            the bitmap to use as content for this image, can be null
     */
    public Image(final String name, final Bitmap bitmap) {
        // setBitmap runs before mMatrix is assigned, and subclasses may override it. A null bitmap
        // here leaves the size at Component's default.
        super(name);
        setBitmap(bitmap);
        // Scaling is reset to 1 after the bitmap, so the size taken from the bitmap is reported
        // unscaled at first.
        setScaling(1.0f, 1.0f);
        mMatrix = new Matrix();
    }

    /**
     * If this Image wraps a bitmap, that bitmap is returned. If this Image has
     * no bitmap, null is returned.
     * 
     * @return the bitmap of this Image or null
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Retrieves the total height of this Image taking into account how it is
     * scaled.
     * 
     * {@inheritDoc}
     */
    @Override
    public float getHeight() {
        // Example: a bitmap 40 px high with a Y scaling of 1.5 reports a height of 60.
        return super.getHeight() * mScalingY;
    }

    /**
     * Returns the scaling factor of the X axis
     * 
     * @return the scaling factor (1.0f = no scaling)
     * @see #setScaling(float, float)
     */
    public float getScalingX() {
        return mScalingX;
    }

    /**
     * Returns the scaling factor of the Y axis
     * 
     * @return the scaling factor (1.0f = no scaling)
     * @see #setScaling(float, float)
     */
    public float getScalingY() {
        return mScalingY;
    }

    /**
     * Retrieves the total width of this Image taking into account how it is
     * scaled.
     * 
     * {@inheritDoc}
     */
    @Override
    public float getWidth() {
        return super.getWidth() * mScalingX;
    }

    /**
     * Checks if this components content bitmap will be filtered.<br>
     * Filtering will redice aliasing when the content of it's bitmap is being
     * transformed (moved, scaled etc).
     * 
     * @return true if the content bitmap is filtered
     */
    public boolean isFiltering() {
        return mPaint.isFilterBitmap();
    }

    /**
     * Draws the bitmap that this Image wraps. If {@link #getBitmap()} is null
     * no drawing will occur.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas, float offx, float offy) {
        if (mBitmap != null) {
            // Without scaling, the bitmap is drawn directly at the offset and the matrix is left
            // untouched.
            if (mScalingX == 1.0f && mScalingY == 1.0f) {
                canvas.drawBitmap(mBitmap, offx, offy, mPaint);
            } else {
                // setScale replaces the whole matrix, so nothing from an earlier frame carries
                // over.
                mMatrix.setScale(mScalingX, mScalingY);
                // postTranslate applies after the scale, so the offset stays in unscaled screen
                // pixels. The offset is already past the padding, as in the unscaled draw.
                mMatrix.postTranslate(offx, offy);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }
    }

    /**
     * Sets or replaces the content bitmap of this Image.
     * 
     * @param bitmap
     *            the bitmap to use for this Image
     */
    public void setBitmap(final Bitmap bitmap) {
        // The size follows the new bitmap's pixel dimensions and is set before mBitmap is
        // replaced.
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        } else if (mBitmap != null) {
            setSize(0.0f, 0.0f);
        }
        mBitmap = bitmap;
    }

    /**
     * Enables/disables filtering for this components content bitmap.<br>
     * Filtering will redice aliasing when the content of it's bitmap is being
     * transformed (moved, scaled etc).
     * 
     * @param enabled
     *            true if bitmap filtering is enabled for this Image
     */
    public void setFiltering(final boolean enabled) {
        mPaint.setFilterBitmap(enabled);
    }

    /**
     * Sets the scaled size of this Image in actual pixels taking into account
     * how it is scaled.
     * 
     * @param width
     *            the width to scale to
     * @param height
     *            the height to scale to
     */
    public void setScaledSize(final float width, final float height) {
        // Scaling is reset first so getWidth and getHeight below return the unscaled size.
        // Example: a 100 px wide bitmap and a width of 50 give a scaling of 0.5.
        setScaling(1.0f, 1.0f);
        // An unscaled size of 0 gives Infinity or NaN through float division rather than an
        // exception.
        setScaling(width / getWidth(), height / getHeight());
    }

    /**
     * Sets the scaling factor used for both the X and Y axis of this Image
     * 
     * @param scale
     *            the factor to scale the Image (1.0f = no scaling)
     * @see #setScaling(float, float)
     */
    public void setScaling(final float scale) {
        setScaling(scale, scale);
    }

    /**
     * Sets the scaling factor used for the X and Y axis of this Image
     * 
     * @param scaleX
     *            the factor to scale the Image on the X axis (1.0f = no
     *            scaling)
     * @param scaleY
     *            the factor to scale the Image on the Y axis (1.0f = no
     *            scaling)
     */
    public void setScaling(final float scaleX, final float scaleY) {
        // Values are not checked; 0 or negative factors are stored as given and multiply the
        // reported size.
        mScalingX = scaleX;
        mScalingY = scaleY;
    }

}
