package com.sonyericsson.advancedwidget.music.uicomponent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

/**
 * TextWidgetLabel extends {@link Component} and draws text.
 */
public class TextWidgetLabel extends Component {

    /**
     * TextView.setTextSize(float) reads this value in scaled pixels.
     */
    private static final float DEFAULT_FONT_SIZE = 16.0f;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    public TextView mTextView;
    /**
     * -1 means not computed yet. Once computed, the value is cached and not recomputed after later
     * size or typeface changes.
     */
    private float mTopline = -1;
    /**
     * A child that draws the rendered text bitmap; this label itself draws only the background.
     */
    private Image mTextImage;
    private RectF mShadowPadding;

    public TextWidgetLabel(final Context context) {
        this(context, null);
    }

    public TextWidgetLabel(final Context context, final Resources res, final int id) {
        this(context, null, res.getString(id));
    }

    public TextWidgetLabel(final Context context, final String name) {
        this(context, null, name);
    }

    public TextWidgetLabel(final Context context, final String name, final Resources res, final int id) {
        this(context, name, res.getString(id));
    }

    public TextWidgetLabel(final Context context, final String name, final String text) {
        super(name);
        mTextImage = new Image();
        // The child is added before setText because updateTextImage uses it.
        addChild(mTextImage);

        // This TextView is never attached to a window. It is only measured, laid out and drawn
        // into an offscreen bitmap.
        mTextView = new TextView(context);
        mTextView.setTextSize(DEFAULT_FONT_SIZE);
        mTextView.setTextColor(DEFAULT_TEXT_COLOR);
        mTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        mTextView.setGravity(Gravity.START);
        mTextView.setSingleLine(true);
        mTextView.setLineSpacing(0, 1);
        mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Called last so the first render uses the paint settings configured above.
        setText(text);
    }

    public float getBaselinePivot() {
        return getBaselinePixels() / getHeight();
    }

    public float getBaselinePixels() {
        // Paint.ascent() is negative, so this is the distance above the baseline as a negative
        // number.
        return mTextView.getPaint().ascent();
    }

    public float getCenterlinePivot() {
        return getCenterlinePixels() / getHeight();
    }

    public float getCenterlinePixels() {
        // The midpoint between the topline and the ascent values.
        return 0.5f * (getToplinePixels() + getBaselinePixels());
    }

    /**
     * Gets the mask filter used on this label
     */
    public MaskFilter getMaskFilter() {
        return mTextView.getPaint().getMaskFilter();
    }

    /**
     * Gets the paint used to draw the text
     */
    @Override
    public Paint getPaint() {
        return mTextView.getPaint();
    }

    /**
     * Gets the text of this label
     */
    public String getText() {
        return (String)mTextView.getText();
    }

    /**
     * Gets the text color of this label
     */
    public float getTextColor() {
        return mTextView.getPaint().getColor();
    }

    /**
     * Gets the text size of this label
     */
    public float getTextSize() {
        return mTextView.getTextSize();
    }

    /**
     * Gets the typeface of this label
     */
    public Typeface getTextTypeface() {
        return mTextView.getTypeface();
    }

    /**
     * Gets the text width scaling of this label
     */
    public float getTextWidthScaling() {
        return mTextView.getTextScaleX();
    }

    public float getTextWith() {
        return mTextView.getMeasuredWidth();
    }

    public float getToplinePivot() {
        return getToplinePixels() / getHeight();
    }

    public float getToplinePixels() {
        if (mTopline == -1) {
            // Distance between the top of accented capitals and plain capitals
            Rect allAscendants = new Rect();
            mTextView.getPaint().getTextBounds("\u00c5\u00c4\u1ef2\u00dd\u1ef8\u0134", 0, 6, allAscendants);
            Rect height = new Rect();
            mTextView.getPaint().getTextBounds("AYJ", 0, 3, height);
            // Both tops are negative offsets from the baseline, so the result is positive when the
            // first string reaches higher.
            mTopline = height.top - allAscendants.top;
        }
        return mTopline;
    }

