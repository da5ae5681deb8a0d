package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Canvas;

/**
 * Container is a component meant to be used as a non-visible group with
 * multiple child components. Similar to the HTML Div tag which can be used to
 * contain multiple child tags.
 */
public class Container extends Component {

    /**
     * Create a new Container
     */
    public Container() {
        // Starts unnamed with a 0 by 0 size; the size stays at 0 until setSize is called.
        this(null, 0, 0);
    }

    /**
     * Create a new Container
     * 
     * @param width
     *            the initial width for this container
     * @param height
     *            the initial height for this container
     */
    public Container(float width, float height) {
        this(null, width, height);
    }

    /**
     * Create a new Container
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     */
    public Container(String name) {
        this(name, 0, 0);
    }

    /**
     * Create a new Container
     * 
     * @param name
     *            the name of this component, can be used to query for this
     *            component in the component tree
     * @param width
     *            the initial width for this container
     * @param height
     *            the initial height for this container
     */
    public Container(String name, float width, float height) {
        // The name goes to Component first, so the size below is applied to an initialised
        // component.
        super(name);
        // The size is always set explicitly, because a container has no content of its own to
        // derive a size from.
        setSize(width, height);
    }

    /**
     * Container does not have any content of it's own so it will nerver draw
     * anything.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas, float offx, float offy) {
        // Container does not have any content of it's own so it will nerver
        // draw anything
    }

}
