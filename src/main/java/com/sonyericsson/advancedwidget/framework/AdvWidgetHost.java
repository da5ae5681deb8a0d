/*
 * Base class for the host side of a widget. The call method receives a Constants method name and a
 * packed argument from the AdvWidgetHostProxy a widget holds, runs the matching abstract host
 * method, and returns null for every name except the framework version. The widget picker request
 * arrives as one Object array, unpacked by position into two strings and two string arrays. SET_ID
 * stores the id of the widget that received INIT, which getId then returns.
 */
package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

public abstract class AdvWidgetHost extends Stub {
    private static final String TAG = "AdvWidgetHost";
    private UUID mId;


    @SuppressWarnings("unchecked")
    @Override
    protected Object call(String method, Object value) {
        if (Constants.ADD_FULL_SCREEN_EFFECT.equals(method)) {
            addFullScreenEffect((View)value);
            return null;
        } else if (Constants.REMOVE_FULL_SCREEN_EFFECT.equals(method)) {
            removeFullScreenEffect((View)value);
            return null;
        } else if (Constants.ON_CONFIGURED.equals(method)) {
            onConfigured(((Integer)value).intValue());
            return null;
        } else if (Constants.ON_SHOW_WIDGET_PICKER.equals(method)) {
            // Entries must be in the order AdvWidgetHostProxy.showWidgetPicker packs them.
            Object[] args = (Object[])value;
            showWidgetPicker((String)args[0], (String)args[1],
                    (String[])args[2], (String[])args[3]);
            return null;
        } else if (Constants.SET_ID.equals(method)) {
            mId = (UUID)value;
            return null;
        } else if (Constants.GET_FRAMEWORK_VERSION.equals(method)) {
            return getFrameworkVersion();
        }
        // Names that match no branch are logged and answered with null.
        Log.e(TAG, "Unknown function: " + method);
        return null;
    }

    public abstract void addFullScreenEffect(View view);

    /**
     * Framework version, to be able to check for support for new features
     */
    public final int getFrameworkVersion() {
        return Constants.VERSION;
    }

    public UUID getId() {
        return mId;
    }

    public abstract void onConfigured(int status);

    public abstract void removeFullScreenEffect(View view);

    public abstract void showWidgetPicker(String desiredPackage, String desiredClass,
            String[] customPackages, String[] customClasses);
}
