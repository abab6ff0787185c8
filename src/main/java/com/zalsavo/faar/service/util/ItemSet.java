package com.zalsavo.faar.service.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread-safe set of items that can be iterated while others add or remove.
 */
public class ItemSet<T> implements Iterable<T> {

    private final CopyOnWriteArraySet<T> items = new CopyOnWriteArraySet<T>();

    protected final void addItem(T item) {
        this.items.add(item);
    }

    protected final void removeItem(T item) {
        this.items.remove(item);
    }

    @Override
    public final Iterator<T> iterator() {
        return this.items.iterator();
    }
}
