/*
 * Hosts a single advanced widget inside a plain activity so it can run without a home screen.
 * onCreate builds a root layout with a placeholder layer for full-screen effects, creates the
 * widget proxy for the activity's own package, wires it to the inner host callback and asks it to
 * configure. The widget's view is added once configuration succeeds, either at once or later
 * through onConfigured. Each lifecycle callback is then forwarded to the widget. After setDummy,
 * the activity's own super calls, setContentView and finish are skipped, so only the widget side
 * runs.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.UUID;

public abstract class WidgetTestActivity extends Activity {

    private AdvWidgetProxy mWidget;
    private RelativeLayout mRoot;
    private RelativeLayout mPlaceholder;
    /**
     * Set only when configure() returns CONFIG_PENDING; while it is false the host's onConfigured
     * ignores any result.
     */
    private boolean mConfigPending = false;
    private boolean mDummy = false;

    /**
     * Effect views go into mPlaceholder, which is drawn above the widget because addWidget inserts
     * the widget view at child index 0, behind the placeholder added earlier.
     */
    private AdvWidgetHost mHost = new AdvWidgetHost() {

        @Override
        public void addFullScreenEffect(final View v) {
            mPlaceholder.addView(v);
        }

        @Override
        public void removeFullScreenEffect(final View v) {
            mPlaceholder.removeView(v);
        }

        @Override
        public void onConfigured(final int result) {
            // Only acts if configure() returned CONFIG_PENDING. Clearing the flag first makes any
            // repeated callback a no-op.
            if (!mConfigPending) {
                return;
            }

            mConfigPending = false;
            mWidget.onConfigured(result);

            // Any result other than configured removes the widget and ends the activity.
            if (result == AdvWidget.CONFIG_SUCCESS) {
                addWidget();
            } else {
                mWidget.remove();
                if (!mDummy) {
                    finish();
                }
            }
        }

        @Override
        public void showWidgetPicker(final String desiredPackage, final String desiredClass,
                final String[] customPackages, final String[] customClasses) {
        }

    };

    private void addWidget() {
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int[] span = mWidget.getSpanXY();

        // Sizes the widget as cells of a 4 by 5 screen grid, multiplying before the integer
        // division: span {4,1} on a 480x800 display gives 4*480/4 = 480 by 1*800/5 = 160 pixels.
        final LayoutParams lp = new LayoutParams((span[0] * metrics.widthPixels) / 4,
                (span[1] * metrics.heightPixels) / 5);
        mRoot.addView(mWidget.getContentView(), 0, lp);
    }

    protected Context getContext() {
        return this;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final Context ctx = getContext();

        // setDummy must be called before onCreate for the super call and setContentView to be
        // skipped.
        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }

        mRoot = new RelativeLayout(ctx);
        mPlaceholder = new RelativeLayout(ctx);
        mRoot.addView(mPlaceholder);

        mWidget = AdvWidgetProxy.createAdvWidgetProxy(ctx, ctx.getPackageName());
        if (mWidget == null) {
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }

        // init hands the widget mHost before onCreate and configure, so a pending configuration
        // can report back later through mHost.onConfigured.
        mWidget.setId(UUID.randomUUID());
        mWidget.init(mHost);
        mWidget.setActivity(this);
        mWidget.onCreate(ctx);

        switch (mWidget.configure(ctx)) {
            case AdvWidget.CONFIG_SUCCESS:
                addWidget();
                break;
            case AdvWidget.CONFIG_PENDING:
                mConfigPending = true;
                break;
            case AdvWidget.CONFIG_FAILED:
                mWidget.remove();
                if (!mDummy) {
                    finish();
                }
                break;
            // Any other return value leaves the widget created but never added to the layout.
            default:
                break;
        }

        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    @Override
    protected void onDestroy() {
        if (!mDummy) {
            super.onDestroy();
        }
        // The widget's own teardown runs before it is removed.
        mWidget.onDestroy();
        mWidget.remove();
    }

    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
    }

    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (!mDummy) {
            super.onWindowFocusChanged(hasFocus);
        }
        if (hasFocus) {
            mWidget.onFocus();
        } else {
            mWidget.onDefocus();
        }
    }

    public void setDummy() {
        mDummy = true;
    }
}
