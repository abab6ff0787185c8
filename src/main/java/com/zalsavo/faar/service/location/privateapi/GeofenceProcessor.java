/*
 * Compares each fix with the places PlaceProcessor reports as monitored and turns crossings into
 * place events. onLocation passes the fix to a single-thread executor, so checks run one after
 * another in the order they arrive, and the inside map is only touched there. Each check builds
 * the set of places whose radius holds the fix. It reports AT for places newly inside and LEFT for
 * places left, each recorded in PlaceEventProcessor and then sent to the notifier, and finally
 * makes that set the new inside map. Until setLocationMonitor is called, placesChanged does
 * nothing and checks run only with background monitoring enabled.
 */
package com.zalsavo.faar.service.location.privateapi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.service.activity.ActivityTracker;
import com.zalsavo.faar.service.location.LocationMode;
import com.zalsavo.faar.service.location.LocationMonitorControl;
import com.zalsavo.faar.service.location.PendingRequest;
import com.zalsavo.faar.service.place.PlaceEventProcessor;
import com.zalsavo.faar.service.place.PlaceProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks each new fix against the monitored places, one at a time off the caller's thread, and
 * reports each entry ("AT") and exit ("LEFT") once.
 */
public class GeofenceProcessor {

    private static final Logger log = LoggerFactory.getLogger(GeofenceProcessor.class);

    private final Context context;
    private final PlaceProcessor placeProcessor;
    private final PlaceEventProcessor placeEventProcessor;
    private final UserContextPlaceEventNotifierImpl placeEventNotifier;
    /**
     * One worker thread runs the checks in sequence, so the inside map needs no lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys are the class's simple name plus the id, so a PrivatePlace and an OrganizationPlace
     * that share id 7 become "PrivatePlace7" and "OrganizationPlace7" and stay separate.
     */
    private final Map<String, Place> inside = new HashMap<String, Place>();
    /**
     * With runnable false, every check returns at once. The flag is volatile because other threads
     * set it while the worker reads it.
     */
    private volatile boolean runnable = true;
    private volatile boolean backgroundEnabled = false;
    private LocationMonitorControl locationMonitor;
    private ActivityTracker activityTracker;

    public GeofenceProcessor(Context context, PlaceProcessor placeProcessor,
                             PlaceEventProcessor placeEventProcessor,
                             UserContextPlaceEventNotifierImpl placeEventNotifier) {
        this.context = context;
        this.placeProcessor = placeProcessor;
        this.placeEventProcessor = placeEventProcessor;
        this.placeEventNotifier = placeEventNotifier;
    }

    public final void setLocationMonitor(LocationMonitorControl locationMonitor,
                                         ActivityTracker activityTracker) {
        this.locationMonitor = locationMonitor;
        this.activityTracker = activityTracker;
    }

    public final boolean isRunnable() {
        return this.runnable;
    }

    public final void setRunnable(boolean runnable) {
        this.runnable = runnable;
    }

    public final boolean isBackgroundEnabled() {
        return this.backgroundEnabled;
    }

    public final void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    /**
     * Only the fine location permission counts; coarse location alone gives false.
     */
    public final boolean isLocationPermitted() {
        return ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The monitored places changed: the monitor's next cycle checks the last fix against them.
     */
    public final void placesChanged() {
        // Before setLocationMonitor has run, a change is dropped and no check is queued.
        if (this.locationMonitor != null) {
            this.locationMonitor.enqueue(new PendingRequest(LocationMode.LOCATION));
        }
    }

    public final void onLocation(final Location fix) {
        // The flags are read when the worker runs check, not when onLocation is called, so a fix
        // queued before setRunnable(false) is skipped.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                check(fix);
            }
        });
    }

    /**
     * Without background monitoring, fixes count only while an activity of the app is visible.
     */
    private void check(Location fix) {
        // Example: with backgroundEnabled false and no activity tracker set, every fix is ignored.
        // With runnable false, every fix is ignored whatever the other flags say.
        if (!this.runnable || (!this.backgroundEnabled
                && (this.activityTracker == null || !this.activityTracker.isActivityVisible()))) {
            return;
        }
        Map<String, Place> now = new HashMap<String, Place>();
        Map<String, Place> monitored = new HashMap<String, Place>();
        // distanceBetween writes the distance in metres into index 0, so one array is reused for
        // all places.
        float[] distance = new float[1];
        for (Place place : this.placeProcessor.getMonitoredPlaces()) {
            String key = place.getClass().getSimpleName() + place.getId();
            monitored.put(key, place);
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                    place.getLatitude(), place.getLongitude(), distance);
            // The boundary counts as inside: a fix exactly at the radius puts the place in now.
            if (distance[0] <= place.getRadius()) {
                now.put(key, place);
            }
        }
        // Example: with inside holding {A} and now holding {A, B}, only B gets AT; A stays inside
        // without a new event.
        for (Map.Entry<String, Place> entry : now.entrySet()) {
            if (!this.inside.containsKey(entry.getKey())) {
                report(PlaceEvent.AT, entry.getValue(), fix);
            }
        }
        for (Map.Entry<String, Place> entry : this.inside.entrySet()) {
            // A place no longer monitored is dropped without an exit.
            if (!now.containsKey(entry.getKey()) && monitored.containsKey(entry.getKey())) {
                // The Place object comes from the current monitored list, so the exit event
                // carries the place's current name. Example: inside {A, B}, now {A}, B still
                // monitored, so LEFT is reported for B.
                report(PlaceEvent.LEFT, monitored.get(entry.getKey()), fix);
            }
        }
        // Replacing the whole map means each entry and each exit is reported once. A place that
        // stops being monitored simply disappears from the map, and gets AT again if it is added
        // back while the fix is inside it.
        this.inside.clear();
        this.inside.putAll(now);
    }

    private void report(String type, Place place, Location fix) {
        log.debug("{} {}", type, place.getName());
        // The event time is the fix's time, not the time of the check, so a queued fix keeps its
        // own moment.
        PlaceEvent event = new PlaceEvent(type, place.getId(), place.getName(), fix.getTime());
        // The event is recorded before listeners are notified, so a listener that reads
        // PlaceEventProcessor.getLatest already finds it.
        this.placeEventProcessor.record(event);
        this.placeEventNotifier.notifyPlaceEvent(event);
    }
}
