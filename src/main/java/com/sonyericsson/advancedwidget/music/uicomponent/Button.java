package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

/**
 * A UI button. Can be instantiated with only a bitmap or with separate bitmaps for released and
 * pressed state. Failing to provide images or explicitly set size will result in a zero sized
 * button.
 */
public abstract class Button extends Image {

    /** The button state. */
    protected boolean mPressed;

    /** Image for released (idle) state. */
    protected Bitmap mReleasedImage;

    /** Image for pressed state. */
    protected Bitmap mPressedImage;

    /** Indicates if button is active at the moment, mainly used at touch event. */
    protected boolean mActive;

    /** Touch x position. */
    protected float mPressedX;

    /** Touch y position. */
    protected float mPressedY;

    /** Maximum allowed squared distance the touch may move from start. */
    protected int mTouchSlop2;

    /** Whether to disable release on click. */
    protected boolean mSkipReleaseOnClick;

    /** Touch padding on left side. */
    protected float mPadLeft;

    /** Touch padding on right side. */
    protected float mPadRight;

    /** Touch padding on top. */
    protected float mPadTop;

    /** Touch padding on bottom. */
    protected float mPadBottom;

    /**
     * Create a button without images and disregarding any touch slop.
     */
    public Button() {
        // A touch slop of -1 disables the slop check. Without images the button has zero size.
        this(null, null, -1);
    }

    /**
     * Create a button without images with the specified size.
     * @param width The width.
     * @param height The height.
     */
    public Button(float width, float height) {
        this(null, null, -1);
        // Size is set after construction, so it overrides the zero size that comes from having no
        // image.
        setSize(width, height);
    }

    /**
     * Create a button without images with the specified size.
     * @param width The width.
     * @param height The height.
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(float width, float height, int touchSlop) {
        this(null, null, touchSlop);
        setSize(width, height);
    }

    /**
     * Create a button without images, but a predefined touch slop.
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(int touchSlop) {
        this(null, null, touchSlop);
    }

    /**
     * Create a button. Button images may be null but then the button size is zero.
     * @param res The resource.
     * @param idReleased Resource identifier for the released (idle) state image.
     * @param idPressed Resource identified for the pressed state image.
     * @param options The options
     */
    public Button(Resources res, int idReleased, int idPressed, BitmapFactory.Options options) {
        this(res, idReleased, idPressed, options, -1);
    }

    /**
     * Create a button. Button images may be null but then the button size is zero.
     * @param res The resource.
     * @param idReleased Resource identifier for the released (idle) state image.
     * @param idPressed Resource identified for the pressed state image.
     * @param options The options
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(Resources res, int idReleased, int idPressed, BitmapFactory.Options options,
            int touchSlop) {
        this(
                Utils.decodeResource(res, idReleased, options),
                Utils.decodeResource(res, idPressed, options),
                touchSlop);
    }

    /**
     * Create a button with a single image for both pressed and released state.
     * @param res The resource.
     * @param id Resource identifier for the image.
     * @param options The options
     */
    public Button(Resources res, int id, BitmapFactory.Options options) {
        this(res, id, id, options, -1);
    }

    /**
     * Create a button with a single image for both pressed and released state.
     * @param res The resource.
     * @param id Resource identifier for the image.
     * @param options The options
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(Resources res, int id, BitmapFactory.Options options, int touchSlop) {
        this(res, id, id, options, touchSlop);
    }

    /**
     * Create a button with a single image for both pressed and released state.
     * @param image The image. May be null.
     */
    public Button(Bitmap image) {
        this(image, image, -1);
    }

    /**
     * Create a button with a single image and a predefined touch slop. The image is used for
     * both pressed and released state.
     * @param image The image. May be null.
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(Bitmap image, int touchSlop) {
        this(image, image, touchSlop);
    }

    /**
     * Create a button. Button images may be null but then the button size is zero.
     * @param idleImage Image for released (idle) state.
     * @param pressedImage Image for pressed state.
     */
    public Button(Bitmap idleImage, Bitmap pressedImage) {
        this(idleImage, pressedImage, -1);
    }

    /**
     * Create a button.
     * @param idleImage Image for released (idle) state.
     * @param pressedImage Image for pressed state.
     * @param touchSlop Touch slop to use. Negative value to disable.
     */
    public Button(Bitmap idleImage, Bitmap pressedImage, int touchSlop) {
        // mPressed starts false, so setStateImages shows the released image first.
        super(idleImage);
        setStateImages(idleImage, pressedImage);
        // Only non-negative values are squared, which keeps a negative value as the "disabled"
        // marker. For example, slop 8 is stored as 64. Values above 46340 overflow int when
        // squared.
        if (touchSlop >= 0) {
            // As we're interested in a circle range touch point distances is multiplied by itself
            touchSlop *= touchSlop;
        }
        mTouchSlop2 = touchSlop;
    }

    /**
     * Check if a point is within the button (which includes additional touch padding).
     * @param x Point x value.
     * @param y Point y value.
     * @return True if the point is within the button and any additional touch padding.
     */
    public boolean containsTouch(float x, float y) {
        // Padding grows the hit area on each side and both edges count as inside. For example,
        // with mScreenX 10, width 40 and 5 padding each side, x from 5 to 55 is accepted.
        float minX = mScreenX - mPadLeft;
        float minY = mScreenY - mPadTop;
        float maxX = mScreenX + getWidth() + mPadRight;
        float maxY = mScreenY + getHeight() + mPadBottom;

        return x >= minX && y >= minY && x <= maxX && y <= maxY;
    }

    /**
     * Get image for pressed state.
     * @return The image.
     */
    public Bitmap getPressedImage() {
        return mPressedImage;
    }

    /**
     * Get image for released state.
     * @return The image.
     */
    public Bitmap getReleasedImage() {
        return mReleasedImage;
    }

