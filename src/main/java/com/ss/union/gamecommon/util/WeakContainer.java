/*
 * Holds entries through weak references, so being registered alone does not keep an object
 * reachable. add, remove and iterator all lock the container. Iteration walks a copy of the live
 * entries, so adding or removing while looping does not disturb it.
 */
package com.ss.union.gamecommon.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of weakly held entries (listeners), iterated in the order they were added.
 * Iteration works on a snapshot of the entries still alive.
 */
public class WeakContainer<T> implements Iterable<T> {

    private final List<WeakReference<T>> entries = new ArrayList<WeakReference<T>>();

    public synchronized void add(T t) {
        if (t == null) {
            return;
        }
        // Duplicates are found by identity, so adding the same object twice keeps a single entry.
        for (WeakReference<T> ref : entries) {
            if (ref.get() == t) {
                return;
            }
        }
        entries.add(new WeakReference<T>(t));
    }

    public synchronized void remove(T t) {
        for (Iterator<WeakReference<T>> it = entries.iterator(); it.hasNext(); ) {
            T e = it.next().get();
            // Cleared references met along the way are dropped as well as the entry identical to
            // t.
            if (e == null || e == t) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // Dead references are pruned here. The copy holds its elements strongly, so they cannot be
        // collected while the loop runs.
        List<T> snapshot = new ArrayList<T>(entries.size());
        for (Iterator<WeakReference<T>> it = entries.iterator(); it.hasNext(); ) {
            T e = it.next().get();
            if (e == null) {
                it.remove();
            } else {
                snapshot.add(e);
            }
        }
        return snapshot.iterator();
    }
}
