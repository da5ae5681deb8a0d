package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * NinePatchImage is an Image that uses a bitmap that has been formatted as a
 * NinePatch. The bitmap must carry a valid nine-patch chunk, as bitmaps
 * decoded from nine-patch resources do.
 */
public class NinePatchImage extends Image {

    /**
     * Built in setBitmap from the bitmap's chunk; it is non-null whenever a bitmap has been set
     * successfully.
     */
    protected NinePatch mNinePatch;
    /**
     * The padding read from the nine-patch data. init keeps the caller's Rect itself rather than a
     * copy.
     */
    protected Rect mNinePatchPadding;
    /**
     * Reused for every draw to hold the integer target bounds.
     */
    protected Rect mRect;

    /**
     * Create a new NinePatchImage without a bitmap and no padding defined.
     */
    public NinePatchImage() {
        this(null, null, null);
    }

    /**
     * Create a new NinePatchImage that loads it's image resource as a 9 patch.
     * 
     * @param res
     *            the Resources object containing the 9 patch image data
     * @param id
     *            the resource id of the 9 patch image
     */
    public NinePatchImage(final Resources res, final int id) {
        this(null, res, id);
    }

    /**
     * Create a new NinePatchImage from a bitmap and no default padding.
     * 
     * @param bitmap
     *            the 9 patch bitmap
     */

    public NinePatchImage(final Bitmap bitmap) {
        this(null, bitmap, null);
    }

    /**
     * Create a new NinePatchImage without a bitmap and no padding defined.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     */
    public NinePatchImage(final String name) {
        this(name, null, null);
    }

    /**
     * Create a new NinePatchImage that loads it's image resource as a 9 patch
     * and reads the default padding.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param res
     *            the Resources object containing the 9 patch image data
     * @param id
     *            the resource id of the 9 patch image
     */
    public NinePatchImage(final String name, final Resources res, final int id) {
        // Image's constructor calls the overridden setBitmap before this class's fields exist, so
        // the bitmap is passed as null there and applied later in init.
        super(name, null);
        final Rect padding = new Rect();
        // decodeNinePatch fills the padding Rect in place, and init then turns it into this
        // component's margin.
        init(name, decodeNinePatch(res, id, padding), padding);
    }

    /**
     * Create a new NinePatchImage from a bitmap and no default padding.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param bitmap
     *            the 9 patch bitmap
     */
    public NinePatchImage(final String name, final Bitmap bitmap) {
        this(name, bitmap, null);
    }

    /**
     * Create a new NinePatchImage from a bitmap.
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param bitmap
     *            the 9 patch bitmap
     * @param padding
     *            the padding to use for this bitmap, the values in this are used
     *            as the default padding of this component
     */
    public NinePatchImage(final String name, final Bitmap bitmap, final Rect padding) {
        // Same order as above: the bitmap is applied only after Image's constructor has finished.
        super(name, null);
        init(name, bitmap, padding);
    }

    /**
     * Decodes a 9 patch drawable resource and extracts the padding.
     * 
     * @param res
     *            the Resources object containing the 9 patch image data
     * @param id
     *            the resource id of the 9 patch image
     * @param padding
     *            the padding Rect to populate with the parsed padding data
     * @return the bitmap of this 9 patch drawable
     */
    public static Bitmap decodeNinePatch(final Resources res, final int id, final Rect padding) {
        return decodeNinePatch(res, id, padding, null);
    }

