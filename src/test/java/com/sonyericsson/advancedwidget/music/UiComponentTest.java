/*
 * Exercises the uicomponent toolkit on plain bitmaps under Robolectric, with no window involved.
 * Containers are placed by pivots, margins and padding, mirrored and drawn into a canvas, and the
 * tests assert exact coordinates or pixel colours. Touch tests send MotionEvents built by event()
 * through dispatchTouchEvent or straight to a button, using the Clickable subclass to count
 * clicks. The remaining tests cover nine-patch and label sizing, the helpers in Utils and
 * TimeFormat's output.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.music.uicomponent.Button;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Container;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.advancedwidget.music.uicomponent.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drawing toolkit and the time format. */
@RunWith(RobolectricTestRunner.class)
public class UiComponentTest {
    /**
     * Tolerance for every float comparison of positions and sizes.
     */
    private static final float DELTA = 0.001f;
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Down time, event time and meta state are all 0; only the action and the point matter to the
     * components.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A button that counts its clicks and keeps where it was last released. */
    private static class Clickable extends Button {
        int clicks;
        float releasedX;
        float releasedY;

        Clickable(Bitmap released, Bitmap pressed, int touchSlop) {
            super(released, pressed, touchSlop);
        }

        @Override
        public void onClick(float x, float y) {
            clicks++;
        }

        /**
         * super runs first so that Button still does its own release handling, such as going back
         * to the released bitmap, before the point is kept.
         */
        @Override
        public void onRelease(float x, float y) {
            super.onRelease(x, y);
            releasedX = x;
            releasedY = y;
        }
    }

    @Test
    public void layoutPlacesByPivotsMarginsAndPadding() {
        Container root = new Container(200, 100);
        Container box = new Container(100, 40);
        Container item = new Container(20, 10);
        root.addChild(box);
        root.addChild(item);
        box.setPosition(50, 20);
        box.setMargin(5);
        box.setPadding(1, 2, 3, 4);

        // Padding 1 left and 3 right widen 100 to 104. Centred on x 50, the box spans -2 to 102,
        // and its inner edges come in by padding plus margin, to 4 and 94.
        assertEquals(104, box.getWidth(), DELTA);
        assertEquals(-2 + 6, box.getInnerX(Component.LEFT), DELTA);
        assertEquals(102 - 3 - 5, box.getInnerX(Component.RIGHT), DELTA);

        // The item's left edge on the box's right edge, centres level.
        item.layout(box, Component.RIGHT, Component.CENTER, Component.LEFT, Component.CENTER);
        // The box's right edge is at 102, so the item's left edge lands there.
        assertEquals(102, item.getX(Component.LEFT), DELTA);
        assertEquals(box.getY(Component.CENTER), item.getY(Component.CENTER), DELTA);

        // Inside: the item's bottom right on the box's inner bottom right.
        item.layoutInside(box, Component.RIGHT, Component.BOTTOM, Component.RIGHT,
                Component.BOTTOM);
        assertEquals(box.getInnerX(Component.RIGHT), item.getX(Component.RIGHT), DELTA);
        assertEquals(box.getInnerY(Component.BOTTOM), item.getY(Component.BOTTOM), DELTA);

        // Children that all lie left of and above the pivot.
        Container group = new Container();
        Container far = new Container(20, 10);
        Container near = new Container(16, 8);
        group.addChild(far);
        group.addChild(near);
        far.setPosition(-50, -30);
        near.setPosition(-20, -12);
        // far, 20 by 10 and centred on (-50, -30), covers -60 to -40 and -35 to -25. near, 16 by 8
        // at (-20, -12), covers -28 to -12 and -16 to -8. Their union is 48 by 27.
        assertEquals(new RectF(-60, -35, -12, -8), group.measureChildrenBounds());
        group.setSizeToChildren();
        assertEquals(48, group.getWidth(), DELTA);
        assertEquals(27, group.getHeight(), DELTA);

        // Laid out by a top left pivot, the children's top left comes onto that pivot.
        group.setPivotPoint(Component.LEFT, Component.TOP);
        // The children move together, so their common bounds now start at the group's top-left
        // pivot.
        group.layoutChildren(Component.LEFT, Component.TOP);
        assertEquals(new RectF(0, 0, 48, 27), group.measureChildrenBounds());

        // A child removed by its id no longer has this parent.
        Container named = new Container("named", 10, 10);
        root.addChild(named);
        // The child is found by the id given to its constructor and is returned.
        assertSame(named, root.removeChild("named"));
        assertNull(named.getParent());
    }

