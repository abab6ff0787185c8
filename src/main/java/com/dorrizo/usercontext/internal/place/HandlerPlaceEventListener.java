/*
 * Wraps an application's place event listener so events reported from any thread reach it on the
 * main thread. Each event is posted as its own task, so they arrive in the order they were posted.
 */
package com.dorrizo.usercontext.internal.place;

import android.os.Handler;
import android.os.Looper;

import com.dorrizo.usercontext.PlaceEventListener;
import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * Delivers place events to the wrapped listener on the main thread.
 */
public class HandlerPlaceEventListener implements PlaceEventListener {

    private final PlaceEventListener listener;
    /**
     * Bound to the main looper explicitly, so it does not matter which thread constructs the
     * wrapper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HandlerPlaceEventListener(PlaceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void placeEvent(final PlaceEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.placeEvent(event);
            }
        });
    }
}
