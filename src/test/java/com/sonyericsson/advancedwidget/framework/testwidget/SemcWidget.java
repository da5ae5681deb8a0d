/*
 * Serves as the widget for WidgetTestActivityTest. Each callback it records appends a name to the
 * static CALLS list, configure returns the static sConfigureResult, and init keeps the host proxy
 * in sHost so a test can answer on the host's behalf. The state is static because the activity
 * creates the instance itself, so tests clear CALLS and set sConfigureResult before creating the
 * activity. getContentView returns null until onCreate has made the view.
 */
package com.sonyericsson.advancedwidget.framework.testwidget;

import android.content.Context;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;

import java.util.ArrayList;
import java.util.List;

/** A widget for WidgetTestActivity's tests: answers configure as told and records its calls. */
public class SemcWidget extends AdvWidget {
    public static int sConfigureResult;
    public static AdvWidgetHostProxy sHost;
    /**
     * Shared by every instance and every test in the JVM.
     */
    public static final List<String> CALLS = new ArrayList<String>();
    private View mView;

    @Override
    public void init(AdvWidgetHostProxy host) {
        sHost = host;
        CALLS.add("init");
    }

    @Override
    public int configure(Context context) {
        CALLS.add("configure");
        return sConfigureResult;
    }

    @Override
    public void onConfigured(int status) {
        CALLS.add("onConfigured " + status);
    }

    @Override
    public void remove() {
        CALLS.add("remove");
    }

    @Override
    public View getContentView() {
        return mView;
    }

    @Override
    public int[] getSpanXY() {
        // Two cells across and one down; the activity test derives its 240x160 size from this.
        return new int[] {2, 1};
    }

    @Override
    public void onCreate(Context context) {
        CALLS.add("onCreate");
        // The view is created with the context onCreate receives, so getContentView returns null
        // if it is asked for before onCreate.
        mView = new View(context);
    }

    @Override
    public void onDestroy() {
        CALLS.add("onDestroy");
    }

    @Override
    public void onStart() {
        CALLS.add("onStart");
    }

    @Override
    public void onStop() {
        CALLS.add("onStop");
    }

    @Override
    public void onResume() {
        CALLS.add("onResume");
    }

    @Override
    public void onPause() {
        CALLS.add("onPause");
    }

    @Override
    public void onFocus() {
        CALLS.add("onFocus");
    }

    @Override
    public void onDefocus() {
        CALLS.add("onDefocus");
    }
}
