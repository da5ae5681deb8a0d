/*
 * A Button that keeps the view drawing it and, whenever its bitmap is replaced, invalidates the
 * area covered by the larger of the old and new sizes placed around its pivot-based origin. With a
 * single bitmap the same image serves as both released and pressed states.
 */
package com.sonyericsson.advancedwidget.music;

import android.graphics.Bitmap;
import android.view.View;

import com.sonyericsson.advancedwidget.music.uicomponent.Button;

public abstract class MusicWidgetButton extends Button {
    protected View mView;

    public MusicWidgetButton(final View view, final Bitmap bitmap) {
        this(view, bitmap, bitmap);
    }

    public MusicWidgetButton(final View view, final Bitmap releaseBitmap, final Bitmap pressBitmap) {
        super(releaseBitmap, pressBitmap);
        mView = view;
    }

    @Override
    public void setBitmap(final Bitmap bitmap) {

        if (bitmap != getBitmap()) {
            // Without a view there is nothing to invalidate, so only the bitmap is swapped.
            if (mView == null) {
                super.setBitmap(bitmap);
            } else {
                final float left = getOriginX();
                final float top = getOriginY();
                final float oldWidth = getWidth();
                final float oldHeight = getHeight();

                super.setBitmap(bitmap);

                final float width = Math.max(oldWidth, getWidth());
                final float height = Math.max(oldHeight, getHeight());
                // The dirty area's top-left is the origin moved back by the pivot fraction of the
                // size.
                final float dx = left - width * mPivotX;
                final float dy = top - height * mPivotY;

                mView.invalidate((int)dx, (int)dy, (int)(dx + width + 0.5f),
                        (int)(dy + height + 0.5f));

            }
        }
    }
}
