/*
 * Shared vocabulary between the proxies and the call overrides. Each method-name string is sent as
 * the key on one side and matched with equals on the other, so a value can only change if both
 * sides change together. The META_DATA_ strings are metadata keys and resize-mode values.
 */
package com.sonyericsson.advancedwidget.framework;

public class Constants {
    public static final String ADD_FULL_SCREEN_EFFECT = "addFullScreenEffect";
    public static final String CONFIGURE = "configure";
    public static final String CUSTOMIZE = "customize";
    public static final String GET_CONTENT_VIEW = "getContentView";
    /**
     * Framework version
     */
    public static final String GET_FRAMEWORK_VERSION = "getFrameworkVersion";
    public static final String GET_SNAPSHOT = "getSnapshot";
    public static final String GET_SPAN_XY = "getSpanXY";
    public static final String GET_TYPE = "getType";
    public static final String INIT = "init";
    /**
     * Default space taken x
     *
     * @see #META_DATA_RESIZE_MODE
     */
    public static final String META_DATA_DEFAULTSPANX = "com.sonyericsson.advwidget.defaultspanx";
    /**
     * Default space taken y
     *
     * @see #META_DATA_RESIZE_MODE
     */
    public static final String META_DATA_DEFAULTSPANY = "com.sonyericsson.advwidget.defaultspany";
    /**
     * Metadata key of the framework version
     */
    public static final String META_DATA_FRAMEWORK_VERSION =
            "com.sonyericsson.advwidget.frameworkversion";
    /**
     * Min resize height
     *
     * @see #META_DATA_RESIZE_MODE
     */
    public static final String META_DATA_MIN_RESIZE_HEIGHT =
            "com.sonyericsson.advwidget.minresizeheight";
    /**
     * Min resize width
     *
     * @see #META_DATA_RESIZE_MODE
     */
    public static final String META_DATA_MIN_RESIZE_WIDTH =
            "com.sonyericsson.advwidget.minresizewidth";
    /**
     * Widget resize mode
     */
    public static final String META_DATA_RESIZE_MODE = "com.sonyericsson.advwidget.resizemode";
    /**
     * Resize mode value
     */
    public static final String META_DATA_RESIZE_MODE_VALUE_HORIZONTAL = "horizontal";
    /**
     * Resize mode value
     */
    public static final String META_DATA_RESIZE_MODE_VALUE_NONE = "none";
    /**
     * Resize mode value
     */
    public static final String META_DATA_RESIZE_MODE_VALUE_VERTICAL = "vertical";
    /**
     * ON_CONFIGURED, SET_ID and GET_FRAMEWORK_VERSION are understood by both AdvWidget and
     * AdvWidgetHost; every other method name here is matched by only one of them.
     */
    public static final String ON_CONFIGURED = "onConfigured";
    public static final String ON_CREATE = "onCreate";
    public static final String ON_DEFOCUS = "onDefocus";
    public static final String ON_DESTROY = "onDestroy";
    public static final String ON_FOCUS = "onFocus";
    public static final String ON_MOVED = "onMoved";
    public static final String ON_PAUSE = "onPause";
    public static final String ON_RESUME = "onResume";
    /**
     * Only the string is compared, so the constant's name does not have to match its value.
     */
    public static final String ON_SHOW_WIDGET_PICKER = "showWidgetPicker";
    public static final String ON_START = "onStart";
    public static final String ON_STOP = "onStop";
    public static final String ON_WIDGET_PICKED = "onWidgetPicked";
    public static final String REMOVE = "remove";
    public static final String REMOVE_FULL_SCREEN_EFFECT = "removeFullScreenEffect";
    public static final String SET_ACTIVITY = "setActivity";
    public static final String SET_ID = "setId";
    /**
     * Framework version value
     */
    static final int VERSION = 3 << 8;
}