    @Override
    public void onDraw(Canvas canvas, float offx, float offy) {
        // A null mBackgroundPaint means no background; the text itself is drawn by the child
        // image.
        if (mBackgroundPaint != null) {
            RectF rect = measureBounds();
            rect.offsetTo(offx, offy);
            canvas.drawRect(rect, mBackgroundPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // A color of 0 drops the paint entirely instead of drawing a transparent rectangle.
        if (color == 0) {
            mBackgroundPaint = null;
        } else {
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);
        }
    }

    /**
     * Set a mask filter used on this label, null removes effect
     * 
     * @param maskFilter
     */
    public void setMaskFilter(final MaskFilter maskFilter) {
        mTextView.getPaint().setMaskFilter(maskFilter);
    }

    @Override
    public void setPosition(float x, float y, float pivotx, float pivoty) {
        super.setPosition(x, y, pivotx, pivoty);
        if (mTextImage != null) {
            // The text image keeps this label's pivot, as the render in setText gives it.
            mTextImage.setPivotPoint(getPivotPointX(), getPivotPointY());
        }
    }

    /**
     * Sets the size and re-renders the text, measuring it with the inner
     * width as the maximum width. The resulting size follows the measured
     * text plus the margins.
     */
    @Override
    public void setSize(float width, float height) {
        // super.setSize runs first so getInnerWidth reflects the new width. The render then
        // replaces the size with the measured text plus margins, so the requested width acts only
        // as a maximum.
        super.setSize(width, height);
        updateTextImage(true);
    }

    /**
     * Sets the text of this label
     * 
     * @param res
     * @param id
     */
    public void setText(final Resources res, final int id) {
        setText(res.getString(id));
    }

    /**
     * Sets the text of this label
     * 
     * @param text
     */
    public void setText(final String text) {
        // Null is treated as empty text. Unchanged text skips setText but is still re-rendered
        // below.
        if (text == null && !"".equals(mTextView.getText())) {
            mTextView.setText("");
        } else if (text != null && !text.equals(mTextView.getText())) {
            mTextView.setText(text);
        }
        updateTextImage(false);
    }

    /**
     * Sets the text color of this label
     * 
     * @param color
     */
    public void setTextColor(final int color) {
        mTextView.setTextColor(color);
        updateTextImage(false);
    }

    /**
     * Sets the text shadow of this label
     * 
     * @param radius
     * @param dx
     * @param dy
     * @param color
     */
    public void setTextShadow(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Half the radius on every side, shifted by the offset and clamped at 0. Example: radius
        // 4, dx 3 and dy 0 give left 0, right 5, top 2 and bottom 2.
        float r = radius * 0.5f;
        float left = r - dx > 0 ? r - dx : 0f;
        float top = r - dy > 0 ? r - dy : 0f;
        float right = r + dx > 0 ? r + dx : 0f;
        float bottom = r + dy > 0 ? r + dy : 0f;
        mShadowPadding.set(left, top, right, bottom);
        updateTextImage(false);
    }

    /**
     * Sets the text size of this label
     * 
     * @param size
     */
    public void setTextSize(float size) {
        // In pixels, as getTextSize answers and as a dimension resource gives it.
        if (size != getTextSize()) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            updateTextImage(false);
        }
    }

    /**
     * Sets the text size of this label
     * 
     * @param res
     * @param id
     */
    public void setTextSize(Resources res, int id) {
        setTextSize(res.getDimension(id));
    }

    /**
     * Set's the typeface used on this label
     * 
     * @param typeface
     */
    public void setTextTypeface(final Typeface typeface) {
        mTextView.setTypeface(typeface);
        updateTextImage(false);
    }

    /**
     * Sets the text width scaling of this label
     * 
     * @param scaleX
     */
    public void setTextWidthScaling(final float scaleX) {
        mTextView.setTextScaleX(scaleX);
        updateTextImage(false);
    }

    private void updateTextImage(boolean constrainedWidth) {
        if ((mTextView.getText() != null) && (mTextView.getText().length() > 0)) {

            // Only a size change constrains the width; text and style changes measure the natural
            // single-line width using UNSPECIFIED for both axes.
            final int viewWidth = MeasureSpec.makeMeasureSpec((int)getInnerWidth(), MeasureSpec.AT_MOST);
            final int viewHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (constrainedWidth) {
                mTextView.measure(viewWidth, viewHeight);
            } else {
                mTextView.measure(viewHeight, viewHeight);
            }
            final int imageWidth = mTextView.getMeasuredWidth();
            final int imageHeight = mTextView.getMeasuredHeight();
            // super.setSize is used because the overridden setSize would call this method again.
            super.setSize(imageWidth + mMargin.left + mMargin.right, imageHeight + mMargin.top + mMargin.bottom);
            // Bitmap.createBitmap rejects a width or height of 0, so a measured size of 0 throws
            // here.
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            // The layout has to happen before getLayout and draw below can be used.
            mTextView.layout(0, 0, c.getWidth(), c.getHeight());
            // The alignment follows the first paragraph's direction: left for left-to-right text
            // and right otherwise.
            mTextView.setGravity(mTextView.getLayout().getParagraphDirection(0) > 0 ? Gravity.LEFT
                    : Gravity.RIGHT);
            // Scrolls back to the start, so single-line text wider than the bitmap shows its
            // beginning.
            mTextView.bringPointIntoView(0);
            mTextView.draw(c);
            // The previous text bitmap is recycled, so any reference obtained earlier through
            // getBitmap becomes unusable.
            if (mTextImage.mBitmap != null) {
                mTextImage.mBitmap.recycle();
            }
            mTextImage.setBitmap(bitmap);
            mTextImage.setPivotPoint(getPivotPointX(), getPivotPointY());

            mTextImage.setVisible(true);
        } else {
            // Empty text keeps the height of one line at the current text size
            float textHeight = mTextView.getPaint().getTextSize();
            // Example: margins of 2 on each side at text size 16 give a size of 4 x 20.
            super.setSize(mMargin.left + mMargin.right, textHeight + mMargin.top + mMargin.bottom);
            mTextImage.setVisible(false);
        }

    }

}
