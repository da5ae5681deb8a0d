/*
 * Sends a call as a put on the wrapped map, keyed by method name, and returns whatever put returns
 * as the reply.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.Map;

public class Proxy {
    private Map<String, Object> mMap;


    protected Proxy(Map<String, Object> map) {
        mMap = map;
    }

    protected Object call(String method, Object value) {
        return mMap.put(method, value);
    }
}
