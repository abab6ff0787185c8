/*
 * Wraps an application's private place listener so that changes and deletions, called from any
 * thread, reach it on the main thread. Both kinds are posted through one handler to the one main
 * queue, so a change posted before a deletion is delivered first.
 */
package com.dorrizo.usercontext.internal.place;

import android.os.Handler;
import android.os.Looper;

import com.dorrizo.usercontext.PlaceListener;
import com.dorrizo.usercontext.protocol.Place;

/**
 * Delivers private place changes and deletions to the wrapped listener on the main thread.
 */
public class HandlerPlaceListener implements PlaceListener {

    private final PlaceListener listener;
    /**
     * Bound to the main looper explicitly rather than the constructing thread's looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HandlerPlaceListener(PlaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void placeChanged(final Place place) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.placeChanged(place);
            }
        });
    }

    @Override
    public void placeDeleted(final Long placeId) {
        // The Long id is captured as is, so a null id reaches the wrapped listener as null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.placeDeleted(placeId);
            }
        });
    }
}
