/*
 * Widget-side handle on the host. Each method forwards its arguments under a Constants name
 * through Proxy.call to the host map handed over with INIT, and only getFrameworkVersion reads a
 * result back.
 */
package com.sonyericsson.advancedwidget.framework;

import android.view.View;

import java.util.Map;
import java.util.UUID;

public final class AdvWidgetHostProxy extends Proxy {

    public AdvWidgetHostProxy(Map<String, Object> host) {
        super(host);
    }

    public void addFullScreenEffect(View view) {
        call(Constants.ADD_FULL_SCREEN_EFFECT, view);
    }

    /**
     * Framework version, to be able to check for support for new features
     */
    public final int getFrameworkVersion() {
        return (Integer)call(Constants.GET_FRAMEWORK_VERSION, null);
    }

    public void onConfigured(int status) {
        call(Constants.ON_CONFIGURED, status);
    }

    public void removeFullScreenEffect(View view) {
        call(Constants.REMOVE_FULL_SCREEN_EFFECT, view);
    }

    public void setId(UUID id) {
        call(Constants.SET_ID, id);
    }

    public void showWidgetPicker(String requestingPackage, String requestedPackage,
            String[] customPackages, String[] customClasses) {
        // The four arguments go into one array in parameter order, and AdvWidgetHost.call unpacks
        // them by position into showWidgetPicker.
        call(Constants.ON_SHOW_WIDGET_PICKER,
                new Object[] {requestingPackage, requestedPackage, customPackages, customClasses});
    }
}