    /**
     * Get the current button state.
     * @return True if the button is pressed.
     */
    public boolean isPressed() {
        return mPressed;
    }

    /**
     * Callback for when the button is clicked. That is, release and touch over button.
     * @param x Touch x-coordinate.
     * @param y Touch y-coordinate.
     */
    abstract public void onClick(float x, float y);

    /**
     * Callback for when the button is pressed. Default implementation updates the image.
     *
     * @param x Touch x-coordinate.
     * @param y Touch y-coordinate.
     */
    public void onPress(float x, float y) {
        updateImage();
    }

    /**
     * Get callback for when the Button is released. Default implementation sets the release image.
     * @param x Touch x-coordinate.
     * @param y Touch y-coordinate.
     */
    public void onRelease(float x, float y) {
        updateImage();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event coordinates share the space of mScreenX and mScreenY. Callbacks get local
        // coordinates by subtracting them.
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // If we're deactivated, make sure to activate button if touch inside
            // button range, and save pressed coordinates.
            mActive = containsTouch(x, y);
            if (mActive) {
                mPressedX = x;
                mPressedY = y;
                setPressed(x - mScreenX, y - mScreenY, true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mActive) {
                // If touch slop disabled, simply check if touch is inside button range, and
                // set pressed state.
                if (mTouchSlop2 < 0) {
                    // With slop disabled the button stays active, so moving out and back toggles
                    // the pressed state repeatedly.
                    setPressed(x - mScreenX, y - mScreenY, containsTouch(x, y));
                    break;
                }

                // Configure the distance the pointer has to move for it to be considered a swipe
                // We use the square of distance which saves us from calculating the root
                float deltaX = x - mPressedX;
                float deltaY = y - mPressedY;
                // For example, with slop 8 (stored as 64), a move of dx 6 and dy 6 gives 72 > 64
                // and deactivates. A distance of exactly 8 still counts as inside.
                if (deltaX * deltaX + deltaY * deltaY > mTouchSlop2) {
                    // Touch out of range, de-activate and update state, set coordinate in local
                    // space.
                    mActive = false;
                    // Once deactivated, moving back does not press again, and the following UP
                    // neither clicks nor releases.
                    setPressed(x - mScreenX, y - mScreenY, false);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mActive) {
                // Set directly rather than through setPressed, so no release fires yet and onClick
                // already sees the released state.
                mPressed = false;

                // click and release if touch inside button range, set coordinate in local
                // space
                if (containsTouch(x, y)) {
                    onClick(x - mScreenX, y - mScreenY);

                    // When skipped, the pressed image stays until updateImage is called.
                    if (!mSkipReleaseOnClick) {
                        onRelease(x - mScreenX, y - mScreenY);
                    }
                } else {
                    // Touching outside range, just release without click
                    onRelease(x - mScreenX, y - mScreenY);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mActive) {
                // If we're active when touch canceled, release the touch point. We don't
                // care if the touch actually changed.
                setPressed(x - mScreenX, y - mScreenY, false);
            }
            break;
        default:
            break;
        }

        // Returning false after the slop is exceeded, or for a DOWN outside, tells the caller this
        // button did not take the gesture. An UP or CANCEL it took ends the gesture, and the button
        // stays inactive until its next DOWN.
        final boolean handled = mActive;
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mActive = false;
        }
        return handled;
    }

    /**
     * Set the pressed state of this button. If the state is changed, the appropriate handler is
     * called.
     * @param x Touch x-coordinate.
     * @param y Touch y-coordinate.
     * @param pressed The new state.
     */
    public void setPressed(float x, float y, boolean pressed) {
        // Handlers fire only on a real change, so repeating the same state is a no-op.
        if (pressed != mPressed) {
            mPressed = pressed;
            if (!mPressed) {
                onRelease(x, y);
            } else {
                onPress(x, y);
            }
        }
    }

    /**
     * Set whether to disable release whenever a button click occur. Default value is false, and
     * if set to false, onClick will be called first, and lastly onRelease. It can be set to true
     * when you don't want the button to reset it's release image. You would then manually call
     * {@link #updateImage() }, when using this.
     * @param skipClickBehavior Whether button click should prevent release behavior.
     */
    public void setSkipReleaseOnClick(boolean skipClickBehavior) {
        mSkipReleaseOnClick = skipClickBehavior;
    }

    /**
     * Set reference images for both release and press state to the same image.
     * @param image The image for both release and press state.
     */
    public void setStateImages(Bitmap image) {
        setStateImages(image, image);
    }

    /**
     * Set the two images for released (idle) and pressed states. The appropriate is shown
     * depending on press/release state of the button.
     * @param idleImage The image for released (idle) state.
     * @param pressedImage The image for pressed state.
     */
    public void setStateImages(Bitmap idleImage, Bitmap pressedImage) {
        mReleasedImage = idleImage;
        mPressedImage = pressedImage;
        // The image is chosen from the current state, so swapping images during a press takes
        // effect at once.
        updateImage();
    }

    /**
     * Set touch padding if you would like to have another touch area than the image itself.
     * @param touchPadding The touch padding.
     */
    public void setTouchPadding(float touchPadding) {
        setTouchPadding(touchPadding, touchPadding, touchPadding, touchPadding);
    }

    /**
     * Set touch padding from a reference position if you would like to have another touch area
     * than the image itself.
     * @param left Left padding.
     * @param top Top padding.
     * @param right Right padding
     * @param bottom Bottom padding.
     */
    public void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * Update the displayed image depending on the current button state.
     */
    protected void updateImage() {
        Bitmap image;
        if (mPressed) {
            image = mPressedImage;
        } else {
            image = mReleasedImage;
        }
        setBitmap(image);
    }
}
