package com.zalsavo.faar.service.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners, called in the order they were added.
 */
public class ListenerList<L> implements Iterable<L> {

    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();

    public final void add(L listener) {
        this.listeners.addIfAbsent(listener);
    }

    @Override
    public final Iterator<L> iterator() {
        return this.listeners.iterator();
    }
}
