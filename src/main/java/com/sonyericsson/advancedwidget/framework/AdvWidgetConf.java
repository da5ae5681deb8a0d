/*
 * Abstract check of whether an app widget provider is available in a given context.
 */
package com.sonyericsson.advancedwidget.framework;

import android.content.ComponentName;
import android.content.Context;

public abstract class AdvWidgetConf {
    public abstract boolean isAvailable(Context context, ComponentName appWidgetProvider);
}
