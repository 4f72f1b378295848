package com.ss.union.gamecommon.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A set of weakly held entries (listeners), iterated in the order they were added.
 * Iteration works on a snapshot; an entry collected meanwhile may come back null.
 */
public class WeakContainer<T> implements Iterable<T> {

    private final Map<T, Boolean> map = new WeakHashMap<T, Boolean>();
    private final List<java.lang.ref.WeakReference<T>> order = new ArrayList<java.lang.ref.WeakReference<T>>();

    public synchronized void add(T t) {
        if (t == null || map.containsKey(t)) {
            return;
        }
        map.put(t, Boolean.TRUE);
        order.add(new java.lang.ref.WeakReference<T>(t));
    }

    public synchronized void remove(T t) {
        if (t == null) {
            return;
        }
        map.remove(t);
        for (Iterator<java.lang.ref.WeakReference<T>> it = order.iterator(); it.hasNext(); ) {
            T e = it.next().get();
            if (e == null || e == t) {
                it.remove();
            }
        }
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> snapshot = new ArrayList<T>(order.size());
        for (Iterator<java.lang.ref.WeakReference<T>> it = order.iterator(); it.hasNext(); ) {
            T e = it.next().get();
            if (e == null) {
                it.remove();
            }
            snapshot.add(e);
        }
        return snapshot.iterator();
    }
}
