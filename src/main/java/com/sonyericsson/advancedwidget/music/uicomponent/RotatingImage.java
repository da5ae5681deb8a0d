package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * RotatingImage is a component that wraps a {@link Bitmap} and draws it
 * rotated around its X, Y and Z axis as the components content.
 */
public class RotatingImage extends Component {

    /**
     * Not copied. The size is read from this bitmap on every getWidth and getHeight call.
     */
    protected Bitmap image;
    private Camera mCamera;
    private Matrix mMatrix;
    protected float mScalingX;
    protected float mScalingY;
    /**
     * Rotation angles in degrees, as Camera's rotate methods take them. They take effect on the
     * next draw.
     */
    private float mXAxisRotation;
    private float mYAxisRotation;
    private float mZAxisRotation;

    /**
     * Create a new Image with the specified bitmap.
     * 
     * @param bitmap
     *            the bitmap to use as content for this image
     */
    public RotatingImage(final Bitmap bitmap) {
        this(bitmap, null);
    }

    /**
     * Create a new Image with the specified bitmap.
     * 
     * @param image
     *            the bitmap to use as content for this image
     * @param name
     *            not used
     * 
     */
    public RotatingImage(final Bitmap image, final String name) {
        // The name argument is ignored, so this component is always unnamed.
        super();
        this.image = image;
        mCamera = new Camera();
        mMatrix = new Matrix();
        setScaling(1.0f, 1.0f);
    }

    /**
     * Retrieves the total height of this Image taking into account how it is
     * scaled.
     * 
     * {@inheritDoc}
     */
    @Override
    public float getHeight() {
        // A null image makes this throw NullPointerException, whereas getWidth returns 0 in that
        // case.
        return (image.getHeight() + mPadding.top + mPadding.bottom) * mScalingY;
    }

    public Bitmap getImage() {
        return image;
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
        // Any exception, including a null image, prints a stack trace and gives a width of 0.
        try {
            return (image.getWidth() + mPadding.left + mPadding.right) * mScalingX;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    public float getXAxisRotation() {
        return mXAxisRotation;
    }

    public float getYAxisRotation() {
        return mYAxisRotation;
    }

    public float getZAxisRotation() {
        return mZAxisRotation;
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
     * Draws the bitmap that this Image wraps, rotated around its center.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas, float offx, float offy) {
        // save and restore keep the camera's rotations from building up across frames. The
        // rotations are applied in Z, Y, X order.
        mCamera.save();
        mCamera.rotateZ(mZAxisRotation);
        mCamera.rotateY(mYAxisRotation);
        mCamera.rotateX(mXAxisRotation);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        // The camera rotates about the origin, so the centre is moved to the origin first and then
        // back out to the offset. Example: width 100 and offx 20 give -50 before and +70 after.
        mMatrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        mMatrix.postTranslate(offx + getWidth() / 2, offy + getHeight() / 2);

        if (mScalingX != 1.0f || mScalingY != 1.0f) {
            // preScale maps the bitmap before the centring translation, so it scales the bitmap
            // itself. The matrix is rebuilt from the camera every frame, so the scale is never
            // applied twice.
            mMatrix.preScale(mScalingX, mScalingY);
        }
        canvas.drawBitmap(image, mMatrix, mPaint);
    }

    public void setFiltering(final boolean enabled) {
        mPaint.setFilterBitmap(enabled);
    }

    public void setImage(final Bitmap image) {
        this.image = image;
    }

    public void setRotation(final float xAxis, final float yAxis, final float zAxis) {
        mXAxisRotation = xAxis;
        mYAxisRotation = yAxis;
        mZAxisRotation = zAxis;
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
        setScaling(1.0f, 1.0f);
        // Scaling is reset first so the division uses the unscaled size, which here includes the
        // padding. A size of 0 gives Infinity or NaN.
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
        mScalingX = scaleX;
        mScalingY = scaleY;
    }

}
