package com.dorrizo.usercontext.privateapi.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Application listeners, each kept under the listener itself and called through its wrapper.
 */
public class Notifier<L> {

    private final Map<L, L> listeners = new LinkedHashMap<L, L>();

    public synchronized void addListener(L listener) {
        addListener(listener, listener);
    }

    public synchronized void addListener(L listener, L wrapped) {
        listeners.put(listener, wrapped);
    }

    public synchronized List<L> getListeners() {
        return new ArrayList<L>(listeners.values());
    }
}