    /**
     * Decodes a 9 patch drawable resource and extracts the padding.
     * 
     * @param res
     *            the Resources object containing the 9 patch image data
     * @param id
     *            the resource id of the 9 patch image
     * @param padding
     *            the padding Rect to populate with the parsed padding data
     * @param opts
     *            the decoding options, can be null
     * @return the bitmap of this 9 patch drawable
     */
    public static Bitmap decodeNinePatch(final Resources res, final int id, final Rect padding, final Options opts) {
        Bitmap result = null;
        final TypedValue value = new TypedValue();
        // The TypedValue receives the resource's metadata, which decodeResourceStream uses when
        // decoding the bitmap.
        final InputStream stream = res.openRawResource(id, value);
        // A null padding or null options is replaced by a throwaway object, so the decoder always
        // has somewhere to write.
        Rect pad = padding == null ? new Rect() : padding;
        Options options = opts == null ? new Options() : opts;
        try {
            // Returns null when the data cannot be decoded; the padding comes from the nine-patch
            // chunk.
            result = BitmapFactory.decodeResourceStream(res, value, stream, pad, options);
            // If close throws, the bitmap already decoded is still returned.
            stream.close();
        } catch (final IOException e) {
        }
        return result;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public float getHeight() {
        // Image.getHeight already applies the Y scaling.
        return super.getHeight();
    }

    /**
     * Retrieves the default margins that was loaded from the 9 patch image data
     * when this NinePatchImage was created. This padding can be distorted when
     * the components padding is changed. See
     * {@link #setContentSize(float, float)}
     * 
     * @return the original padding, may be distorted if the components padding
     *         has been changed
     */
    public Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Retrieves the default margins that was loaded from the 9 patch image data
     * when this NinePatchImage was created. This padding can be distorted when
     * the components padding is changed. See
     * {@link #setContentSize(float, float)}
     * 
     * @param rect
     *            an optional Rect to be used in the calculations rather than
     *            creating a new object
     * @return the original padding, may be distorted if the components padding
     *         has been changed
     */
    public Rect getNinePatchPadding(final Rect rect) {
        // Passing a Rect avoids an allocation. Either way, the caller gets a copy and cannot
        // change the stored padding.
        if (rect != null) {
            rect.set(mNinePatchPadding);
            return rect;
        } else {
            return new Rect(mNinePatchPadding);
        }
    }

    @Override
    public float getWidth() {
        // Image.getWidth already applies the X scaling.
        return super.getWidth();
    }

    protected void init(final String name, final Bitmap bitmap, final Rect padding) {
        // Created here, not as a field initialiser, because Image's constructor has already run by
        // the time init is called.
        mRect = new Rect();
        if (padding != null) {
            // The nine-patch padding becomes the component margin, so content placed inside stays
            // within the stretchable area.
            setMargin(padding.left, padding.top, padding.right, padding.bottom);
            mNinePatchPadding = padding;
        } else {
            mNinePatchPadding = new Rect();
        }
        if (bitmap != null) {
            // setBitmap throws IllegalArgumentException if the bitmap has no valid nine-patch
            // chunk.
            setBitmap(bitmap);
            // The initial size is the bitmap's own size; setSize or setContentSize later stretch
            // the patch instead of scaling it.
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("boxing")
    @Override
    public void onDraw(Canvas canvas, float offx, float offy) {
        if (mBitmap != null) {
            // The patch is stretched into integer bounds built from the scaled size. Example: offx
            // 10.4 with width 20.3 gives left 10 and right 31.
            mRect.set(Math.round(offx), Math.round(offy), Math.round(offx + getWidth()), Math.round(offy + getHeight()));
            // mNinePatch is set here because every non-null bitmap has passed through setBitmap,
            // which builds it or throws.
            mNinePatch.draw(canvas, mRect, mPaint);
        }
    }

    /**
     * Sets or replaces the 9 patch content bitmap of this Image.
     * 
     * @param bitmap
     *            the bitmap to use for this 9 patch, must have a valid 9 patch
     *            chunk
     */
    @Override
    public void setBitmap(final Bitmap bitmap) {
        // Image stores the bitmap and size first, so an invalid chunk throws after the bitmap has
        // already been replaced.
        super.setBitmap(bitmap);
        // A null bitmap keeps the previous mNinePatch, but onDraw checks mBitmap and draws
        // nothing.
        if (bitmap != null) {
            final byte[] chunk = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(chunk)) {
                mNinePatch = new NinePatch(mBitmap, chunk, null);
            } else {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
        }
    }

    /**
     * Set's the content size of this NinePatchImage. This is similar to
     * {@link #setSize(float, float)} but instead of setting the total width and
     * height it intreprets the arguments as a contente size, which will be
     * added to the nine patch padding to form the total size.
     * 
     * @param width
     *            the content width, the components width will be this plus the
     *            horixontal nine patch padding
     * @param height
     *            the content width, the components height will be this plus the
     *            vertical nine patch padding
     */
    @SuppressWarnings("boxing")
    public void setContentSize(final float width, final float height) {
        // Example: a content size of 100 x 20 with padding 8, 4, 8, 4 gives a total size of 116 x
        // 28.
        setSize(width + mNinePatchPadding.left + mNinePatchPadding.right, height + mNinePatchPadding.top
                + mNinePatchPadding.bottom);
    }
}
