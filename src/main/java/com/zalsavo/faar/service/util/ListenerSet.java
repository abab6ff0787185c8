package com.zalsavo.faar.service.util;

/**
 * A thread-safe set of listeners; each is held once.
 */
public class ListenerSet<L> extends ItemSet<L> {

    public final void addListener(L listener) {
        addItem(listener);
    }
}
