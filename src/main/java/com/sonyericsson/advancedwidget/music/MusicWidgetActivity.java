package com.sonyericsson.advancedwidget.music;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

/**
 * Activity for test of music widget.
 * All of the implementations is inherited from parent.
 *
 */
public class MusicWidgetActivity extends WidgetTestActivity {
}