    @Test
    public void mirrorLayoutReflectsChildrenUnlessPrevented() {
        Container root = new Container(200, 100);
        Container moved = new Container(20, 10);
        Container kept = new Container(20, 10);
        root.addChild(moved);
        root.addChild(kept);
        moved.setPosition(30, 5);
        moved.setPivotPoint(0.2f, 0.5f);
        moved.setPadding(1, 0, 4, 0);
        kept.setPosition(30, 5);
        kept.setPreventLayoutMirroring(true);

        root.mirrorLayout();

        // x 30 reflects to -30 and the pivot x 0.2 becomes 1 - 0.2. Left and right padding swap,
        // so the left becomes 4.
        assertEquals(-30, moved.getX(), DELTA);
        assertEquals(0.8f, moved.getPivotPointX(), DELTA);
        assertEquals(4, moved.getPadding().left, DELTA);
        assertTrue(moved.isMirrored());
        assertEquals(30, kept.getX(), DELTA);
        assertFalse(kept.isMirrored());
    }

    @Test
    public void drawsInOrderInsideItsClip() {
        Container root = new Container(20, 20);
        root.setPosition(10, 10);
        Image under = new Image(solid(10, 10, 0xFFFF0000));
        Image over = new Image(solid(10, 10, 0xFF00FF00));
        Image wide = new Image(solid(20, 4, 0xFF0000FF));
        Container clipped = new Container(10, 4);
        root.addChild(under);
        root.addChild(over);
        root.addChild(clipped);
        clipped.addChild(wide);
        over.setPosition(2, 0);
        clipped.setPosition(0, 8);
        clipped.setAutoClipping();

        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));

        // Root is 20 by 20 at (10, 10), so it covers the whole bitmap. under spans x 5 to 15 and
        // over spans x 7 to 17, so x 6 shows only red. At x 10 green wins because over was added,
        // and so drawn, later. wide is 20 wide, but auto-clipping keeps it to clipped's x 5 to 15,
        // so (10, 18) is blue and (2, 18) stays empty.
        assertEquals(0xFFFF0000, bitmap.getPixel(6, 10));
        assertEquals(0xFF00FF00, bitmap.getPixel(10, 10));
        assertEquals(0xFF0000FF, bitmap.getPixel(10, 18));
        assertEquals(0, bitmap.getPixel(2, 18));
        // The root's x of 10, plus over's offset of 2, minus half its width of 10.
        assertEquals(10 + 2 - 5, over.getScreenX());

        // The background covers the padded box, x 4 to 30.
        Container padded = new Container(20, 10);
        // Padding of 6 on the left widens 20 to 26, and centred on x 17 that is 4 to 30.
        padded.setPadding(6, 0, 0, 0);
        padded.setPosition(17, 5);
        padded.setBackgroundColor(0xFFFF0000);
        Bitmap box = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        padded.draw(new Canvas(box));
        assertEquals(0xFFFF0000, box.getPixel(4, 5));
        assertEquals(0xFFFF0000, box.getPixel(29, 5));
        assertEquals(0, box.getPixel(31, 5));

        // Scaled, an image's content still starts past its padding.
        Image scaled = new Image(solid(5, 5, 0xFF0000FF));
        scaled.setPadding(4, 0, 0, 0);
        scaled.setScaling(2);
        scaled.setPosition(0, 0, Component.LEFT, Component.TOP);
        Bitmap strip = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        scaled.draw(new Canvas(strip));
        // x 2 lies in the left padding and stays empty, while x 12 lies in the doubled 5-pixel
        // content.
        assertEquals(0, strip.getPixel(2, 2));
        assertEquals(0xFF0000FF, strip.getPixel(12, 2));
    }

    @Test
    public void touchGoesToTheTopmostChildFirst() {
        Bitmap image = solid(10, 10, 0xFFFFFFFF);
        Container root = new Container(20, 20);
        Clickable below = new Clickable(image, image, -1);
        Clickable above = new Clickable(image, image, -1);
        root.addChild(below);
        root.addChild(above);
        root.createBitmap();

        // Both buttons cover (10, 10); the one added last is asked first and takes the whole
        // gesture, so below never sees it.
        assertTrue(root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        assertTrue(root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 10)));
        assertEquals(1, above.clicks);
        assertEquals(0, below.clicks);
        // A point outside every child is not consumed.
        assertFalse(root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40)));

        // After a tap on prev, a gesture that begins on next and slides past its slop onto prev
        // clicks neither.
        Container bar = new Container(60, 20);
        Clickable prev = new Clickable(image, image, 10);
        Clickable next = new Clickable(image, image, 10);
        bar.addChild(prev);
        bar.addChild(next);
        prev.setPosition(-20, 0);
        next.setPosition(20, 0);
        bar.createBitmap();
        // Five pixels in from each button's left edge, which is the centre of the 10-pixel image.
        float onPrev = prev.getScreenX() + 5;
        float onNext = next.getScreenX() + 5;
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, onPrev, 10));
        assertTrue(bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, onPrev, 10)));
        // From next to prev is 40 pixels, past the slop of 10, so next drops the gesture. prev
        // never saw the down, so the up on it is no click, and prev keeps the single click from
        // the tap above.
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, onNext, 10));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, onPrev, 10));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, onPrev, 10));
        assertEquals(1, prev.clicks);
        assertEquals(0, next.clicks);
    }

    @Test
    public void buttonTakesTouchesInItsPaddingAndDropsThemPastTheSlop() {
        Bitmap released = solid(10, 10, 0xFFFFFFFF);
        Bitmap pressed = solid(10, 10, 0xFF000000);
        Container root = new Container(100, 100);
        Clickable button = new Clickable(released, pressed, 8);
        root.addChild(button);
        button.setTouchPadding(5);
        root.createBitmap();
        float x = button.getScreenX();
        float y = button.getScreenY();

        // With 5 pixels of touch padding, the 10 by 10 button takes x - 5 to x + 15 and y - 5 to y
        // + 15, edges included. So y + 15 is in, and x - 6 is one pixel out.
        assertTrue(button.containsTouch(x - 5, y + 15));
        assertFalse(button.containsTouch(x - 6, y));

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, x - 4, y));
        assertSame(pressed, button.getBitmap());
        // From x - 4 to x + 4 is a move of exactly 8; that is not past the slop of 8, so the press
        // holds and the up clicks.
        button.onTouchEvent(event(MotionEvent.ACTION_MOVE, x + 4, y));
        button.onTouchEvent(event(MotionEvent.ACTION_UP, x + 4, y));
        assertEquals(1, button.clicks);
        assertSame(released, button.getBitmap());

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // Each axis moves only 6, under 8, yet the press is dropped, so the slop is judged on the
        // combined move. The later up then clicks nothing.
        assertFalse(button.onTouchEvent(event(MotionEvent.ACTION_MOVE, x + 6, y + 6)));
        assertSame(released, button.getBitmap());
        button.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        assertEquals(1, button.clicks);

        // With the slop off, sliding off releases at the point local to the button.
        Clickable free = new Clickable(released, pressed, -1);
        root.addChild(free);
        root.createBitmap();
        free.onTouchEvent(event(MotionEvent.ACTION_DOWN, x + 2, y + 2));
        // free sits where button does, so its screen origin is also (x, y). Sliding to x + 32
        // leaves the 10-pixel image and calls onRelease with the local point (32, 2).
        free.onTouchEvent(event(MotionEvent.ACTION_MOVE, x + 32, y + 2));
        assertEquals(32, free.releasedX, DELTA);
        assertEquals(2, free.releasedY, DELTA);
    }

    @Test
    public void ninePatchContentSizeAddsItsPadding() {
        NinePatchImage highlight = new NinePatchImage(context.getResources(),
                R.drawable.focus_highlight);
        highlight.setContentSize(100, 20);
        // The nine-patch's own padding adds 6 to each content dimension: 100 by 20 becomes 106 by
        // 26. The bitmap it creates has that same width.
        assertEquals(106, highlight.getWidth(), DELTA);
        assertEquals(26, highlight.getHeight(), DELTA);
        assertEquals(106, highlight.createBitmap().getWidth());

        highlight.setScaling(2, 0.5f);
        // Scaling multiplies the whole size, padding included: 106 × 2 and 26 × 0.5.
        assertEquals(212, highlight.getWidth(), DELTA);
        assertEquals(13, highlight.getHeight(), DELTA);
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void labelSizeFollowsItsText() {
        TextWidgetLabel label = new TextWidgetLabel(context);
        label.setText("Harbour Lights");
        float width = label.getWidth();
        assertTrue(width > 0);
        label.setText("Harbour Lights, live at the pier");
        assertTrue(label.getWidth() > width);

        label.setMargin(2);
        label.setText("");
        // With empty text only the margin is left, 2 on each side, and the height is the paint's
        // text size plus the same 4.
        assertEquals(4, label.getWidth(), DELTA);
        assertEquals(label.getPaint().getTextSize() + 4, label.getHeight(), DELTA);

        // Placed by its top left corner, a centre-pivot label draws its text inside its box.
        TextWidgetLabel side = new TextWidgetLabel(context);
        side.setText("Side B");
        side.setPosition(30, 4, Component.LEFT, Component.TOP);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        side.draw(new Canvas(bitmap));
        // Only columns are checked: every coloured pixel must lie between x 30 and the label's
        // right edge, rounded up.
        int right = (int) Math.ceil(30 + side.getWidth());
        int inside = 0;
        int outside = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    if (x >= 30 && x <= right) {
                        inside++;
                    } else {
                        outside++;
                    }
                }
            }
        }
        assertTrue(inside > 50);
        assertEquals(0, outside);

        // Colour, typeface, width scaling and size render the text again.
        side.setTextColor(0xFF00FF00);
        bitmap.eraseColor(0);
        side.draw(new Canvas(bitmap));
        int green = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                green += bitmap.getPixel(x, y) == 0xFF00FF00 ? 1 : 0;
            }
        }
        // Only pixels of exactly the new colour are counted, since anti-aliased edges blend it.
        assertTrue(green > 20);
        width = side.getWidth();
        side.setTextTypeface(Typeface.MONOSPACE);
        assertTrue(side.getWidth() != width);
        width = side.getWidth();
        side.setTextWidthScaling(2);
        assertEquals(2, side.getTextWidthScaling(), DELTA);
        // Doubling the width scaling must more than widen the label by half, which leaves room for
        // spacing that does not scale.
        assertTrue(side.getWidth() > 1.5f * width);
        side.setTextSize(context.getResources(), R.dimen.tracklabel_textSize);
        // The dimension is read in pixels for the xhdpi qualifier this test runs with.
        assertEquals(28, side.getTextSize(), DELTA);
    }

    @Test
    public void utilsFitTextAndScale() {
        float size = Utils.getTextSizeToFit("Harbour Lights", 40, 8, 60);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(size);
        // Together with the next check, this shows the result is the largest whole size at which
        // the text fits in 60: one size more no longer fits.
        assertTrue(paint.measureText("Harbour Lights") <= 60);
        paint.setTextSize(size + 1);
        assertTrue(paint.measureText("Harbour Lights") > 60);
        // When nothing fits in a width of 1, the lower bound of 8 is returned.
        assertEquals(8, Utils.getTextSizeToFit("Harbour Lights", 40, 8, 1), DELTA);

        // 10 × 1.5 gives 15.
        assertEquals(15, Utils.createScaledBitmap(solid(10, 4, 0), 1.5f).getWidth());
        for (int i = 0; i < 100; i++) {
            float r = Utils.rnd();
            assertTrue(r >= 0 && r < 1);
        }
    }

    @Test
    public void timeFormat() {
        // 125000 ms is 125 s, or 2 min 5 s. true forces the hours field, and 3725000 ms (1 h 2 min
        // 5 s) shows hours without it. A negative time gives zeros.
        assertEquals("02:05", TimeFormat.getFormattedTime(125000, false));
        assertEquals("00:02:05", TimeFormat.getFormattedTime(125000, true));
        assertEquals("01:02:05", TimeFormat.getFormattedTime(3725000, false));
        assertEquals("00:00", TimeFormat.getFormattedTime(-1, false));
    }
}
