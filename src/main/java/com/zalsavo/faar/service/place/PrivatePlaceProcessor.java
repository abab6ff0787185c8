/*
 * Stores the user's private places as one Gson JSON array in app-private SharedPreferences, next
 * to a counter for the next id. Each change reads the whole array, edits it and writes it back
 * with commit under the instance lock, so concurrent edits do not overwrite each other. The
 * notifier is called after the lock is released, and only when a change was saved. Ids start at 1
 * and the counter only grows, so a deleted place's id is not given out again by create.
 */
package com.zalsavo.faar.service.place;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceNotifierImpl;
import com.google.gson.Gson;
import com.zalsavo.faar.protocol.PrivatePlace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's private places, kept on the device; changes and deletions are reported to the place
 * notifier.
 */
public class PrivatePlaceProcessor {

    private static final String KEY_PLACES = "places";
    private static final String KEY_NEXT_ID = "next_id";

    private final SharedPreferences prefs;
    private final UserContextPlaceNotifierImpl placeNotifier;
    private final Gson gson = new Gson();

    public PrivatePlaceProcessor(Context context, UserContextPlaceNotifierImpl placeNotifier) {
        this.prefs = context.getSharedPreferences("faar_private_places", Context.MODE_PRIVATE);
        this.placeNotifier = placeNotifier;
    }

    public final synchronized List<PrivatePlace> getAll() {
        // With nothing stored, the default "[]" gives an empty list.
        PrivatePlace[] places = this.gson.fromJson(this.prefs.getString(KEY_PLACES, "[]"),
                PrivatePlace[].class);
        // The result is wrapped in an ArrayList because the list from Arrays.asList has a fixed
        // size and callers add and remove entries.
        return new ArrayList<PrivatePlace>(Arrays.asList(places));
    }

    public final PrivatePlace create(PrivatePlace place) {
        synchronized (this) {
            long id = this.prefs.getLong(KEY_NEXT_ID, 1L);
            // The caller's object is changed in place, and the same instance is returned with its
            // new id.
            place.setId(id);
            List<PrivatePlace> places = getAll();
            places.add(place);
            // commit writes synchronously; the counter is stored before the place list.
            this.prefs.edit().putLong(KEY_NEXT_ID, id + 1).commit();
            save(places);
        }
        // The notifier is called outside the lock, so a listener that calls back into this class
        // does not run while the lock is held.
        this.placeNotifier.notifyPlaceChanged(place);
        return place;
    }

    /**
     * Null when no place has the given place's id.
     */
    public final PrivatePlace update(PrivatePlace place) {
        synchronized (this) {
            List<PrivatePlace> places = getAll();
            // A place with a null id matches nothing, because equals(null) is false for every
            // stored id, so update returns null.
            int index = indexOf(places, place.getId());
            if (index < 0) {
                return null;
            }
            places.set(index, place);
            save(places);
        }
        this.placeNotifier.notifyPlaceChanged(place);
        return place;
    }

    public final boolean delete(Long placeId) {
        synchronized (this) {
            List<PrivatePlace> places = getAll();
            int index = indexOf(places, placeId);
            if (index < 0) {
                return false;
            }
            places.remove(index);
            save(places);
        }
        this.placeNotifier.notifyPlaceDeleted(placeId);
        return true;
    }

    private static int indexOf(List<PrivatePlace> places, Long placeId) {
        for (int i = 0; i < places.size(); i++) {
            // equals compares the Long values; == would compare boxed objects and can fail for ids
            // above 127.
            if (places.get(i).getId().equals(placeId)) {
                return i;
            }
        }
        return -1;
    }

    private void save(List<PrivatePlace> places) {
        // commit returns only after the write is stored, so a following getAll reads the new list.
        this.prefs.edit().putString(KEY_PLACES, this.gson.toJson(places)).commit();
    }
}
