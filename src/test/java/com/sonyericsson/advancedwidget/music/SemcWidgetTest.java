/*
 * Checks the widget framework's bookkeeping of instances through the config file that savedIds
 * reads back. Each test starts from AdvWidget.reset_test(context, true). The first test creates
 * widgets through AdvWidgetProxy with a host whose callbacks do nothing. It checks that an entry
 * outlives onDestroy and a reset_test(context, false), and that remove drops it. The second opens
 * the music widget through PhoneHost, then checks that a second activity finishes at once, with a
 * toast and no new entry.
 */
package com.sonyericsson.advancedwidget.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.sonyericsson.advancedwidget.framework.ConfigNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The widget's instances: one live at a time, each with its entry in the config file. */
@RunWith(RobolectricTestRunner.class)
public class SemcWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The first test expects exactly one id after a single create, so every test relies on
        // this reset leaving the config with no entries.
        AdvWidget.reset_test(context, true);
    }

    /**
     * Returns the uuid attribute of each top-level node in document order; the tests compare whole
     * lists, so both order and duplicates count.
     */
    private List<String> savedIds() {
        File file = new File(context.getDir("files", Context.MODE_PRIVATE), "config");
        ConfigNode root = ConfigNode.readDocument(file);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++) {
            ids.add(root.getChild(i).getAttribute("uuid"));
        }
        return ids;
    }

    /**
     * The widget is built for the app's own package, and configure must return CONFIG_SUCCESS
     * here, so a failed configure stops the test at this point rather than at a later list
     * comparison.
     */
    private AdvWidgetProxy create(Activity activity, UUID id) throws Exception {
        AdvWidgetProxy widget = AdvWidgetProxy.createAdvWidgetProxy(context, context.getPackageName());
        widget.initiate(context, activity, new AdvWidgetHost() {
            @Override
            public void addFullScreenEffect(View view) {
            }

            @Override
            public void removeFullScreenEffect(View view) {
            }

            @Override
            public void onConfigured(int status) {
            }

            @Override
            public void showWidgetPicker(String desiredPackage, String desiredClass,
                    String[] customPackages, String[] customClasses) {
            }
        }, id);
        assertEquals(AdvWidget.CONFIG_SUCCESS, widget.configure(context));
        return widget;
    }

    @Test
    public void configEntryIsSavedReadBackAfterRestartAndDroppedOnRemove() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // onDestroy ends the instance, yet its entry stays in the file.
        create(activity, first).onDestroy();
        assertEquals(asList(first.toString()), savedIds());

        // With false, the saved entry of the first widget is still read back afterwards, which is
        // how this test stands for a restart.
        AdvWidget.reset_test(context, false);
        AdvWidgetProxy widget = create(activity, second);
        assertEquals(asList(first.toString(), second.toString()), savedIds());

        widget.remove();
        assertEquals(asList(first.toString()), savedIds());
    }

    @Test
    public void secondLiveInstanceIsRefused() {
        PhoneHost phone = new PhoneHost();
        phone.open();

        // Only create is run, because the widget refuses the second instance while the first
        // activity from phone.open() is still live.
        ActivityController<MusicWidgetActivity> second =
                Robolectric.buildActivity(MusicWidgetActivity.class).create();
        assertTrue(second.get().isFinishing());
        assertEquals("Only one music widget can be added", ShadowToast.getTextOfLatestToast());
        // The refused instance adds no entry, so the file still holds only the first one.
        assertEquals(1, savedIds().size());

        // Both activities are ended so that no live instance is left behind.
        second.destroy();
        phone.close();
    }
}
