/*
 * Robolectric tests of both directions of the framework: AdvWidgetProxy as a host uses it to
 * create and drive the music widget, and AdvWidgetHostProxy as a widget uses it to reach its host.
 * Host records every host callback into one list, so a test can compare the arguments and their
 * order against a single expected list. The lifecycle test replaces the widget with a map whose
 * put records method names, which shows that the proxy reaches the widget only through put(method,
 * value). Before each test, setUp adds an APK's assets to the context and calls
 * AdvWidget.reset_test.
 */
package com.sonyericsson.advancedwidget.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The host and widget sides of the framework, through the app's own SemcWidget. */
@RunWith(RobolectricTestRunner.class)
public class AdvWidgetProxyTest {
    /**
     * The music widget's package; appending ".SemcWidget" names its widget class.
     */
    private static final String PACKAGE = "com.sonyericsson.advancedwidget.music";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the widget side asks of the host. */
    private static class Host extends AdvWidgetHost {
        /**
         * Views, status ints and picker strings all go into this list in the order they arrive.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public void addFullScreenEffect(View view) {
            calls.add(view);
        }

        @Override
        public void removeFullScreenEffect(View view) {
            calls.add(view);
        }

        @Override
        public void onConfigured(int status) {
            calls.add(status);
        }

        @Override
        public void showWidgetPicker(String desiredPackage, String desiredClass,
                String[] customPackages, String[] customClasses) {
            // Records only the first element of each array; the tests pass one-element arrays.
            calls.addAll(asList(desiredPackage, desiredClass, customPackages[0], customClasses[0]));
        }
    }

    @Before
    public void setUp() {
        // The path is resolved against the working directory.
        context.getAssets().addAssetPath(new File("target/apk/platform.apk").getAbsolutePath());
        AdvWidget.reset_test(context, true);
    }

    @Test
    public void hostCreatesTheWidgetByPackageClassNameAndClass() throws Exception {
        AdvWidgetProxy byPackage = AdvWidgetProxy.createAdvWidgetProxy(context, PACKAGE);
        // 3 << 8 is 768, the framework version that both proxies report.
        assertEquals(3 << 8, byPackage.getFrameworkVersion());

        Class<?> widgetClass = AdvWidgetProxy.createAdvWidgetClass(context, PACKAGE + ".SemcWidget");
        AdvWidgetProxy byClass = AdvWidgetProxy.createAdvWidgetProxy(widgetClass);
        assertEquals(AdvWidget.TYPE_UI, byClass.getType());
        // The music widget spans four cells across and one down.
        assertArrayEquals(new int[] {4, 1}, byClass.getSpanXY());
        assertTrue(byClass.customize(new Bundle()));
        // An unknown class or package gives null rather than an exception.
        assertNull(AdvWidgetProxy.createAdvWidgetClass(context, PACKAGE + ".NoSuchWidget"));
        assertNull(AdvWidgetProxy.createAdvWidgetProxy(context, "com.example.missing"));

        Activity activity = Robolectric.setupActivity(Activity.class);
        Host host = new Host();
        UUID id = UUID.randomUUID();
        AdvWidgetProxy byClassName = AdvWidgetProxy.createAdvWidgetProxy(activity, host, PACKAGE,
                PACKAGE + ".SemcWidget", id);
        // The id passed at creation ends up on the host.
        assertEquals(id, host.getId());
        View view = byClassName.getContentView();
        assertNotNull(view);
        assertEquals(AdvWidget.CONFIG_SUCCESS, byClassName.configure(activity));
        byClassName.onConfigured(AdvWidget.CONFIG_SUCCESS);
        byClassName.onWidgetPicked(7);
        byClassName.onMoved();
        // The view is laid out at exactly 480x160 so that getSnapshot has a size to copy; its
        // width is checked next.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 160);
        assertEquals(480, byClassName.getSnapshot().getWidth());
        byClassName.remove();
    }

    @Test
    public void lifecycleFollowsItsNestingRules() {
        final List<String> calls = new ArrayList<String>();
        // A plain map stands in for the widget, so the assertions see exactly which calls the
        // proxy lets through.
        Map<String, Object> widget = new HashMap<String, Object>() {
            @Override
            public Object put(String method, Object value) {
                calls.add(method);
                return null;
            }
        };
        AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy_test(widget);

        // onFocus before onCreate and the second onCreate are both dropped. onStop from the
        // focused, resumed state first sends onDefocus and onPause.
        proxy.onFocus();
        proxy.onCreate(context);
        proxy.onCreate(context);
        proxy.onStart();
        proxy.onResume();
        proxy.onFocus();
        proxy.onStop();
        assertEquals(asList("onCreate", "onStart", "onResume", "onFocus", "onDefocus", "onPause",
                "onStop"), calls);

        calls.clear();
        proxy.onStart();
        proxy.onResume();
        // onDestroy from the resumed state unwinds through onPause and onStop first, so the onStop
        // that follows adds nothing.
        proxy.onDestroy();
        proxy.onStop();
        assertEquals(asList("onStart", "onResume", "onPause", "onStop", "onDestroy"), calls);

        calls.clear();
        proxy.onCreate(context);
        // remove on a created widget sends onDestroy before remove.
        proxy.remove();
        assertEquals(asList("onCreate", "onDestroy", "remove"), calls);
    }

    @Test
    public void widgetCallsReachTheHost() {
        Host host = new Host();
        AdvWidgetHostProxy proxy = new AdvWidgetHostProxy(host);
        View effect = new View(context);
        UUID id = UUID.randomUUID();

        proxy.addFullScreenEffect(effect);
        proxy.removeFullScreenEffect(effect);
        proxy.onConfigured(AdvWidget.CONFIG_FAILED);
        proxy.showWidgetPicker("a.pkg", "a.pkg.Widget", new String[] {"b.pkg"},
                new String[] {"b.pkg.Widget"});
        proxy.setId(id);

        // The effect appears twice because adding and removing it both record the view.
        assertEquals(asList(effect, effect, AdvWidget.CONFIG_FAILED, "a.pkg", "a.pkg.Widget",
                "b.pkg", "b.pkg.Widget"), host.calls);
        assertSame(id, host.getId());
        assertEquals(3 << 8, proxy.getFrameworkVersion());
        // Both the host and the music SemcWidget answer null to a method name they don't know.
        assertNull(host.put("noSuchMethod", 1));
        assertNull(new com.sonyericsson.advancedwidget.music.SemcWidget().put("noSuchMethod", 1));
    }
}
