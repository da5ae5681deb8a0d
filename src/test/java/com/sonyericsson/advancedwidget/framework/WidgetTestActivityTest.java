/*
 * Tests WidgetTestActivity with the recording testwidget.SemcWidget. TestActivity reports that
 * widget's package as the app's package name, and the widget is then the one the activity creates.
 * Each test sets the value configure will return before creating the activity: 1 shows the widget,
 * 0 leaves it pending until the host's onConfigured, and -1 denies it. The test then checks three
 * things: whether the widget view was added to the activity's root, the widget's recorded call
 * order, and whether the activity is finishing.
 */
package com.sonyericsson.advancedwidget.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.testwidget.SemcWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** WidgetTestActivity hosting the recording test widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTestActivityTest {

    /** Loads testwidget.SemcWidget, as if that were the app's package. */
    public static class TestActivity extends WidgetTestActivity {
        @Override
        protected Context getContext() {
            // Only getPackageName is overridden; everything else goes to the application context.
            return new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public String getPackageName() {
                    return SemcWidget.class.getPackage().getName();
                }
            };
        }
    }

    @Before
    public void setUp() {
        AdvWidget.reset_test(RuntimeEnvironment.getApplication(), true);
        // CALLS is static, so without clearing it, one test's calls would leak into the next.
        SemcWidget.CALLS.clear();
    }

    private ActivityController<TestActivity> create(int configureResult) {
        // This must be set before create, because configure already runs during create.
        SemcWidget.sConfigureResult = configureResult;
        return Robolectric.buildActivity(TestActivity.class).create();
    }

    private ViewGroup root(ActivityController<TestActivity> activity) {
        // This is the activity's own root view: it has two children once the widget is shown and
        // one otherwise.
        return (ViewGroup)((ViewGroup)activity.get().findViewById(android.R.id.content))
                .getChildAt(0);
    }

    @Test
    public void configuredWidgetIsShownOnAFourByFiveGrid() {
        ActivityController<TestActivity> activity = create(1);

        ViewGroup root = root(activity);
        assertEquals(2, root.getChildCount());
        ViewGroup.LayoutParams lp = root.getChildAt(0).getLayoutParams();
        // The widget's 2x1 span becomes 240x160, so one cell is 120 wide and 160 high.
        assertEquals(240, lp.width);
        assertEquals(160, lp.height);
        assertEquals(asList("init", "onCreate", "configure"), SemcWidget.CALLS);
        activity.start().resume();
        activity.get().onWindowFocusChanged(true);
        activity.pause().stop().destroy();
        // Pausing a focused widget sends onDefocus first, and destroy ends with remove.
        assertEquals(asList("init", "onCreate", "configure", "onStart", "onResume", "onFocus",
                "onDefocus", "onPause", "onStop", "onDestroy", "remove"), SemcWidget.CALLS);
    }

    @Test
    public void pendingWidgetWaitsForOnConfigured() {
        ActivityController<TestActivity> shown = create(0);
        assertEquals(1, root(shown).getChildCount());
        // sHost is the proxy that init stored. Success while pending adds the widget view (one
        // child becomes two) and is passed on to the widget.
        SemcWidget.sHost.onConfigured(1);
        assertEquals(2, root(shown).getChildCount());
        assertTrue(SemcWidget.CALLS.contains("onConfigured 1"));
        // A failure reported after success doesn't finish the activity.
        SemcWidget.sHost.onConfigured(-1);
        assertFalse(shown.get().isFinishing());

        ActivityController<TestActivity> failed = create(0);
        // A failure while pending removes the widget and finishes the activity.
        SemcWidget.sHost.onConfigured(-1);
        assertEquals(1, root(failed).getChildCount());
        assertTrue(SemcWidget.CALLS.contains("remove"));
        assertTrue(failed.get().isFinishing());
    }

    @Test
    public void deniedWidgetIsRemovedAndTheActivityEnds() {
        ActivityController<TestActivity> activity = create(-1);

        assertEquals(1, root(activity).getChildCount());
        // A denied widget gets no onStart; it is destroyed and removed right after configure.
        assertEquals(asList("init", "onCreate", "configure", "onDestroy", "remove"),
                SemcWidget.CALLS);
        assertTrue(activity.get().isFinishing());
    }

    /** An activity that Android never started: its own lifecycle calls would throw. */
    @Test
    public void dummyModeSkipsTheActivityCalls() {
        // Constructed directly rather than through Robolectric.
        TestActivity activity = new TestActivity();
        activity.setDummy();
        SemcWidget.sConfigureResult = 1;

        // A null bundle, as for a first creation.
        activity.onCreate(null);
        activity.onStart();
        activity.onResume();
        activity.onWindowFocusChanged(true);
        activity.onPause();
        activity.onStop();
        activity.onDestroy();

        // Dummy mode drives the widget through the same sequence as the real activity does.
        assertEquals(asList("init", "onCreate", "configure", "onStart", "onResume", "onFocus",
                "onDefocus", "onPause", "onStop", "onDestroy", "remove"), SemcWidget.CALLS);
    }
}
