/*
 * A rotating image that acts as a tap target and redraws its area of the host view when its bitmap
 * changes. On press it records the image's screen bounds; on release it reports a click only if
 * the release point lies inside those same bounds, giving coordinates relative to the image's
 * top-left corner. Subclasses supply onClick.
 */
package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;

public abstract class AlbumArtButton extends RotatingImage {
    protected View mView;
    protected RectF mTouchRect = new RectF();

    /**
     * Creates a new AlbumArtButton.
     * @param view The view where the button is drawn.
     */
    public AlbumArtButton(final View view, final Bitmap bitmap) {
        super(bitmap);
        setImage(bitmap);
        mView = view;
    }

    public abstract void onClick(float x, float y);

    private void refreshTouchRect() {
        mTouchRect.set(mScreenX, mScreenY, mScreenX + getWidth(), mScreenY + getHeight());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean retVal = false;
        // DOWN claims the gesture only when it lands inside the bounds; UP always returns true and
        // tests against the rect stored at DOWN rather than refreshing it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                refreshTouchRect();
                if (mTouchRect.contains(event.getX(), event.getY())) {
                    retVal = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                final float x = event.getX();
                final float y = event.getY();
                retVal = true;
                if (mTouchRect.contains(x, y)) {
                    // With the rect at left 100, top 50, a release at (130, 70) calls onClick(30,
                    // 20).
                    onClick(x - mTouchRect.left, y - mTouchRect.top);
                }
                break;
            default:
                break;
        }
        return retVal;
    }

    @Override
    public void setImage(final Bitmap bitmap) {
        if (bitmap != getImage()) {
            final float left = getOriginX();
            final float top = getOriginY();
            final float oldWidth = getWidth();
            final float oldHeight = getHeight();

            super.setImage(bitmap);

            // Uses the larger of the old and new sizes so both images' areas get redrawn; with
            // origin (200, 100), pivot 0.5 and sizes 80x80 then 100x60, this invalidates 150,60 to
            // 250,140, the +0.5 rounding the right and bottom edges.
            final float width = Math.max(oldWidth, getWidth());
            final float height = Math.max(oldHeight, getHeight());
            final float dx = left - width * mPivotX;
            final float dy = top - height * mPivotY;

            mView.invalidate((int)dx, (int)dy, (int)(dx + width + 0.5f),
                    (int)(dy + height + 0.5f));
        }
    }
}
