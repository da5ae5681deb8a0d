package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Receiving end of the name-and-value transport. Proxy calls put(method, value) on the map it
 * holds, and put answers with whatever call returns. Nothing is stored, so the map stays empty.
 */
public abstract class Stub extends AbstractMap<String, Object> {

    protected abstract Object call(String method, Object value);

    @Override
    public Object put(String method, Object value) {
        return call(method, value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }
}
