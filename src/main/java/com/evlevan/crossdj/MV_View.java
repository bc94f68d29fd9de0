/*
 * Lets a view's parameters be followed and read by name as float values.
 */
package com.evlevan.crossdj;

/**
 * A view whose parameters others can follow by name.
 */
public interface MV_View {

    interface Listener {
    }

    boolean addListener(Listener listener, String paramName);

    boolean removeListener();

    float getParameter(String paramName);
}
