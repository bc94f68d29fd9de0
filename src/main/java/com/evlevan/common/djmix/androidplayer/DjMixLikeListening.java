package com.evlevan.common.djmix.androidplayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DjMixLikeListening {

    /**
     * One registration: the resolved callback, the object it is invoked on, and the parameter id
     * it listens to.
     */
    protected class JNLLike {

        Method method;
        Object object;
        int paramId;

        <T> void callListener(T value) {
            // Errors are printed and swallowed, so a failing or mismatched callback does not stop
            // callListeners reaching later listeners. A value whose type does not fit the
            // parameter lands in IllegalArgumentException.
            try {
                method.invoke(object, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    protected List<JNLLike> listeners = new LinkedList<JNLLike>();

    /**
     * Example: entries registered with ids 1, 2, 1 and callListeners(1, 0.5f) invoke the first and
     * third entries, in that order.
     */
    public <T> void callListeners(int _paramId, T value) {
        for (JNLLike jnl : listeners) {
            if (jnl.paramId == _paramId)
                jnl.callListener(value);
        }
    }

    /**
     * No duplicate check: registering the same object and callback twice makes it fire twice per
     * matching event.
     */
    public void addListener(Object object, String callbackName, Class<?> paramClass, int paramId) {
        JNLLike jnl = new JNLLike();

        try {
            // getMethod finds only public methods, including inherited ones, whose single
            // parameter is exactly paramClass. Without one, nothing is added.
            jnl.method = object.getClass().getMethod(callbackName, paramClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        jnl.object = object;
        jnl.paramId = paramId;
        listeners.add(jnl);
    }

    public <T> void addListenerAndNotify(Object object, String callbackName, Class<?> paramClass, int paramId, T value) {
        JNLLike jnl = new JNLLike();

        try {
            // Same lookup rule as addListener; on failure the listener is not added and no
            // notification is sent.
            jnl.method = object.getClass().getMethod(callbackName, paramClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        jnl.object = object;
        jnl.paramId = paramId;
        listeners.add(jnl);

        // The new listener instantly receives the current value
        jnl.callListener(value);
    }

    /**
     * Matches by reference identity; entries are collected first so the list is not modified while
     * being iterated. Returns true even when nothing matched.
     */
    public boolean removeListener(Object object) {
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike jnl : listeners) {
            if (jnl.object == object)
                toRemove.add(jnl);
        }
        listeners.removeAll(toRemove);
        return true;
    }
}
