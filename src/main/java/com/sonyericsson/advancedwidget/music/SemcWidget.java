/*
 * The music widget: a 4 by 1 span whose content view is a MusicWidgetView made in onCreate and
 * torn down in onDestroy, with the other lifecycle calls passed straight to that view. A static
 * counter of live instances rises in onCreate and falls in onDestroy, and configure refuses with a
 * toast once it reaches 2. getInstance_test lazily makes a shared instance that onDestroy clears.
 */
package com.sonyericsson.advancedwidget.music;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;

public class SemcWidget extends AdvWidget {

    /**
     * getSpanXY returns a copy, so callers cannot change this static array.
     */
    private static final int[] mSpan = { 4, 1 };
    private MusicWidgetView mView;
    private static SemcWidget thiz = null;
    private static int mInstanceCount = 0;

    public SemcWidget() {
    }

    public static SemcWidget getInstance_test() {
        if (thiz == null) {
            setInstance(new SemcWidget());
        }
        return thiz;
    }

    private static void setInstance(final SemcWidget widget) {
        thiz = widget;
    }

    @Override
    public void init(final AdvWidgetHostProxy host) {
    }

    @Override
    public void remove() {
    }

    @Override
    public int[] getSpanXY() {
        return new int[] { mSpan[0], mSpan[1] };
    }

    @Override
    public int configure(final Context ctx) {

        // When created through WidgetTestActivity, onCreate has already counted this instance, so
        // the first sees 1 and passes while a second live one sees 2 and is refused.
        if (mInstanceCount >= 2) {
            Toast.makeText(getContext(), R.string.one_instance, Toast.LENGTH_SHORT).show();
            // Configuration denied
            return CONFIG_FAILED;
        }

        saveConfig(getConfig(true));

        // Configuration completed
        return CONFIG_SUCCESS;
    }

    @Override
    public void onCreate(final Context ctx) {

        mInstanceCount++;

        mView = new MusicWidgetView(ctx);
    }

    @Override
    public void onDestroy() {
        // onRestart reuses this teardown; the null check keeps a repeated call from touching a
        // view already released, while the counter still drops on each call.
        if (mView != null) {
            mView.onDestroy();
            mView = null;
        }
        setInstance(null);

        mInstanceCount--;
    }

    public void onRestart() {
        onDestroy();
    }

    @Override
    public void onStart() {
        // These forwarders need onCreate to have run and onDestroy not yet, since mView is null
        // otherwise.
        mView.onStart();
    }

    @Override
    public void onStop() {
        mView.onStop();
    }

    @Override
    public void onPause() {
        mView.onPause();
    }

    @Override
    public void onResume() {
        mView.onResume();
    }

    @Override
    public void onFocus() {
        mView.onFocus();
    }

    @Override
    public void onDefocus() {
        mView.onDefocus();
    }

    @Override
    public View getContentView() {
        return mView;
    }
}
