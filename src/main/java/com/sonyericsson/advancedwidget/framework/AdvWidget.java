/*
 * Base class for a widget that a host drives through string-named calls. The call method matches
 * the method name against the Constants strings, unpacks the argument, runs the matching lifecycle
 * or query method and returns its result or null. A static ConfigNode tree is shared by every
 * instance in the process and holds one widget child per instance, keyed by its uuid attribute.
 * The tree is read from a file named config in the app's private files directory on the first
 * ON_CREATE. SET_ID must arrive before INIT, ON_CREATE or REMOVE, because they all use mId;
 * ON_CREATE must come before REMOVE or saveConfig(ConfigNode), which need mContext and the loaded
 * tree.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

public abstract class AdvWidget extends Stub {
    /**
     * Return values for configure; the default configure returns CONFIG_SUCCESS.
     */
    public static final int CONFIG_FAILED = -1;
    public static final int CONFIG_PENDING = 0;
    public static final int CONFIG_SUCCESS = 1;
    private static final String TAG = "AdvWidget";
    public static final int TYPE_GL = 1;
    public static final int TYPE_UI = 0;
    public static final int TYPE_WEB = 2;

    /**
     * Root of the config tree shared by all instances; null until the first restoreConfig and set
     * back to null only by reset_test.
     */
    private static ConfigNode sConfig;

    /**
     * A weak reference does not keep the activity from being collected, so getActivity can return
     * null later; SET_ACTIVITY must have arrived before getActivity is called.
     */
    private WeakReference<Activity> mActivity;
    private Context mContext;
    private UUID mId;
    /**
     * Sent back for GET_TYPE; stays TYPE_UI unless a subclass calls setType.
     */
    private int mType = TYPE_UI;


    protected AdvWidget() {
    }

    @Override
    protected Object call(String method, Object value) {
        if (Constants.INIT.equals(method)) {
            // The INIT argument is the host as a map; setId passes this instance's id on to the
            // host through the proxy, so SET_ID must already have set mId.
            AdvWidgetHostProxy host = new AdvWidgetHostProxy((Map<String, Object>)value);
            host.setId(mId);
            init(host);
            return null;
        } else if (Constants.REMOVE.equals(method)) {
            remove();
            // The subclass remove runs first, then this id's entry is dropped from the shared tree
            // and the file is rewritten, so a later ON_CREATE with the same id starts with a fresh
            // entry.
            sConfig.removeChild(findConfig(mId));
            saveConfig(mContext);
            return null;
        } else if (Constants.ON_CREATE.equals(method)) {
            Context context = (Context)value;
            // Stored before restoreConfig and onCreate so that getContext and
            // saveConfig(ConfigNode) already work inside onCreate.
            mContext = context;
            restoreConfig(context, mId);
            onCreate(context);
            return null;
        } else if (Constants.ON_DESTROY.equals(method)) {
            onDestroy();
            return null;
        } else if (Constants.ON_FOCUS.equals(method)) {
            onFocus();
            return null;
        } else if (Constants.ON_DEFOCUS.equals(method)) {
            onDefocus();
            return null;
        } else if (Constants.ON_RESUME.equals(method)) {
            onResume();
            return null;
        } else if (Constants.ON_PAUSE.equals(method)) {
            onPause();
            return null;
        } else if (Constants.ON_START.equals(method)) {
            onStart();
            return null;
        } else if (Constants.ON_STOP.equals(method)) {
            onStop();
            return null;
        } else if (Constants.ON_MOVED.equals(method)) {
            onMoved();
            return null;
        } else if (Constants.GET_CONTENT_VIEW.equals(method)) {
            return getContentView();
        } else if (Constants.GET_SPAN_XY.equals(method)) {
            return getSpanXY();
        } else if (Constants.CONFIGURE.equals(method)) {
            return configure((Context)value);
        } else if (Constants.CUSTOMIZE.equals(method)) {
            return customize((Bundle)value);
        } else if (Constants.ON_CONFIGURED.equals(method)) {
            // ON_CONFIGURED and ON_WIDGET_PICKED expect a boxed Integer, which is unboxed here.
            onConfigured(((Integer)value).intValue());
            return null;
        } else if (Constants.ON_WIDGET_PICKED.equals(method)) {
            onWidgetPicked(((Integer)value).intValue());
            return null;
        } else if (Constants.SET_ID.equals(method)) {
            mId = (UUID)value;
            return null;
        } else if (Constants.GET_SNAPSHOT.equals(method)) {
            return getSnapshot();
        } else if (Constants.GET_TYPE.equals(method)) {
            // Boxed to Integer for the reply, which AdvWidgetProxy.getType unboxes.
            return mType;
        } else if (Constants.SET_ACTIVITY.equals(method)) {
            mActivity = new WeakReference<Activity>((Activity)value);
            return null;
        } else if (Constants.GET_FRAMEWORK_VERSION.equals(method)) {
            return getFrameworkVersion();
        }
        // Names that match no branch are logged and answered with null.
        Log.e(TAG, "Unknown function: " + method);
        return null;
    }

    /**
     * Scans the root's children in order, comparing each uuid attribute with the id's string form,
     * and returns the first match or null; sConfig must already be loaded.
     */
    private static ConfigNode findConfig(UUID uuid) {
        String id = uuid.toString();
        for (int i = 0; i < sConfig.getChildCount(); i++) {
            ConfigNode child = sConfig.getChild(i);
            if (id.equals(child.getAttribute("uuid"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the existing entry, or, when createIfNotFound is set, a new widget node built with
     * sConfig as parent and the uuid attribute filled in; nothing is written to the file here.
     */
    protected static ConfigNode getConfig(UUID uuid, boolean createIfNotFound) {
        ConfigNode child = findConfig(uuid);
        if (child == null && createIfNotFound) {
            child = new ConfigNode("widget", sConfig);
            child.setAttribute("uuid", uuid.toString());
        }
        return child;
    }

    /**
     * Only for unit testing
     */
    public static void reset_test(Context context, boolean deleteFile) {
        sConfig = null;
        if (deleteFile) {
            File f = new File(context.getDir("files", Context.MODE_PRIVATE), "config");
            f.delete();
        }
    }

    /**
     * The tree is loaded once per process; if readDocument gives null, an empty widgetconfig root
     * is used instead.
     */
    private static void restoreConfig(Context context, UUID uuid) {
        if (sConfig == null) {
            File f = new File(context.getDir("files", Context.MODE_PRIVATE), "config");
            sConfig = ConfigNode.readDocument(f);
            if (sConfig == null) {
                sConfig = new ConfigNode("widgetconfig", null);
            }
        }
        // An id with no entry gets one at once, and the file is saved right away.
        if (findConfig(uuid) == null) {
            getConfig(uuid, true);
            saveConfig(context);
        }
    }

    /**
     * Overwrites the one config file with the whole shared tree, so every instance writes to the
     * same file.
     */
    private static void saveConfig(Context context) {
        File f = new File(context.getDir("files", Context.MODE_PRIVATE), "config");
        sConfig.writeDocumentTo(f);
    }

    public int configure(Context context) {
        return CONFIG_SUCCESS;
    }

    public boolean customize(Bundle customization) {
        return true;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    /**
     * Instance shortcut for the static lookup, using this widget's id.
     */
    protected ConfigNode getConfig(boolean canCreate) {
        return getConfig(mId, canCreate);
    }

    public abstract View getContentView();

    public final Context getContext() {
        return mContext;
    }

    public final UUID getId() {
        return mId;
    }

    /**
     * Framework version, to be able to check for support for new features
     *
     * @return framework version that this widget is compiled against
     */
    public final int getFrameworkVersion() {
        return Constants.VERSION;
    }

    /**
     * Gives 1 while no tree is loaded; otherwise one count per entry in the tree, whether or not
     * that instance is running.
     */
    protected int getInstanceCount() {
        if (sConfig == null) {
            return 1;
        }
        return sConfig.getChildCount();
    }

    /**
     * Turns on the content view's drawing cache and returns that cached bitmap; with no content
     * view the result is null.
     */
    public Bitmap getSnapshot() {
        View v = getContentView();
        if (v != null) {
            v.setDrawingCacheEnabled(true);
            return v.getDrawingCache();
        }

        return null;
    }

    public abstract int[] getSpanXY();

    public void init(AdvWidgetHostProxy advWidgetHost) {
    }

    public void onConfigured(int status) {
    }

    public abstract void onCreate(Context context);

    public abstract void onDefocus();

    public abstract void onDestroy();

    public abstract void onFocus();

    public void onMoved() {
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    public void onWidgetPicked(int widgetId) {
    }

    public void remove() {
    }

    /**
     * Stamps the given node with this instance's uuid, swaps it in for any entry already held
     * under that id so this path keeps one entry per id, then rewrites the file.
     */
    protected void saveConfig(ConfigNode config) {
        config.setAttribute("uuid", mId.toString());
        ConfigNode oldConfig = findConfig(mId);
        if (oldConfig != null) {
            sConfig.removeChild(oldConfig);
        }
        sConfig.addChild(config);
        saveConfig(mContext);
    }

    /**
     * Any int is stored as given; the TYPE_ constants are the values defined for it.
     */
    protected void setType(int type) {
        mType = type;
    }
}
