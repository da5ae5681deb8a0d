/*
 * Host-side handle on a widget. Static factories load the widget class through a context's class
 * loader, create it as a string-keyed map and wrap it. Each instance method then forwards a
 * Constants name and argument through Proxy.call and casts the reply. Four flags track created,
 * started, resumed and focused, so each lifecycle call is sent only on a real state change and
 * teardown unwinds in order: destroy stops, stop pauses, pause defocuses. Focus and defocus are
 * sent only while resumed, and initiate gives the order a new widget needs: id, host, activity,
 * then create.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

public final class AdvWidgetProxy extends Proxy {
    private static final boolean LOG_PAUSE_RESUME = false;
    private static final String TAG = "AdvWidgetProxy";

    private boolean mCreated;
    private boolean mFocused;
    private boolean mResumed;

    private boolean mStarted;


    private AdvWidgetProxy(Map<String, Object> semcWidget) {
        super(semcWidget);
    }

    /**
     * Returns the class, or null after a warning log when the loader cannot find it.
     */
    public static Class<?> createAdvWidgetClass(Context context, String className) {
        try {
            return context.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Failed to load advanced widget", e);
        }
        return null;
    }

    /**
     * Reuses the host's own context when the widget is in the same package; otherwise builds a
     * package context that includes code, so its class loader can load the widget classes, and
     * gives null if the package is not found.
     */
    public static Context createAdvWidgetContext(Context hostContext, String packageName) {
        if (packageName.equals(hostContext.getPackageName())) {
            return hostContext;
        } else {
            try {
                return hostContext.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every exception, including a null context, a missing class, a failing cast or a failure
     * inside initiate, is printed and turned into a null result.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Activity activity, AdvWidgetHost host,
            String packageName, String className, UUID id) {
        try {
            Context context = createAdvWidgetContext(activity, packageName);
            Map<String, Object> widget =
                    (Map<String, Object>)context.getClassLoader().loadClass(className).newInstance();

            AdvWidgetProxy proxy = new AdvWidgetProxy(widget);
            proxy.initiate(context, activity, host, id);
            return proxy;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the class named by the package name plus a fixed suffix and wraps it without calling
     * initiate, so no id, host or lifecycle call is sent.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Context context, String packageName) {
        try {
            Context widgetContext = createAdvWidgetContext(context, packageName);
            @SuppressWarnings("unchecked")
            Map<String, Object> semcWidget =
                    (Map<String, Object>)widgetContext.getClassLoader()
                            .loadClass(packageName + ".SemcWidget").newInstance();
            return new AdvWidgetProxy(semcWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only instantiation and access errors are caught here; a class that is not a Map throws
     * ClassCastException to the caller.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> advWidgetClass) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> widget = (Map<String, Object>)advWidgetClass.newInstance();
            return new AdvWidgetProxy(widget);
        } catch (InstantiationException e) {
            Log.w(TAG, "Failed to instantiate adv widget", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Failed to access adv widget", e);
        }
        return null;
    }

    /**
     * Only for unit testing
     */
    public static AdvWidgetProxy createAdvWidgetProxy_test(Map<String, Object> semcWidget) {
        return new AdvWidgetProxy(semcWidget);
    }

    public int configure(Context context) {
        return (Integer)call(Constants.CONFIGURE, context);
    }

    public boolean customize(Bundle customization) {
        Boolean result = (Boolean)call(Constants.CUSTOMIZE, customization);
        // A null reply counts as false.
        return result != null ? result.booleanValue() : false;
    }

    public View getContentView() {
        return (View)call(Constants.GET_CONTENT_VIEW, null);
    }

    /**
     * Framework version, to be able to check for support for new features
     */
    public final int getFrameworkVersion() {
        return (Integer)call(Constants.GET_FRAMEWORK_VERSION, null);
    }

    public Bitmap getSnapshot() {
        return (Bitmap)call(Constants.GET_SNAPSHOT, null);
    }

    public int[] getSpanXY() {
        return (int[])call(Constants.GET_SPAN_XY, null);
    }

    public int getType() {
        return (Integer)call(Constants.GET_TYPE, null);
    }

    public void init(AdvWidgetHost host) {
        call(Constants.INIT, host);
    }

    /**
     * SET_ID goes first because the widget's INIT passes the id to its host proxy and its
     * ON_CREATE looks up the config entry by that id.
     */
    public void initiate(Context context, Activity activity, AdvWidgetHost host, UUID id)
            throws Exception {

        /* set id used to identify widget instance */
        setId(id);
        /* init */
        init(host);
        /* set activity */
        setActivity(activity);
        /* create */
        onCreate(context);
    }

    public void onConfigured(int status) {
        call(Constants.ON_CONFIGURED, status);
    }

    public void onCreate(Context context) {
        // ON_CREATE is sent once, until onDestroy clears the flag.
        if (!mCreated) {
            mCreated = true;
            call(Constants.ON_CREATE, context);
        }
    }

    public void onDefocus() {
        // mResumed must still be true here; onPause calls this before clearing it, so a pause
        // sends ON_DEFOCUS and then ON_PAUSE.
        if (mFocused && mResumed) {
            mFocused = false;
            call(Constants.ON_DEFOCUS, null);
        }
    }

    /**
     * Example: from created, started, resumed and focused, one onDestroy sends ON_DEFOCUS,
     * ON_PAUSE, ON_STOP and ON_DESTROY in that order and clears all four flags.
     */
    public void onDestroy() {
        if (mCreated) {
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call(Constants.ON_DESTROY, null);
        }

    }

    public void onFocus() {
        // A focus that arrives before onResume is dropped, not queued.
        if (!mFocused && mResumed) {
            mFocused = true;
            call(Constants.ON_FOCUS, null);
        }
    }

    public void onMoved() {
        call(Constants.ON_MOVED, null);
    }

    public void onPause() {
        if (mResumed) {
            if (mFocused) {
                onDefocus();
            }
            mResumed = false;
            call(Constants.ON_PAUSE, null);
        }
    }

    public void onResume() {
        // Resume does not check mStarted; the flags are linked only by the unwinding in onPause,
        // onStop and onDestroy.
        if (!mResumed) {
            mResumed = true;
            call(Constants.ON_RESUME, null);
        }
    }

    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            call(Constants.ON_START, null);
        }

    }

    public void onStop() {
        if (mStarted) {
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call(Constants.ON_STOP, null);
        }
    }

    public void onWidgetPicked(int id) {
        call(Constants.ON_WIDGET_PICKED, id);
    }

    /**
     * Tears down the lifecycle first, then sends REMOVE whether or not the widget was created; on
     * that call the widget drops its config entry.
     */
    public void remove() {
        if (mCreated) {
            onDestroy();
        }
        call(Constants.REMOVE, null);
    }

    public void setActivity(Activity activity) {
        call(Constants.SET_ACTIVITY, activity);
    }

    public void setId(UUID id) {
        call(Constants.SET_ID, id);
    }
}
