/*
 * Stand-in for the native audio engine's listener registry (the engine is not rebuilt here).
 * Listeners are public or private methods found by name on the listening object; their
 * parameters are filled from the values the engine sends, converted to the declared types.
 * Callbacks run on the main thread, posted there when the engine fires from another thread.
 */
package com.evlevan.common.djmix.api;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

public class DjMixListeners {

    private static class Entry {
        final int id;
        final Object target;
        final Method method;

        Entry(int id, Object target, Method method) {
            this.id = id;
            this.target = target;
            this.method = method;
        }
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Each engine start is a generation; a registry of an engine that shut down calls nothing */
    private static volatile int generation;
    private final int engineGeneration = generation;
    private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<Entry>();

    /**
     * Adds a listener taking argCount values and sends it the current values at once when some
     * are given; false when the object has no such method.
     */
    public boolean add(int id, String methodName, Object target, int argCount, Object... current) {
        Method method = find(target.getClass(), methodName, argCount);
        if (method == null)
            return false;
        Entry entry = new Entry(id, target, method);
        entries.add(entry);
        if (current.length > 0)
            deliver(entry, current);
        return true;
    }

    /** Removes the object's listeners whose id lies in [fromId, toId] */
    public boolean remove(Object target, int fromId, int toId) {
        boolean removed = false;
        for (Entry entry : entries) {
            if (entry.target == target && entry.id >= fromId && entry.id <= toId)
                removed |= entries.remove(entry);
        }
        return removed;
    }

    public boolean remove(Object target) {
        return remove(target, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Calls the listeners of an id on the main thread */
    public void fire(int id, Object... values) {
        for (final Entry entry : entries) {
            if (entry.id == id)
                deliver(entry, values);
        }
    }

    /** Calls the listeners of an id at once, on the calling thread */
    public void fireNow(int id, Object... values) {
        if (engineGeneration != generation)
            return;
        for (Entry entry : entries) {
            if (entry.id == id)
                invoke(entry, values);
        }
    }

    /** The engine stops: its registries call nothing more, not even what is on its way */
    public static void shutdown() {
        generation++;
    }

    private void deliver(final Entry entry, final Object[] values) {
        if (engineGeneration != generation)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke(entry, values);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (engineGeneration == generation && entries.contains(entry))
                        invoke(entry, values);
                }
            });
        }
    }

    private static void invoke(Entry entry, Object[] values) {
        Class<?>[] types = entry.method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = convert(values[i], types[i]);
        try {
            entry.method.invoke(entry.target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number))
            return value;
        Number number = (Number) value;
        if (type == int.class || type == Integer.class)
            return number.intValue();
        if (type == float.class || type == Float.class)
            return number.floatValue();
        if (type == long.class || type == Long.class)
            return number.longValue();
        if (type == boolean.class || type == Boolean.class)
            return number.doubleValue() != 0;
        return number.doubleValue();
    }

    private static Method find(Class<?> type, String name, int argCount) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == argCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
