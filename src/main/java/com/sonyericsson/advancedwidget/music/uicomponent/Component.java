package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The <code>Component</code> is the core class in this ui toolkit and acts as a base for
 * all other <code>Component</code>s.
 * <p>
 * It holds information of its position and height/width and its children which are draw in a
 * hierarchical fashion.
 * <p>
 * The <code>Component</code> can also automatically position its children. This is done by
 * providing so called <em>pivot points</em>. A pivot point is internal in the
 * <code>Component</code> and one corresponds to the one given to the
 * {@link #layout(Component, float, float) layout} call and will be aligned. 
 * <p>
 * If this is confusing it may be easier to consider pivot points as a "percentage" values in range
 * 0.0f to 1.0f. A pivot on x = 1.0f means the right edge of the <code>Component</code> and likewise
 * a pivot point of x = 0.0f means the left edge. This pivot point may be given a y value as well.
 * Analogous, a pivot point on y = 1.0f means the bottom of the <code>Component</code>.
 * <p>
 * When calling {@link #layout(Component)} the component will be positioned so its pivot point
 * is aligned with the pivot point of the given component. Different pivot points can be used both
 * as source and target in the {@link #layout(Component, float, float, float, float) } and the
 * {@link #layoutChildren(float, float, float, float) } way of aligning.
 * <p>
 * A <code>Component</code> may specify how much space it prefers around the content by using
 * {@link #setMargin(float) margins} or {@link #setPadding(float) padding}. The padding is added
 * to the size of the <code>Component</code>, the margin is subtracted from its inner size.
 * <p>
 * For convenience several constants are defined to be used as arguments when functions take
 * <em>pivot points</em> as argument. 
 * @see #LEFT
 * @see #CENTER
 * @see #RIGHT
 * @see #TOP
 * @see #BOTTOM
 */
public class Component {
    /** Tag used for logging. */
    protected static final String TAG = Component.class.getSimpleName();
    /** Transfer mode for doing a quick copy instead of alpha blending */
    protected static final PorterDuffXfermode SRC_MODE = new PorterDuffXfermode(
            PorterDuff.Mode.SRC);
    /** Constant used as a pivot point to signify the left edge of the component */
    public static final float LEFT = 0.0f;
    /** Constant used as a pivot point to signify the top edge of the component */
    public static final float TOP = 0.0f;
    /** Constant used as a pivot point to signify the center of the component. */
    public static final float CENTER = 0.5f;
    /** Constant used as a pivot point to signify the right edge of the component */
    public static final float RIGHT = 1.0f;
    /** Constant used as a pivot point to signify the bottom edge of the component */
    public static final float BOTTOM = 1.0f;
    /**
     * Constant passed as a pivot point to {@link #layout(Component, float, float, float, float)}
     * when the position on that axis should be left unchanged.
     */
    public static final float UNCHANGED = Float.MIN_VALUE;
    /** Used if clip is never applied */
    protected static final int CLIP_NONE = 0;
    /**
     * Clipping to component's width and height. {@link #getWidth()} is always measured from the
     * left-most pixel. {@link #getHeight()} is always measured from the top-most pixel.
     */
    protected static final int CLIP_AUTO = 1;
    /** Local clipping, clip area relative to the component's top left position */
    public static final int CLIP_LOCAL = 2;
    /** Global clipping, clip area in absolute canvas coordinates */
    public static final int CLIP_GLOBAL = 3;
    /** Id for the component */
    protected String mId;
    /** Parent to this <code>Component</code> */
    protected Component mParent;
    /** The children to this <code>Component</code>, {@code null} if none */
    protected ArrayList<Component> mChildren;
    /** X position of this <code>Component</code> */
    protected float mX;
    /** Y position of this <code>Component</code> */
    protected float mY;
    /** Height of this <code>Component</code> */
    protected float mHeight;
    /** Width of this <code>Component</code> */
    protected float mWidth;
    /** Padding of this <code>Component</code>. The space around the content */
    protected RectF mPadding;
    /** Margins of this <code>Component</code>. The minimum space */
    protected RectF mMargin;
    /** Paint used to paint the component. Specifies color/font etc. */
    protected Paint mPaint;
    /** Paint used to paint the background of the component */
    protected Paint mBackgroundPaint;
    /** If this <code>Component</code> is visible or if the component should be ignored */
    protected boolean mVisible;
    /** Can arbitrarily sort Components on draw. Lower is displayed first */
    protected float mOrder;
    /** True if components shall be sorted, false if not. */
    protected boolean mChildOrderingConsidered;
    /** Pivot point on the x axis of the component to be used for align the children. */
    protected float mPivotX;
    /** Pivot point on the y axis of the component to be used for align the children. */
    protected float mPivotY;
    /** Properties stored to be used for animation */
    protected HashMap<String, Object> mProperties;
    /** Clipping mode, one of CLIP_* */
    protected int mClipMode;
    /** Clipping area, null if clipping is not enabled */
    protected RectF mClip;
    /**
     * Cached sorted components. Only used when ordering but created here to save on the
     * instantiation.
     */
    protected Component[] mSorted;
    /** screen x position, used as cache */
    protected int mScreenX;
    /** screen y position, used as cache */
    protected int mScreenY;
    /**
     * Flag indicating whether the layout needs to mirrored or not.
     * @see #mirrorLayout()
     */
    protected boolean mMirrored;
    /**
     * Flag indicating whether the component should ignore any call to change
     * the layout into mirror image of itself or not.
     * @see #setPreventLayoutMirroring(boolean)
     */
    protected boolean mPreventLayoutMirroring;

    /**
     * Create an <code>Component</code> without an id.
     * @see #Component(String)
     */
    public Component() {
        this(null);
    }

    /**
     * Create a new <code>Component</code> with an id and default values. The size is initialized to
     * zero, use {@link #setSize(float, float)} to set W/H.
     * @param id The id of the component, may be empty or {@code null}.
     * @see #Component()
     */
    public Component(String id) {
        setId(id);
        // A new Paint is fully opaque, so onDraw runs unless the alpha is lowered to 0.
        mPaint = new Paint();
        mPadding = new RectF();
        mMargin = new RectF();
        setVisible(true);
        // Components are centered on their position by default, so mX and mY refer to the center
        // until the pivot changes.
        setPivotPoint(CENTER, CENTER);
    }

    /**
     * Measures the bounding rectangle of the component and all its visible children, using
     * coordinate system relative to this component's parent or the root component.
     * <p>
     * <strong>Note:</strong>The performance of this method may be bad if there is a deep
     * hierarchy of nested components.
     * @param bounds A valid RectF object. If null, the method creates a new one.
     * @param originX The origin's X coordinate.
     * @param originY The origin's Y coordinate.
     * @param includeThis If true, calculation will use also this component's bounds.
     * @return The bounds passed in as argument or a new object if none was passed.
     */
    private RectF measureBounds(RectF bounds, float originX, float originY, boolean includeThis) {
        if (bounds == null) {
            bounds = new RectF();
        }
        float left, top, right, bottom;
        if (includeThis) {
            left = originX + getX(LEFT);
            top = originY + getY(TOP);
            right = originX + getX(RIGHT);
            bottom = originY + getY(BOTTOM);
        } else {
            // Starting left and top at the largest float, and right and bottom at the most negative
            // one, lets the first visible child set them. If no child is visible, the result keeps
            // these starting values.
            left = top = Float.MAX_VALUE;
            right = bottom = -Float.MAX_VALUE;
        }
        // From here on the origin is this component's pivot position, because children are placed
        // relative to it. The same shift is applied in draw().
        originX += mX;
        originY += mY;
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            Component child = mChildren.get(i);
            // Only visibility is checked. Alpha has no effect on which children are measured.
            if (child.mVisible) {
                float leftX, topY, rightX, bottomY;
                if (child.getNbrChildren() != 0) { // Measure
                    // The recursive call overwrites the shared bounds object, so this component's
                    // running extremes are kept in locals. They are written into bounds only at
                    // the end. The result covers the child and its visible descendants.
                    child.measureBounds(bounds, originX, originY, true);
                    leftX = bounds.left;
                    topY = bounds.top;
                    rightX = bounds.right;
                    bottomY = bounds.bottom;
                } else {
                    leftX = originX + child.getX(LEFT);
                    topY = originY + child.getY(TOP);
                    rightX = originX + child.getX(RIGHT);
                    bottomY = originY + child.getY(BOTTOM);
                }
                if (leftX < left) {
                    left = leftX;
                }
                if (topY < top) {
                    top = topY;
                }
                if (rightX > right) {
                    right = rightX;
                }
                if (bottomY > bottom) {
                    bottom = bottomY;
                }
            }
        }
        bounds.set(left, top, right, bottom);
        return bounds;
    }

    /**
     * Add a child <code>Component</code> to the list of children that should be renderer when this
     * component is draw. It will call {@link #onAddedTo(Component)} on the child. The rendering
     * order is the order inserted, if needed, call {@link #drawChildrenSorted(Canvas, float,
     * float)} instead.
     * @param child Child to add
     */
    public void addChild(Component child) {
        if (mChildren == null) {
            mChildren = new ArrayList<Component>();
        }
        mChildren.add(child);
        // The child is not taken out of any earlier parent's list. Only its mParent is
        // overwritten.
        child.mParent = this;
        child.onAddedTo(this);
    }

    /**
     * Add a child <code>Component</code> to the list of children at a specific position.
     * <p>
     * <strong>Note:</strong> This method will throw an IndexOutOfBoundsException if index is lower
     * than 0 or higher than the size of the current child list.
     * @param index The index to add the child.
     * @param child Child to add.
     * @see #addChild(Component)
     */
    public void addChildAt(int index, Component child) {
        if (mChildren == null) {
            mChildren = new ArrayList<Component>();
        }
        // ArrayList.add(int, E) throws IndexOutOfBoundsException before anything changes, so the
        // child's parent is left as it was.
        mChildren.add(index, child);
        child.mParent = this;
        child.onAddedTo(this);
    }

    /**
     * Adds a child component after an existing one.
     * @param current Existing child to add after.
     * @param child The child to add.
     * @return {@code true} if successful, otherwise {@code false} -- the child is added anyway.
     * @see #addChildFirst(Component)
     * @see #addChild(Component)
     * @see #addChildAt(int, Component)
     */
    public boolean addChildAfter(Component current, Component child) {
        int index;
        if (mChildren != null && (index = mChildren.indexOf(current)) != -1) {
            // Adding at index + 1 puts the child right after current. If current is missing, the
            // child is appended.
            addChildAt(index + 1, child);
            return true;
        } else {
            addChild(child);
            return false;
        }
    }

    /**
     * Adds a child component before an existing one.
     * @param current Existing child to add before.
     * @param child The child to add.
     * @return {@code true} if successful, otherwise {@code false} -- the child is added first
     * anyway.
     * @see #addChildFirst(Component)
     * @see #addChild(Component)
     * @see #addChildAt(int, Component)
     */
    public boolean addChildBefore(Component current, Component child) {
        int index;
        if (mChildren != null && (index = mChildren.indexOf(current)) != -1) {
            addChildAt(index, child);
            return true;
        } else {
            // If current is missing, the child goes first. Compare addChildAfter, which appends in
            // that case.
            addChildAt(0, child);
            return false;
        }
    }

    /**
     * Add the child first in the list of children that should be draw when using {@link
     * #drawChildren(Canvas, float, float)} or {@link #drawChildrenSorted(Canvas, float, float)}.
     * It is like a convenience method to {@link #addChildAt(int, Component)}, with the index zero.
     * @param child Child to add
     */
    public void addChildFirst(Component child) {
        addChildAt(0, child);
    }

    /**
     * Clear all children from this <code>Component</code>. This will clear the list of the
     * children and also set their parent field to <code>null</code>.
     * @see #clearAllDescendants()
     */
    public void clear() {
        if (mChildren != null) {
            // Removing from the end avoids shifting the ArrayList. onRemovedFrom is not called for
            // these children.
            for (int i = mChildren.size() - 1; i >= 0; --i) {
                Component child = mChildren.remove(i);
                if (child != null) {
                    child.mParent = null;
                }
            }
        }
    }

    /**
     * This method will clear all children and all their descendants as well. Use it with absolute
     * care, if unsure use {@link #clear()} !
     * @see #clear()
     * @see #removeChild(Component)
     * @see #removeChildAt(int)
     */
    public void clearAllDescendants() {
        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; --i) {
                Component child = mChildren.remove(i);
                if (child != null) {
                    child.mParent = null;
                    // Each subtree is cleared from the bottom up, and every parent link on the way
                    // is set to null.
                    child.clearAllDescendants();
                }
            }
        }
    }

    /**
     * Test if a point lies within the current boundaries of this component.
     * @param x X screen coordinate.
     * @param y Y screen coordinate.
     * @return True if this x,y lies within this component.
     */
    public boolean contains(final float x, final float y) {
        // The cached screen position from the last draw is used. Before the first draw it is (0,
        // 0). Both edges count as inside, so a 10 pixel wide component at 0 contains x 10.
        final float left = mScreenX;
        final float top = mScreenY;
        final float w = getWidth();
        final float h = getHeight();
        if (x >= left && y >= top && x <= left + w && y <= top + h) {
            return true;
        }
        return false;
    }

    /**
     * Create a new bitmap with the size of the component and draw the component into it.
     * @return The bitmap.
     */
    public Bitmap createBitmap() {
        return createBitmap(null);
    }

    /**
     * Draw the component into a bitmap. If no bitmap is given a new one with the size of the
     * component is created, otherwise the given bitmap is cleared and reused.
     * @param bitmap An existing bitmap, set to {@code null} if a new bitmap should always be
     * created.
     * @return The bitmap.
     */
    public Bitmap createBitmap(Bitmap bitmap) {
        boolean visible = isVisible();
        if (!visible) {
            // draw() returns at once for an invisible component, so it is made visible for this
            // one call and hidden again afterwards. The previous state is kept either way.
            setVisible(true);
        }
        // Sizes are rounded up so that fractional edges are not cut off. For example, 10.2 gives
        // 11. abs() allows negative sizes. A size of 0 makes Bitmap.createBitmap throw
        // IllegalArgumentException.
        int w = (int) Math.abs(Math.ceil(getWidth()));
        int h = (int) Math.abs(Math.ceil(getHeight()));
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            // A bitmap that is reused is only cleared to transparent and is never resized.
            // Whatever does not fit in its size is clipped.
            bitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(bitmap);
        // Offsetting by -getX(LEFT) and -getY(TOP) puts the component's top-left corner at (0, 0)
        // in the bitmap. With mX 50, width 100 and pivot 0.5, draw gets -0 and computes 0 + 50 -
        // 50 = 0.
        draw(canvas, -getX(LEFT), -getY(TOP));
        if (!visible) {
            setVisible(false);
        }
        return bitmap;
    }

    /**
     * Dispatch a {@link MotionEvent} to its children, last in list first, if the children does not
     * consume the event, then {@link #onTouchEvent(MotionEvent)} is called.
     * <p>
     * This method should be called externally when a <code>MotionEvent</code> needs to be dispatch
     * and/or forwarded to the other components in the lists.
     * @param ev The <code>MotionEvent</code> that was captured.
     * @return <code>true</code> if the event was consumed and should NOT be dispatch further.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        // The last child is drawn last, so it is on top and gets the event first. Children receive
        // the event whether they are visible or not, and any hit test is left to onTouchEvent.
        for (int i = nbrChildren - 1; i >= 0; --i) {
            if (mChildren.get(i).dispatchTouchEvent(ev)) {
                return true;
            }
        }
        return onTouchEvent(ev);
    }

    /**
     * The convenience draw method for top component. No need to override this,
     * instead override {@link #onDraw(Canvas, float, float)}. Refer to the documentation of
     * <code>draw(Canvas, float, float)</code> for important details.
     * @param canvas The canvas to draw on.
     * @see #draw(Canvas, float, float)
     * @see #onDraw(Canvas, float, float)
     */
    public void draw(Canvas canvas) {
        draw(canvas, 0f, 0f);
    }

    /**
     * The core method of the <code>Component</code>. This will draw this component and all its
     * children. Drawing a <code>Component</code> is only valid if it is visible. Override this
     * method when a component needs to add functionality in the draw method as it is called each
     * frame.
     * <p>
     * It will call {@link #onDraw(Canvas, float, float)} to draw the component itself.
     * @param canvas The canvas to draw on.
     * @param parentX The x position of the component's parent.
     * @param parentY The y position of the component's parent.
     * @see #onDraw(Canvas, float, float)
     */
    public void draw(Canvas canvas, float parentX, float parentY) {
        if (!mVisible) {
            return;
        }
        // draw self...
        float w = getWidth();
        float h = getHeight();
        // This is the top-left corner of the outer box, padding included, because mX and mY hold
        // the position of the pivot point and not of the corner. For example, with parentX 0, mX
        // 50, width 100 and pivot 0.5, x is 0.
        float x = parentX + mX - w * mPivotX;
        float y = parentY + mY - h * mPivotY;
        // These values are truncated to int and cached. contains() and getScreenX() rely on them
        // until the next draw.
        mScreenX = (int) x;
        mScreenY = (int) y;
        if (mClipMode != CLIP_NONE) {
            // This guarantees that mClip is not null in the branches below. An area that was never
            // set is an empty rect and clips everything away.
            if (mClip == null) {
                mClip = new RectF();
            }
            // The save here is paired with the restore at the end of this method. The early return
            // for invisible components happens before it, so save and restore stay balanced.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            if (mClipMode == CLIP_AUTO) {
                // abs() keeps the clip area valid when the width or height is negative.
                canvas.clipRect(x, y, x + Math.abs(w), y + Math.abs(h));
            } else if (mClipMode == CLIP_LOCAL) {
                canvas.clipRect(x + mClip.left, y + mClip.top, x + mClip.right,
                        y + mClip.bottom);
            } else {
                // Any mode other than CLIP_NONE, CLIP_AUTO or CLIP_LOCAL is treated as global
                // canvas coordinates.
                canvas.clipRect(mClip.left, mClip.top, mClip.right, mClip.bottom);
            }
        }
        // The padding is applied after clipping and the background, so both cover the whole padded
        // box while onDraw gets the position of the content.
        if (mBackgroundPaint != null) {
            canvas.drawRect(x, y, x + w, y + h, mBackgroundPaint);
        }
        x += mPadding.left;
        y += mPadding.top;
        // we check alpha, some components uses alpha to hide them self
        if (mPaint.getAlpha() != 0) {
            onDraw(canvas, x, y);
        }
        // and children, relative to this component's position
        if (mChildren != null && mChildren.size() != 0) {
            if (mChildOrderingConsidered) {
                // Children get this component's pivot position (parentX + mX) as their origin, not
                // its top-left corner. A child at (0, 0) therefore sits on this component's pivot
                // point, which matches getOriginX() and getOriginY().
                drawChildrenSorted(canvas, parentX + mX, parentY + mY);
            } else {
                drawChildren(canvas, parentX + mX, parentY + mY);
            }
        }
        if (mClipMode != CLIP_NONE) {
            // The restore also undoes the clip for the children, which were drawn inside it.
            canvas.restore();
        }
    }

    /**
     * Help method for drawing, will loop over all children and call
     * <code>child.draw(canvas, x, y)</code>. Can be called directly by a derived class or sub
     * classed when custom drawing is needed. Will not sort but just draw in the order of
     * insertion.
     * @param canvas The canvas to draw on.
     * @param x The x origin for the children.
     * @param y The y origin for the children.
     * @see #drawChildrenSorted(Canvas, float, float)
     */
    protected void drawChildren(Canvas canvas, float x, float y) {
        final ArrayList<Component> children = mChildren;
        for (int i = 0, size = children.size(); i < size; i++) {
            children.get(i).draw(canvas, x, y);
        }
    }

    /**
     * Help method for drawing, will sort the children first using {@link #sortChildren()}.
     * Will then loop over all children and call
     * <code>child.draw(canvas, x, y)</code>. Can be called directly by a derived class or sub
     * classed when custom drawing is needed.
     * @param canvas The canvas to draw on.
     * @param x The x origin for the children.
     * @param y The y origin for the children.
     */
    protected void drawChildrenSorted(Canvas canvas, float x, float y) {
        sortChildren();
        final Component[] sorted = mSorted;
        // The bound is the child count and not mSorted.length, because the reused array can hold
        // more slots than there are children.
        for (int i = 0, len = mChildren.size(); i < len; ++i) {
            sorted[i].draw(canvas, x, y);
        }
        // Clearing the cached array keeps removed children from staying reachable through it
        // between frames.
        Arrays.fill(mSorted, null);
    }

    /**
     * Find a component by id. The direct children are searched first, then the children of
     * children.
     * @param id Id of the component to search for.
     * @return The <code>Component</code>, <code>null</code> if none was found.
     */
    public Component findById(String id) {
        if (id == null) {
            return null;
        }
        int s = 0;
        if (mChildren != null) {
            s = mChildren.size();
        }
        Component child;
        for (int i = 0; i < s; ++i) {
            child = mChildren.get(i);
            // All direct children are checked before any subtree. Subtrees are then searched depth
            // first, in list order.
            if (id.equals(child.mId)) {
                return child;
            }
        }
        for (int i = 0; i < s; ++i) {
            child = mChildren.get(i).findById(id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns alpha of this component.
     * @return Alpha.
     */
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    /**
     * Returns alpha of this component in range of 0.0f to 1.0f, were 0.0f is transparent and 1.0f
     * fully opaque.
     * @return Alpha in range 0.0f to 1.0f.
     */
    public float getAlphaf() {
        // For example, alpha 128 gives about 0.502.
        return 1.0f / 255 * mPaint.getAlpha();
    }

    /**
     * Accessor for the children at the specified index.
     * @param index Index of children to retrieve.
     * @return The child component.
     */
    public Component getChild(int index) {
        return mChildren.get(index);
    }

    /**
     * Returns children in the correct sorting order. It returns a copy of the data and adding or
     * removing any values does not affect the component.
     * @return Sorted list of children.
     */
    public List<Component> getChildrenSorted() {
        sortChildren();
        Component[] children = mSorted;
        // This fails with a NullPointerException when no child was ever added, because
        // sortChildren() reads mChildren.
        int size = mChildren.size();
        List<Component> sorted = new ArrayList<Component>(size);
        for (int i = 0; i < size; i++) {
            sorted.add(children[i]);
        }
        // The returned list holds its own references. The cache is cleared just as it is after
        // drawing.
        Arrays.fill(mSorted, null);
        return sorted;
    }

    /**
     * Get the height of this component, including its padding.
     * @return height of this component
     */
    public float getHeight() {
        // mHeight excludes padding, which setSize() stores. Every size used for layout and drawing
        // goes through here.
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * Get id.
     * @return The id of this <code>Component</code>. May be <code>null</code> if no id was provided
     * at creation.
     */
    public String getId() {
        return mId;
    }

    /**
     * Calculates and returns the inner height of this Component.
     * Inner height is calculated as follow: 
     * {@code Height - Padding.Top - Padding.Bottom - Margin.Top - Margin.Bottom}
     * @return The inner height.
     */
    public float getInnerHeight() {
        return getHeight() - mPadding.top - mPadding.bottom - mMargin.top - mMargin.bottom;
    }

    /**
     * Calculates and returns the inner width of this Component.
     * Inner width is calculated as follow: 
     * {@code Width - Padding.Left - Padding.Right - Margin.Left - Margin.Right}
     * @return The inner width.
     */
    public float getInnerWidth() {
        // getWidth() adds the padding and this line takes it off again, so the result equals
        // mWidth minus the margins. With mWidth 100, padding 5 and margin 3 on each side,
        // getWidth() is 110 and this returns 94.
        return getWidth() - mPadding.left - mPadding.right - mMargin.left - mMargin.right;
    }

    /**
     * Returns the x-coordinate of a relative point within the component's inner width, relative to
     * its parent x and the components pivot point.
     * <p>
     * Legal range is from 0.0f to 1.0f, but you may also use values outside it. For example, 0.5f
     * will give you the x-coordinate to the point of the component's center.
     * @param percentageX Parametric relative value for x.
     * @return X-coordinate for the requested point.
     */
    public float getInnerX(float percentageX) {
        // The left edge of the outer box is mX - mPivotX * getWidth(). Padding and margin move it
        // inward. With mX 50, width 110, pivot 0.5, padding 5 and margin 3, getInnerX(LEFT) is 3
        // and getInnerX(RIGHT) is 97.
        return mX - mPivotX * getWidth() + mPadding.left + mMargin.left + percentageX * getInnerWidth();
    }

    /**
     * Returns the y-coordinate of a relative point within the component's inner height, relative to
     * its parent y and the components pivot point.
     * <p>
     * Legal range is from 0.0f to 1.0f, but you may also use values outside it. For example, 0.5f
     * will give you the y-coordinate to the point of the component's center.
     * @param percentageY Parametric relative value for y.
     * @return Y-coordinate for the requested point.
     */
    public float getInnerY(float percentageY) {
        return mY - mPivotY * getHeight() + mPadding.top + mMargin.top + percentageY * getInnerHeight();
    }

    /**
     * Returns the margin. It is set using the setMargin() methods.
     * @return The current margin in pixels.
     */
    public RectF getMargin() {
        return mMargin;
    }

    /**
     * Get the number of children for this <code>Component</code>. Returns 0 if there are none.
     * @return The number of children.
     */
    public int getNbrChildren() {
        if (mChildren != null) {
            return mChildren.size();
        }
        return 0;
    }

    /**
     * Return the order in which a component will be drawn. This value is only for internal purposes
     * and should not be used to anything else.
     * @return The draw order.
     */
    public final float getOrder() {
        return mOrder;
    }

    /**
     * Calculates and returns the x origin relative of the root component.
     * @return The absolute x position of the component's origin within the root.
     */
    public float getOriginX() {
        // Only the ancestors' mX values are added, not their pivot offsets, which matches the
        // origin that draw() passes to children. This component's own mX is not included.
        float origin = 0;
        Component p = mParent;
        while (p != null) {
            origin += p.mX;
            p = p.mParent;
        }
        return origin;
    }

    /**
     * Calculates and returns the y origin relative of the root component.
     * @return The absolute y position of the component's origin within the root.
     */
    public float getOriginY() {
        float origin = 0;
        Component p = mParent;
        while (p != null) {
            origin += p.mY;
            p = p.mParent;
        }
        return origin;
    }

    /**
     * Returns the padding, this is space added around the content of this component. It is set
     * using the setPadding() methods.
     * @return The current padding in pixels.
     */
    public RectF getPadding() {
        return mPadding;
    }

    /**
     * Get the paint of this <code>Component</code>.
     * @return The <code>Paint</code> used to paint this component.
     * @see #setPaint(Paint)
     */
    public Paint getPaint() {
        return mPaint;
    }

    /**
     * Get the parent of this <code>Component</code>. May be <code>null</code> if it has no parent.
     * @return The parent.
     */
    public Component getParent() {
        return mParent;
    }

    /**
     * Returns the pivot of this component. Each component has its own pivot point that can be used
     * to align with another component. Note that negative values are valid values.
     * @return The pivot on the X axis.
     */
    public float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Returns the pivot of this component. Each component has its own pivot point that can be used
     * to align with another component. Note that negative values are valid values.
     * @return The pivot on the Y axis.
     */
    public float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Get the property value for the specified name.
     * <p>
     * Properties is a way to store and retrieve data in a component, this is often used in
     * animations.
     * @param property The property to retrieve.
     * @return Property associated with the specified name.
     * @see #getProperty(String, Object)
     * @see #setProperty(String, Object)
     */
    public Object getProperty(String property) {
        return getProperty(property, null);
    }

    /**
     * Get the property value for the specified name.
     * <p>
     * <strong>Note:</strong> If no property is found and the specified value is null, this method
     * returns no value (null).
     * <p>
     * Properties is a way to store and retrieve data in a component, this is often used in
     * animations.
     * @param property The property to retrieve.
     * @param value Value to return if property does not exist.
     * @return Property associated with the specified name or value if no property is found.
     * @see #getProperty(String)
     * @see #setProperty(String, Object)
     */
    public Object getProperty(String property, Object value) {
        // With containsKey, a property stored as null comes back as null and not as the default
        // value.
        if (mProperties != null && mProperties.containsKey(property)) {
            value = mProperties.get(property);
        }
        return value;
    }

    /**
     * Return the position computed relative to the screen.
     * <p>
     * <strong>Note:</strong> This method will only be reliable if the component has been drawn.
     * @return X position on the screen.
     * @see #getScreenY()
     */
    public int getScreenX() {
        return mScreenX;
    }

    /**
     * Return the position computed relative to the screen.
     * <p>
     * <strong>Note:</strong> This method will only be reliable if the component has been drawn.
     * @return Y position on the screen.
     * @see #getScreenX()
     */
    public int getScreenY() {
        return mScreenY;
    }

    /**
     * Get the width of this component, including its padding.
     * @return width of this component
     */
    public float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * Returns the x position of the <code>Component</code>.
     * @return x position of the component relative to its parent.
     * @see #getOriginX()
     */
    public float getX() {
        return mX;
    }

    /**
     * Returns the x-coordinate of a relative point, relative to its parent x and the components
     * pivot point.
     * <p>
     * Legal range is from 0.0f to 1.0f, but you may also use values outside it. For example, 0.5f
     * will give you the x-coordinate to the point of the component's center.
     * @param percentageX Parametric relative value for x.
     * @return X-coordinate for the requested point.
     */
    public float getX(float percentageX) {
        // mX is where the pivot is. For example, with mX 50, width 100 and pivot 0.5, getX(LEFT)
        // is 0 and getX(RIGHT) is 100. Width here includes padding.
        return mX + (percentageX - mPivotX) * getWidth();
    }

    /**
     * Returns the y position of the <code>Component</code>.
     * @return y position of the component relative to its parent.
     * @see #getOriginY()
     */
    public float getY() {
        return mY;
    }

    /**
     * Returns the y-coordinate of a relative point, relative to its parent y and the components
     * pivot point.
     * <p>
     * Legal range is from 0.0f to 1.0f, but you may also use values outside it. For example, 0.5f
     * will give you the y-coordinate to the point of the component's center.
     * @param percentageY Parametric relative value for y.
     * @return Y-coordinate for the requested point.
     */
    public float getY(float percentageY) {
        // This works like getX(float). With mY 20, height 40 and pivot 0, getY(BOTTOM) is 60.
        return mY + (percentageY - mPivotY) * getHeight();
    }

    /**
     * Check mirrored state.
     * @return true if the <code>Component</code> is mirrored, false otherwise.
     */
    public boolean isMirrored() {
        return mMirrored;
    }

    /**
     * Check if this component prevents the mirroring of the layout (by
     * not mirroring itself and any of its children).
     * @return true if the component should not be mirrored, false otherwise.
     */
    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }

    /**
     * Return whether this component is currently visible or not.
     * @return If component is visible.
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * This layout will move the current Component so it is packed with {@code component} together
     * by one if it's edges. This works by calculating the position in current components local
     * space using the components pivot as reference. The position is only changed on an axis
     * if the pivot points are valid, i.e. not having {@link #UNCHANGED} as X or Y.
     * @param component The component to layout with
     * @see #layout(Component, float, float, float, float)
     * @see #getPivotPointX()
     * @see #getPivotPointY()
     */
    public void layout(Component component) {
        layout(component, component.getPivotPointX(), component.getPivotPointY(), mPivotX, mPivotY);
    }

    /**
     * This layout will move the current Component so it is packed with {@code component} together
     * by one if it's edges. This works by calculating the position in current components local
     * space using the components pivot as reference. The position is only changed on an axis
     * if the pivot points are valid, i.e. not having {@link #UNCHANGED} as X or Y.
     * The pivot point of this component is used as source pivot.
     * @param component The component to layout with
     * @param pivotX The pivot point in the given component. Note that negative values are valid
     * values.
     * @param pivotY The pivot point in the given component. Note that negative values are valid
     * values.
     * @see #layout(Component, float, float, float, float)
     */
    public void layout(Component component, float pivotX, float pivotY) {
        layout(component, pivotX, pivotY, mPivotX, mPivotY);
    }

    /**
     * This layout will move the current Component so it is packed with {@code component} together
     * by one if it's edges. This works by calculating the position in current components local
     * space using the components pivot as as reference.
     * The position is only changed on an axis if the pivot points are valid,
     * i.e. not having {@link #UNCHANGED} as X or Y.
     * @param component The component to layout with
     * @param pivotX The pivot point in the given component. 
     * This value can be given to reach any point outside this space.
     * Note that negative values are valid values.
     * @param pivotY The pivot point of the given component. 
     * This value can be given to reach any point outside this space.
     * Note that negative values are valid values.
     * @param sourcePivotX Pivot point of this component.
     * This value can be given to reach any point outside this space.
     * Note that negative values are valid values.
     * @param sourcePivotY Pivot point of this component.
     * This value can be given to reach any point outside this space.
     * Note that negative values are valid values.
     * @see #layout(Component)
     * @see #layout(Component, float, float)
     */
    public void layout(Component component, float pivotX, float pivotY, float sourcePivotX,
            float sourcePivotY) {
        layout(component, pivotX, pivotY, sourcePivotX, sourcePivotY, false);
    }

    /**
     * Does the work for {@link #layout(Component, float, float, float, float)} and
     * {@link #layoutInside(Component, float, float, float, float)} methods.
     * @param component The component to layout with.
     * @param pivotX Pivot point X-axis of the given component.
     * @param pivotY Pivot point Y-axis of the given component.
     * @param sourcePivotX Pivot point X-axis of this component.
     * @param sourcePivotY Pivot point Y-axis of this component.
     * @param inside True to use the inner size of the given component.
     */
    protected void layout(Component component, float pivotX, float pivotY, float sourcePivotX,
            float sourcePivotY, boolean inside) {
        // Both components must have a parent, because the positions are turned into root space
        // through getOriginX() and getOriginY(). A root component cannot be laid out, and nothing
        // can be laid out against a root either.
        if (mParent == null) {
            throw new IllegalStateException("Component must be added to scene before layout.");
        }
        if (component.mParent == null) {
            throw new IllegalStateException(
                    "Component to layout inside must be added to scene before layout.");
        }
        float x = mX;
        float y = mY;
        // UNCHANGED is Float.MIN_VALUE, the smallest positive float and not a negative number. A
        // pivot of exactly that value on either side leaves this axis at its current position.
        if (pivotX != UNCHANGED && sourcePivotX != UNCHANGED) {
            // This converts the target point into root space, takes it back into this component's
            // parent space, and then shifts from the sourcePivot point to this component's own
            // pivot, which is what mX stores. For example, with both origins 0, the other
            // component at mX 100, width 40, pivot 0.5 and pivotX RIGHT, the target is 120. For
            // this component, with width 20, pivot 0.5 and sourcePivotX LEFT, x = 120 - (0 - 0.5)
            // * 20 = 130, so its left edge lands on 120.
            x = component.getOriginX() + (inside ? component.getInnerX(pivotX) : component.getX(pivotX))
                    - getOriginX() - (sourcePivotX - mPivotX) * getWidth();
        }
        if (pivotY != UNCHANGED && sourcePivotY != UNCHANGED) {
            y = component.getOriginY() + (inside ? component.getInnerY(pivotY) : component.getY(pivotY))
                    - getOriginY() - (sourcePivotY - mPivotY) * getHeight();
        }
        setPosition(x, y);
    }

    /**
     * Move all the children so that the given pivot point of their common bounds is placed at the
     * pivot point of this component.
     * @param targetPivotX Pivot on the X axis of the children's bounds.
     * @param targetPivotY Pivot on the Y axis of the children's bounds.
     * @see #layoutChildren(float, float, float, float)
     */
    public void layoutChildren(float targetPivotX, float targetPivotY) {
        layoutChildren(mPivotX, mPivotY, targetPivotX, targetPivotY);
    }

    /**
     * Move all the children so that the given target pivot point of their common bounds is placed
     * at the given source pivot point of this component.
     * <p>
     * <strong>Constants:</strong>
     * <ul>
     * <li>{@link #LEFT} for value 0.0f, on the X axis
     * <li> {@link Component#RIGHT} for value 1.0f, on the X axis
     * <li> {@link Component#CENTER} for value 0.5f, on both axes
     * <li> {@link #TOP} for value 0.0f, on the Y axis
     * <li> {@link Component#BOTTOM} for value 1.0f, on the Y axis
     * </ul>
     * Note that negative values and values greater than 1.0f are valid in one of the axes.
     * @param sourcePivotX Pivot point on the x axis of this component.
     * @param sourcePivotY Pivot point on the y axis of this component.
     * @param targetPivotX Pivot point on the x axis for the children.
     * @param targetPivotY Pivot point on the y axis for the children.
     * @see #layoutChildren(float, float)
     */
    public void layoutChildren(float sourcePivotX, float sourcePivotY, float targetPivotX,
            float targetPivotY) {
        RectF bounds = measureChildrenBounds();
        // The children's bounds are in this component's local space, relative to its pivot
        // position. The source offset is therefore measured from mPivotX. For example, with bounds
        // left -30 and width 40, width 100, pivot 0.5, and LEFT as both source and target, x = 0 +
        // 30 + (-0.5 * 100) = -20. The children's left edge then moves from -30 to -50.
        float x = -targetPivotX * bounds.width() + (-bounds.left + (sourcePivotX - mPivotX) * getWidth());
        float y = -targetPivotY * bounds.height() + (-bounds.top + (sourcePivotY - mPivotY) * getHeight());
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = nbrChildren - 1; i >= 0; --i) {
            // Every child is moved by the same amount, so their relative layout is kept. The order
            // of the loop does not matter.
            mChildren.get(i).move(x, y);
        }
    }

    /**
     * Layout method provided for convenience. This works as
     * {@link #layout(Component)}, except that the inner size of the given component is used.
     * @param component The component to use for layout.
     * @see #layoutInside(Component, float, float, float, float)
     */
    public void layoutInside(Component component) {
        layoutInside(component, component.getPivotPointX(), component.getPivotPointY(), mPivotX,
                mPivotY);
    }

    /**
     * Layout method provided for convenience. This works as
     * {@link #layout(Component, float, float)}, except that the inner size of the given component
     * is used.
     * @param component The component to use for layout.
     * @param pivotX Pivot point X-axis of the specified component.
     * @param pivotY Pivot point Y-axis of the specified component.
     * @see #layoutInside(Component, float, float, float, float)
     */
    public void layoutInside(Component component, float pivotX, float pivotY) {
        layoutInside(component, pivotX, pivotY, mPivotX, mPivotY);
    }

    /**
     * Layout method provided for convenience. This works as
     * {@link #layout(Component, float, float, float, float)}, except that the pivot point of the
     * given component is measured within its inner size, that is its padding and margin are
     * respected.
     * @param component The component to use for layout.
     * @param pivotX Pivot point X-axis of the specified component.
     * @param pivotY Pivot point Y-axis of the specified component.
     * @param sourcePivotX Pivot point X-axis of this component.
     * @param sourcePivotY Pivot point Y-axis of this component.
     * @see #layoutInside(Component, float, float)
     * @see #layoutChildren(float, float, float, float)
     */
    public void layoutInside(Component component, float pivotX, float pivotY, float sourcePivotX,
            float sourcePivotY) {
        layout(component, pivotX, pivotY, sourcePivotX, sourcePivotY, true);
    }

    /**
     * Calculate box that bounds this component and all its visible children. The bounding box is
     * created each time, to reuse an instance use {@link #measureBounds(RectF)}.
     * @return The bound of this component
     * @see #measureBounds(RectF)
     * @see #measureChildrenBounds(RectF)
     */
    public RectF measureBounds() {
        return measureBounds(null);
    }

    /**
     * Calculate box that bounded this component and all its children.
     * <p>
     * <b>Important</b>/Note: this method is <em>slow</em> as it will calculate all children moving
     * through all children.
     * @param rect Can reuse instance of rect here if it contains a valid rect, null here will
     * result in a new instance.
     * @return The bound of this component
     * @see #measureChildrenBounds(RectF)
     */
    public RectF measureBounds(RectF rect) {
        return measureBounds(rect, 0f, 0f, true);
    }

    /**
     * Calculate box that bounds only the visible children. The bounding box is created each time,
     * to reuse an instance use {@link #measureChildrenBounds(RectF)}.
     * @return The bound of children
     * @see #measureChildrenBounds(RectF)
     * @see #measureBounds(RectF)
     */
    public RectF measureChildrenBounds() {
        return measureChildrenBounds(null);
    }

    /**
     * Calculate box that bounded only the children.
     * <p>
     * Children transparency will not have impact on if they are valid to measure or not.
     * @param rect Can reuse instance of rect here if it contains a valid rect, null here will
     * result in a new instance.
     * @return The bound of children
     * @see #measureBounds(RectF)
     */
    public RectF measureChildrenBounds(RectF rect) {
        // Passing -mX and -mY cancels the shift by mX and mY inside measureBounds. The children
        // then come out relative to this component's pivot position. For example, with mX 10 and a
        // child whose getX(LEFT) is 5, left is -10 + 10 + 5 = 5.
        return measureBounds(rect, -mX, -mY, false);
    }

    /**
     * Mirror layout. Toggles the mirrored state of this <code>Component</code> and mirrors the
     * position, pivot point and padding of its children horizontally.
     * <p>
     * Any children is also mirrored (but can prevent it). This mirroring is done using
     * {@link #mirrorLayout()} on each of the children. Nothing is done if this component
     * prevents layout mirroring.
     */
    public void mirrorLayout() {
        // A component that prevents mirroring leaves its own state and its whole subtree
        // unchanged, even when it is reached by a parent's call.
        if (!isPreventingLayoutMirroring()) { // We should mirror
            // This is a toggle, so calling mirrorLayout() twice restores the original layout.
            mMirrored = !mMirrored;
            Component child;
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < nbrChildren; ++i) {
                child = mChildren.get(i);
                // A child that prevents mirroring is skipped completely. It keeps its position,
                // pivot and padding, and its descendants are not visited.
                if (!child.isPreventingLayoutMirroring()) {
                    float localX = getInnerX(LEFT) - child.mX; // Save rel pos
                    // The inner edges cancel out. getInnerX(RIGHT) equals getInnerX(LEFT) +
                    // getInnerWidth(), so the new x is always -child.mX, a reflection about this
                    // component's pivot position. This component's own padding, margin and mX play
                    // no part in it. For example, a child at x 30 moves to x -30.
                    child.setPosition(getInnerWidth() + localX - getInnerX(RIGHT), child.mY);
                    // The pivot is mirrored as well, so the child reaches out from its reflected
                    // position in the opposite direction. For example, pivot 0.2 becomes 0.8.
                    // Without this, only the anchor point would flip and the child's box would not
                    // be a true mirror image.
                    child.setPivotPoint(RIGHT - child.mPivotX, child.mPivotY);
                    // Swap left and right padding
                    RectF padding = child.mPadding;
                    // Padding is swapped after the position and pivot are set, so later mirroring
                    // of the child's own children sees its final padding.
                    child.setPadding(padding.right, padding.top, padding.left, padding.bottom);
                    // The child toggles its own mMirrored and reflects its children about its own
                    // pivot. Each level of the tree is handled this way, one at a time.
                    child.mirrorLayout();
                }
            }
        }
    }

    /**
     * Move the component to a new location, relative its parent. This will just change the position
     * with the given delta values.
     * @param byX Amount to move in the x axis.
     * @param byY Amount to move in the y axis.
     */
    public void move(float byX, float byY) {
        mX += byX;
        mY += byY;
    }

    /**
     * Called when this <code>Component</code> is added to their parent as child. The default
     * implementation is empty.
     * @param parent Parent that we are added to.
     */
    public void onAddedTo(Component parent) {
        // Implemented by a child
    }

    /*
     * ================================================================== Callbacks
     * ==================================================================
     */
    /**
     * This is called during the draw pass and represents the actual draw call.
     * @param canvas Canvas to draw on.
     * @param x The left position of the component's content.
     * @param y The top position of the component's content.
     * @see #draw(Canvas, float, float)
     * @see Canvas
     */
    public void onDraw(Canvas canvas, float x, float y) {
        // Implemented by a child
    }

    /**
     * Called when this <code>Component</code> is removed from their parent as child. The default
     * implementation is empty.
     * @param parent Parent that we no longer is a part of.
     */
    public void onRemovedFrom(Component parent) {
        // Implemented by a child
    }

    /**
     * Implement this method to handle touch screen motion events.
     * @param event The MotionEvent event.
     * @return <code>false</code> indicate that we don't handle the given event, i.e. that we could
     * not use it. This generally means we should not consume it.
     * @see #dispatchTouchEvent(MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Remove a child <code>Component</code> from the list of children that should be rendered when
     * this component is drawn.
     * @param child Child to remove from  parent.
     * @return The removed component, if any. <code>null</code> if no component was removed.
     * @see #removeChildAt(int)
     */
    public Component removeChild(Component child) {
        // As in removeChildAt, the child's mParent is cleared and onRemovedFrom is called.
        if (mChildren != null && mChildren.remove(child)) {
            child.mParent = null;
            child.onRemovedFrom(this);
            return child;
        }
        return null;
    }

    /**
     * Remove a child <code>Component</code> from the list of children that should be rendered when
     * this component is drawn.
     * @param id Id of child to remove.
     * @return The removed component, if any. <code>null</code> if no component was removed.
     * @see #removeChildAt(int)
     */
    public Component removeChild(String id) {
        Component child = null;
        // findById also matches deeper descendants, but removeChild(Component) only removes from
        // this component's own list. A match that is not a direct child therefore gives null.
        if (mChildren != null && (child = findById(id)) != null) {
            return removeChild(child);
        }
        return child;
    }

    /**
     * Remove a child <code>Component</code> at a specific position from the list of children that
     * should be rendered when this component is drawn.
     * @param index Index to remove from list of children.
     * @return The removed component, if any. <code>null</code> if no component was removed.
     * @see #removeChild(Component)
     * @see #removeChild(String)
     */
    public Component removeChildAt(int index) {
        Component child = null;
        // ArrayList.remove(int) throws IndexOutOfBoundsException for an index outside the list.
        // The null check only skips entries that were stored as null.
        if (mChildren != null && (child = mChildren.remove(index)) != null) {
            child.mParent = null;
            child.onRemovedFrom(this);
        }
        return child;
    }

    /**
     * Remove the property set for the specified name.
     * <p>
     * Properties is a way to store and retrieve data in a component, this is often used in
     * animations.
     * @param property The property associated with the specified name.
     * @return Property removed with the specified name.
     * @see #removeProperty(String, Object)
     * @see #getProperty(String)
     * @see #setProperty(String, Object)
     */
    public Object removeProperty(String property) {
        return removeProperty(property, null);
    }

    /**
     * Remove the property set for the specified name.
     * <p>
     * <strong>Note:</strong> If no property is found and the specified value is null, this method
     * does nothing and returns no value (null).
     * <p>
     * Properties is a way to store and retrieve data in a component, this is often used in
     * animations.
     * @param property The property to retrieve.
     * @param value Value to return if property does not exist.
     * @return Property associated with the specified name or value if no property is found.
     * @see #removeProperty(String)
     * @see #getProperty(String)
     * @see #setProperty(String, Object)
     */
    public Object removeProperty(String property, Object value) {
        if (mProperties != null && mProperties.containsKey(property)) {
            // As in getProperty, a key stored with a null value removes that entry and returns
            // null and not the default.
            value = mProperties.remove(property);
        }
        return value;
    }

    /**
     * Replaces the first occurrence of a child with another child, if the original isn't found the
     * new child will be added.
     * @param oldChild The old component.
     * @param newChild The new component.
     * @return true if old child was replaced successfully or false if new child was added instead.
     */
    public boolean replaceChild(Component oldChild, Component newChild) {
        int index;
        if (mChildren != null && ((index = mChildren.indexOf(oldChild)) != -1)) {
            // The new child takes the old child's slot, so the drawing order is kept. The old
            // child is detached before the new one is attached.
            mChildren.set(index, newChild);
            oldChild.mParent = null;
            oldChild.onRemovedFrom(this);
            newChild.mParent = this;
            newChild.onAddedTo(this);
            return true;
        } else {
            addChild(newChild);
            return false;
        }
    }

    /**
     * Replaces the first occurrence of a child with another child, if the original isn't found the
     * new child will be added.
     * @param oldId The old component's id.
     * @param newChild The new component.
     * @return true if old child was replaced successfully or false if new child was added instead.
     */
    public boolean replaceChild(String oldId, Component newChild) {
        Component oldChild;
        // findById may return a deeper descendant. replaceChild(Component) then does not find it
        // in this list, and newChild is appended.
        if (mChildren != null && (oldChild = findById(oldId)) != null) {
            return replaceChild(oldChild, newChild);
        } else {
            addChild(newChild);
            return false;
        }
    }

    /*
     * ================================================================== Setters
     * ==================================================================
     */
    /**
     * Set the alpha for the whole component.
     * @param alpha Value in range 0 (transparent) to 255 (fully opaque)
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    /**
     * Set the alpha for the whole component in a range of 0.0f to 1.0f.
     * @param alpha Value in range 0.0f (transparent) to 1.0f (fully opaque)
     */
    public void setAlphaf(float alpha) {
        // The value is rounded and not truncated, so 0.5 gives 128.
        mPaint.setAlpha(Math.round(255 * alpha));
    }

    /**
     * Set the clipping area of this component to it determined bounds. This mean {@link
     * #getWidth()} and {@link #getHeight()} will be taken as clip values from 0 and 0.
     * @see #setClip
     * @see #setNoClipping()
     */
    public void setAutoClipping() {
        mClipMode = CLIP_AUTO;
    }

    /**
     * Set color to be used for background for this component.
     * @param color A color value in the form 0xAARRGGBB. 0 value resets background, that is there
     * will be no background drawn.
     */
    public void setBackgroundColor(int color) {
        // Only the exact value 0 removes the background. Other fully transparent colors still keep
        // a paint and draw a rect.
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
     * Set to true if children shall be drawn sorted by their order, false if not.
     * @param sort Consider ordering of the children.
     */
    public void setChildOrderingConsidered(boolean sort) {
        mChildOrderingConsidered = sort;
    }

    /**
     * Sets the clipping area for this component to the given bounds.
     * @param mode Clipping mode, Either CLIP_LOCAL or CLIP_GLOBAL.
     * @param x Left position.
     * @param y Top position.
     * @param w Width.
     * @param h Height.
     * @see #setNoClipping()
     */
    public void setClip(int mode, float x, float y, float w, float h) {
        // The mode is stored as given, and draw() treats any unknown value other than CLIP_NONE as
        // global.
        mClipMode = mode;
        if (mClip == null) {
            mClip = new RectF(x, y, x + w, y + h);
        } else {
            // The existing rect is reused so that repeated calls do not allocate.
            mClip.set(x, y, x + w, y + h);
        }
    }

    /**
     * Sets the clipping area for this component to the given bounds.
     * @param mode Clipping mode, Either CLIP_LOCAL or CLIP_GLOBAL.
     * @param rect Bounds to use, null for no clipping.
     * @see #setNoClipping()
     */
    public void setClip(int mode, Rect rect) {
        if (rect != null) {
            setClip(mode, rect.left, rect.top, rect.width(), rect.height());
        } else {
            setNoClipping();
        }
    }

    /**
     * Sets the clipping area for this component to the given bounds.
     * @param mode Clipping mode, Either CLIP_LOCAL or CLIP_GLOBAL.
     * @param rect Bounds to use, null for no clipping.
     * @see #setNoClipping()
     */
    public void setClip(int mode, RectF rect) {
        if (rect != null) {
            setClip(mode, rect.left, rect.top, rect.width(), rect.height());
        } else {
            setNoClipping();
        }
    }

    /**
     * Set an id for this <code>Component</code>. The id can be used to search for a
     * <code>Component</code>. Only needed for components that other components wants to interact
     * with. An <code>Component</code> does not have to set an id.
     * @param id The id to associate with the component.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Set the same margin on all sides.
     * @param margin The margin in pixels.
     */
    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    /**
     * Set the margin.
     * @param left Left margin in pixels.
     * @param top Top margin in pixels.
     * @param right Right margin in pixels.
     * @param bottom Bottom margin in pixels.
     */
    public void setMargin(float left, float top, float right, float bottom) {
        mMargin.set(left, top, right, bottom);
    }

    /**
     * Set the margin.
     * @param margin The margin in pixels.
     */
    public void setMargin(Rect margin) {
        mMargin.set(margin);
    }

    /**
     * Set the margin.
     * @param margin The margin in pixels.
     */
    public void setMargin(RectF margin) {
        mMargin.set(margin);
    }

    /**
     * When using {@link #setClip(int, float, float, float, float)}, {@link #setClip(int, Rect)}
     * or {@link #setClip(int, RectF)}, using this method will disable clipping until explicitly
     * set.
     * @see #setAutoClipping()
     * @see #setClip
     */
    public void setNoClipping() {
        mClipMode = CLIP_NONE;
    }

    /**
     * Use this method to quickly (bypass alpha blending) render components in scene. It should
     * always be used when non-transparent components are drawn over other components. It may still
     * be set with images with transparency, then if set to true only pixels with 100% alpha will
     * be drawn. It is not needed, and will actually have negative performance impact, if the
     * component is currently hidden beneath other components. Note that this will have side-effect
     * of other paint settings as well! Will not affect alpha other then checking if its 0 how ever.
     * @param opaque Set to true if the component does not have any transparent parts.
     */
    public void setOpaque(boolean opaque) {
        if (opaque) {
            // SRC replaces the destination pixels, including their alpha, instead of blending with
            // them. This setting is kept on mPaint, which subclasses may share for other drawing.
            mPaint.setXfermode(SRC_MODE);
        } else {
            mPaint.setXfermode(null);
        }
    }

    /**
     * Sets the order in witch this component will be drawn. This value will only be used if {@link
     * #drawChildrenSorted(Canvas, float, float)} is used. Setting a value to a component will have
     * no effect on the component itself.
     * <p>
     * Lower values will be drawn first. So the higher the value is, the more in <em>front</em> of
     * the other children the component will be. If the order is the same for more than one
     * component, they will be drawn in the order of insertion.
     * @param order float value which order the component will be drawn.
     */
    public final void setOrder(float order) {
        mOrder = order;
    }

    /**
     * Set the same padding on all sides of this <code>Component</code>.
     * @param padding The padding in pixels.
     */
    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Update the padding only for this <code>Component</code>.
     * @param left The padding on the left side in pixels.
     * @param top The padding on the top side in pixels.
     * @param right The padding on the right side in pixels.
     * @param bottom The padding on the bottom side in pixels.
     */
    public void setPadding(float left, float top, float right, float bottom) {
        mPadding.set(left, top, right, bottom);
    }

    /**
     * Update the padding only for this <code>Component</code>.
     * @param padding The padding in pixels.
     */
    public void setPadding(Rect padding) {
        mPadding.set(padding);
    }

    /**
     * Update the padding only for this <code>Component</code>.
     * @param padding The padding in pixels.
     */
    public void setPadding(RectF padding) {
        mPadding.set(padding);
    }

    /**
     * Set the paint to be used for this <code>Component</code>. This specifies its
     * color/font/etc. This may be overridden when needed. A sub class could for example react on a
     * pressed state by changing color.
     * @param paint The paint to use.
     */
    public void setPaint(Paint paint) {
        // The paint is stored by reference, and alpha and opaque settings change it directly. A
        // null paint makes draw() throw, because draw() reads its alpha.
        mPaint = paint;
    }

    /**
     * Pivot point, where this component are supposed to align towards another component. It is
     * represented with values from 0.0f to 1.0f, but may also take any other values. See {@link
     * Component} documentations for a more descriptive explanation of this value.
     * @param x The horizontal pivot on the x axis. Usually within 0.0f and 1.0f.
     * @param y The pivot on the y axis. Usually within 0.0f and 1.0f.
     * @see Component#LEFT
     * @see Component#RIGHT
     * @see Component#CENTER
     * @see Component#TOP
     * @see Component#BOTTOM
     * @see #getPivotPointX()
     * @see #getPivotPointY()
     */
    public void setPivotPoint(float x, float y) {
        mPivotX = x;
        mPivotY = y;
    }

    /**
     * Update the position of this <code>Component</code>, relative to its parent.
     * @param x New position on x
     * @param y New position on y
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Local Position of this <code>Component</code>, relative to its parent. Here it sets the
     * position so the given pivot point gets the position given by {@code x} and {@code y}
     * @param x X position for the given pivot point
     * @param y Y position for the given pivot point
     * @param pivotX Pivot point on the x axis to place at {@code x}.
     * @param pivotY Pivot point on the y axis to place at {@code y}.
     * @see #setPivotPoint(float, float)
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // Just measure and set X/Y
        mX = x - (pivotX - mPivotX) * getWidth();
        // Both axes move the pivot so that the requested pivotX and pivotY point lands on x and y.
        // For example, with height 40, mPivotY 0.5, y 100 and pivotY TOP, mY = 100 - (0 - 0.5) *
        // 40 = 120, so the top edge is at 100.
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    /**
     * Set whether the layout should be mirrored or not.
     * <p>
     * Use this method to force the component to not mirror its layout
     * when {@link #mirrorLayout()} is called. This will not restore
     * the layout of the component if it has already been mirrored.
     * @param preventMirror True to prevent mirroring of this component and its children.
     */
    public void setPreventLayoutMirroring(boolean preventMirror) {
        mPreventLayoutMirroring = preventMirror;
    }

    /**
     * Store property for the specified name. Properties is a way to store
     * data in a component, this is often used i n animations.
     * @param property Property name to store.
     * @param value Value to store.
     * @see #getProperty(String)
     * @see #getProperty(String, Object)
     * @see #removeProperty(String)
     * @see #removeProperty(String, Object)
     */
    public void setProperty(String property, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<String, Object>();
        }
        // The map is created on first use, so components without properties do not allocate one.
        mProperties.put(property, value);
    }

    /**
     * Sets the size of this component, excluding padding.
     * @param width Width of component.
     * @param height Height of component.
     */
    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Adopt the size to another component.
     * @param component The component to use and its size.
     * @param adoptPadding Flag to indicate if margin and padding also should be adopted from given
     * component.
     */
    public void setSizeTo(Component component, boolean adoptPadding) {
        // getWidth() and getHeight() include the other component's padding, and that becomes this
        // component's inner size. With other mWidth 100 and padding 10, this mWidth is 120. With
        // adoptPadding, this component's getWidth() is then 140.
        setSize(component.getWidth(), component.getHeight());
        if (adoptPadding) {
            // RectF.set copies the values, so the two components do not share margin or padding
            // objects.
            setMargin(component.getMargin());
            setPadding(component.getPadding());
        }
    }

    /**
     * Set the size to the children. This will calculate the size each time so only use it once to
     * save calculation.
     */
    public void setSizeToChildren() {
        RectF bounds = measureChildrenBounds();
        // Only the size is set. The children are not moved, so layoutChildren may still be needed
        // to place them inside.
        setSize(bounds.width(), bounds.height());
    }

    /**
     * Set the size two the parent. This will simply calls {@link #setSizeTo(Component, boolean)}.
     * @param adoptPadding If you also want to adopt the parents padding or not.
     * @see #setSizeTo(Component, boolean)
     */
    public void setSizeToParent(boolean adoptPadding) {
        Component parent = getParent();
        if (parent != null) {
            setSizeTo(parent, adoptPadding);
        }
    }

    /**
     * Set if the <code>Component</code> should be visible or not. A component that is not visible
     * is not drawn, and neither are its children.
     * @param visible If visible or not.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Copies the children into {@link #mSorted} and sorts them in rendering order using
     * insertion sort. The array is reused to reduce the number of instantiations.
     * @see #getChildrenSorted()
     */
    protected void sortChildren() {
        int size = mChildren.size();
        // The array only grows and never shrinks, so it is reused across frames.
        if (mSorted == null || mSorted.length < size) {
            mSorted = new Component[size];
        }
        // List.toArray fills mSorted in place when it is large enough, and it puts null right
        // after the last child when the array is longer. The array can be longer than the list, so
        // only the first size entries are valid. This method needs mChildren to be non-null.
        mSorted = mChildren.toArray(mSorted);
        final Component[] sorted = mSorted;
        Component temp;
        float order; // temporary for order
        int j; // index used in insert reverse
        for (int i = 1; i < size; i++) {
            temp = sorted[i];
            order = temp.mOrder;
            // The strict comparison keeps children with equal order in insertion order, making the
            // sort stable.
            if (order < sorted[i - 1].mOrder) { // Insert/move
                sorted[i] = sorted[i - 1]; // Move to right
                for (j = i - 2; j >= 0; j--) {
                    // Find the new position
                    if (order >= sorted[j].mOrder) {
                        break;
                    }
                    sorted[j + 1] = sorted[j]; // To the right
                }
                // j is one less than the insert index when the loop ends, which is -1 when the
                // child belongs first.
                sorted[j + 1] = temp; // Insert it at the new position
            }
        }
    }

    /**
     * Converts a distance within the X axis in a scale of 0.0f to 1.0f, to pixels value.
     * A width and/or height of 1.0f means the whole width/height of the component.
     * @param distanceX The distance on X axis.
     * @return Value converted in pixels.
     * @see #getWidth()
     */
    public float toPixelDistanceX(float distanceX) {
        return distanceX * getWidth();
    }

    /**
     * Converts a distance within the Y axis in a scale of 0.0f to 1.0f, to pixels value.
     * A width and/or height of 1.0f means the whole width/height of the component.
     * @param distanceY The distance on Y axis.
     * @return Value converted in pixels.
     * @see #getHeight()
     */
    public float toPixelDistanceY(float distanceY) {
        return distanceY * getHeight();
    }

    /**
     * Convert a relative value on the x axis distance from the component's left edge into it's
     * pixel value.
     * @param distanceX The distance on x axis.
     * @return Value converted in pixels.
     * @see #getX(float) 
     */
    public float toPixelPositionX(float distanceX) {
        // This is measured from the left edge, not from the pivot. With mX 50, width 100 and pivot
        // 0.5, the value 0.25 gives 25.
        return getX(LEFT) + toPixelDistanceX(distanceX);
    }

    /**
     * Convert a relative value on the y axis distance from the component's top edge into it's
     * pixel value.
     * @param distanceY The distance on y axis.
     * @return Value converted in pixels.
     * @see #getY(float) 
     */
    public float toPixelPositionY(float distanceY) {
        return getY(TOP) + toPixelDistanceY(distanceY);
    }

    @Override
    public String toString() {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        return new StringBuilder()
                .append((mId != null) ? (mId + " (" + super.toString() + ") ") : super.toString())
                .append(" [x=").append(mX).append(", y=").append(mY).append(", w=").append(mWidth)
                .append(", h=").append(mHeight).append(", visible=").append(mVisible)
                .append(", order=").append(mOrder).append(", children=").append(nbrChildren)
                .append("]").toString();
    }
}
