/*
 * Exercises the place connector against Robolectric's location manager. feed injects GPS fixes,
 * and the test watches the PlaceEvent list filled by the listener registered in setUp. Connector
 * calls answer through Callback, which Answer records; await and waitFor idle the main looper
 * until the answer or condition shows up, or until 400 tries pass. Seven of the eight tests call
 * enable, because requests fail with NOT_PERMITTED until the core connector is enabled.
 * Organization places come from StubServer, started only where needed, and the After step stops
 * the location monitor so its thread does not run into later tests.
 */
package com.dorrizo.usercontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.provider.Settings;

import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.ProcessorFactory;
import com.zalsavo.faar.service.location.policy.IntervalPolicy;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceConnectorTest {
    private Application app;
    private ShadowLocationManager locations;
    private ContextCoreConnector core;
    private ContextPlaceConnector places;
    /**
     * Filled by the listener in the order events are heard, and counted by feedUntil across the
     * whole test.
     */
    private final List<PlaceEvent> events = new ArrayList<PlaceEvent>();
    /**
     * Starts at wall-clock time; feed pre-increments it, so fixes carry strictly rising times, for
     * example t+1 then t+2.
     */
    private long time = System.currentTimeMillis();
    /**
     * Threads that existed before the airplane test, so monitors() leaves out monitor threads left
     * over from other tests.
     */
    private final Set<Thread> earlierMonitors = new HashSet<Thread>();

    /** Records a callback's answer. */
    static class Answer<T> implements Callback<T> {
        /**
         * done is set on success and on failure alike. errorCode stays 0 unless failure is called,
         * so done together with errorCode 0 means success.
         */
        T result;
        int errorCode;
        boolean done;

        @Override public void success(T result) { this.result = result; done = true; }

        @Override public void failure(int errorCode, String message) {
            this.errorCode = errorCode;
            done = true;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted and both the location setting and GPS are on. The listener is
        // registered before any test enables monitoring, so no event can be missed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        core = ContextCoreConnectorFactory.get(app);
        places = ContextPlaceConnectorFactory.get(app);
        places.monitorPlacesInBackground();
        places.addPlaceEventListener(new PlaceEventListener() {
            @Override public void placeEvent(PlaceEvent event) { events.add(event); }
        });
    }

    @After
    public void stopMonitoring() {
        ProcessorFactory.get(app).getLocationService().disableMonitoring();
    }

    private void enable() {
        Answer<Void> enabled = new Answer<Void>();
        // done is checked at once without waiting, so core.enable must answer before it returns.
        core.enable(null, enabled);
        assertTrue(enabled.done && enabled.errorCode == 0);
    }

    private void feed(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Each fix claims 10 m accuracy.
        fix.setAccuracy(10f);
        fix.setTime(++time);
        locations.simulateLocation(fix);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            // The looper is idled before every check so that callbacks posted to the main thread
            // run first. After 400 misses, about 10 seconds of sleeps, it throws AssertionError;
            // an exception from the condition passes straight out.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static <T> Answer<T> await(Answer<T> answer) throws Exception {
        waitFor(() -> answer.done);
        return answer;
    }

    /** Feeds a fix at the position until the listener has heard the given number of events. */
    private void feedUntil(final double latitude, final double longitude, final int heard)
            throws Exception {
        // A new fix is fed on every poll, so fixes keep arriving until the listener has heard
        // enough. heard is a running total since setUp: a second call with 2 waits for one more
        // event.
        waitFor(() -> {
            feed(latitude, longitude);
            return events.size() >= heard;
        });
    }

    /**
     * No id is set; the connector assigns it on creation.
     */
    private static Place place(String name, double latitude, double longitude, double radius) {
        Place place = new Place();
        place.setName(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setRadius(radius);
        return place;
    }

    private List<String> heard() {
        List<String> heard = new ArrayList<String>();
        for (PlaceEvent event : events) {
            // Each event becomes "TYPE id name", for example "AT 5 Home", so the whole sequence
            // can be compared as one list string.
            heard.add(event.getEventType() + " " + event.getPlaceId() + " " + event.getName());
        }
        return heard;
    }

    @Test
    public void listenerHearsEntryAndExitOfPrivatePlace() throws Exception {
        enable();
        Answer<Place> created = new Answer<Place>();
        places.createPlace(place("Home", 41.60, -93.60, 100), created);
        Long id = await(created).result.getId();

        // Relative to Home at 41.60,-93.60 with radius 100, this point is about 33 m north and 17
        // m west, inside the circle. 41.61 is about 1.1 km north, outside it.
        feedUntil(41.6003, -93.6002, 1);
        feedUntil(41.61, -93.60, 2);

        assertEquals("[AT " + id + " Home, LEFT " + id + " Home]", heard().toString());
        // The events' times must follow the order in which they were heard.
        assertTrue(events.get(0).getTime() < events.get(1).getTime());
        Answer<List<PlaceEvent>> latest = new Answer<List<PlaceEvent>>();
        places.requestLatestPlaceEvents(latest);
        // Only the latest event for Home, the LEFT, is expected back, not the AT before it.
        assertEquals("LEFT", await(latest).result.get(0).getEventType());
        assertEquals(1, latest.result.size());
    }

    @Test
    public void nothingHappensBeforeTheUserEnables() throws Exception {
        PrivatePlace home = new PrivatePlace();
        home.setName("Home");
        home.setLatitude(41.60);
        home.setLongitude(-93.60);
        home.setRadius(100);
        // Home is created directly through the private place processor, not through the connector.
        ProcessorFactory.get(app).getPrivatePlaceProcessor().create(home);

        // requests fail until enabled
        Answer<List<Place>> all = new Answer<List<Place>>();
        places.allPlaces(all);
        // allPlaces is expected to fail synchronously, since errorCode is read without awaiting.
        assertEquals(GeofencePermissionProcessor.NOT_PERMITTED, all.errorCode);

        // enabling without the location permission fails and is not remembered
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Answer<Void> enabled = new Answer<Void>();
        core.enable(null, enabled);
        assertEquals(GeofencePermissionProcessor.NOT_PERMITTED, enabled.errorCode);
        assertFalse(core.isPermissionEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Twenty fixes inside Home, with the looper idled after each, must yield no event while
        // the user has not enabled.
        for (int i = 0; i < 20; i++) {
            feed(41.6003, -93.6002);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(events.isEmpty());

        enable();
        assertTrue(core.isPermissionEnabled());
        feedUntil(41.6003, -93.6002, 1);
        // Once enabled, the same position yields AT with the id the processor gave Home.
        assertEquals("[AT " + home.getId() + " Home]", heard().toString());
    }

    @Test
    public void organizationPlaceVetoedByFilterIsNotMonitored() throws Exception {
        StubServer.start();
        places.addPlaceMonitorFilter(new ContextPlaceMonitoringFilter() {
            // Any place with id 1001 is refused, so the expected list below must never name it.
            @Override public boolean shouldMonitor(Place place) { return place.getId() != 1001L; }
        });
        enable();

        feedUntil(41.6005, -93.6660, 1);
        // These five fixes are fed without waiting. feedUntil then waits for three events in
        // total, whichever fix produced the LEFT.
        for (int i = 0; i < 5; i++) {
            feed(41.5868, -93.6510);
        }
        feedUntil(41.5560, -93.6480, 3);

        assertEquals("[AT 1002 Store 31 - University Ave, LEFT 1002 Store 31 - University Ave,"
                + " AT 1003 Store 47 - Fleur Dr]", heard().toString());

        places.stopMonitoringPlaces();
        assertFalse(places.isMonitoringPlaces());
        // After monitoring stops, ten more fixes at the first position must not add to the three
        // events.
        for (int i = 0; i < 10; i++) {
            feed(41.6005, -93.6660);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(3, events.size());
    }

    @Test
    public void privatePlacesAreCreatedUpdatedListedAndDeleted() throws Exception {
        enable();
        final List<String> told = new ArrayList<String>();
        places.addPlaceListener(new PlaceListener() {
            @Override public void placeChanged(Place place) { told.add("changed " + place.getName()); }

            @Override public void placeDeleted(Long placeId) { told.add("deleted " + placeId); }
        });

        Answer<Place> created = new Answer<Place>();
        // createPlace is reported to the place listener as a change, so the expected list starts
        // with "changed Gym".
        places.createPlace(place("Gym", 41.0, -93.0, 50), created);
        Place gym = await(created).result;
        gym.setName("Pool");
        Answer<Place> updated = new Answer<Place>();
        places.updatePlace(gym, updated);
        assertEquals("Pool", await(updated).result.getName());

        Answer<List<Place>> all = new Answer<List<Place>>();
        places.allPlaces(all);
        assertEquals(1, await(all).result.size());
        assertEquals("Pool", all.result.get(0).getName());
        assertEquals(50, all.result.get(0).getRadius(), 0);

        Answer<Void> deleted = new Answer<Void>();
        places.deletePlace(gym.getId(), deleted);
        assertEquals(0, await(deleted).errorCode);
        all = new Answer<List<Place>>();
        places.allPlaces(all);
        assertTrue(await(all).result.isEmpty());
        // The listener may hear its notifications after the callbacks have answered, hence the
        // wait for all three.
        waitFor(() -> told.size() == 3);
        assertEquals("[changed Gym, changed Pool, deleted " + gym.getId() + "]", told.toString());

        // unknown places are not found
        Answer<Place> missing = new Answer<Place>();
        // The place was deleted above, so both the update and the delete of its id answer
        // NOT_FOUND.
        places.updatePlace(gym, missing);
        assertEquals(RequestFactory.NOT_FOUND, await(missing).errorCode);
        Answer<Void> gone = new Answer<Void>();
        places.deletePlace(gym.getId(), gone);
        assertEquals(RequestFactory.NOT_FOUND, await(gone).errorCode);
    }

    @Test
    public void organizationPlacesAndPointsOfInterestComeFromTheServer() throws Exception {
        StubServer.start();
        enable();
        Answer<List<Place>> organization = new Answer<List<Place>>();
        places.allOrganizationPlaces(organization);
        // The organization list and the private points of interest are both expected from the
        // stub's data.
        assertEquals(3, await(organization).result.size());
        Place store = organization.result.get(0);
        assertEquals("Store 12 - Ingersoll Ave", store.getName());
        assertEquals(150, store.getRadius(), 0);

        Answer<List<PrivatePointOfInterest>> points = new Answer<List<PrivatePointOfInterest>>();
        places.allPrivatePointsOfInterest(points);
        assertEquals(2, await(points).result.size());
        assertEquals("Work", points.result.get(1).getName());
    }

    @Test
    public void batteryModeChoosesTheIntervals() {
        IntervalPolicy policy = ProcessorFactory.get(app).getIntervalPolicy();
        // The default base interval is 60 s. HIGH gives 30 s base and 5 min max; LOW gives 5 min
        // base and 30 min max. The policy fetched once reflects each later setting.
        assertEquals(60000L, policy.baseInterval());
        places.setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal.HIGH);
        assertEquals(30000L, policy.baseInterval());
        assertEquals(300000L, policy.maxInterval());
        places.setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal.LOW);
        assertEquals(300000L, policy.baseInterval());
        assertEquals(1800000L, policy.maxInterval());
    }

    @Test
    public void visibleActivityRecalculatesAndChangedPlacesRecheckTheLastFix() throws Exception {
        places.dontMonitorPlacesInBackground();
        enable();
        // without background monitoring fixes count only while an activity is visible
        waitFor(() -> {
            // Fixes are fed until the processor keeps one as its last location. No place exists
            // yet, so no event can come of it.
            feed(41.6003, -93.6002);
            return ProcessorFactory.get(app).getLocationProcessor().getLastLocation() != null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Making a plain activity current is expected to lead to a GPS request limited to one
        // update.
        core.setCurrentActivity(activity);
        waitFor(() -> {
            for (LocationRequest request : locations.getLocationRequests(LocationManager.GPS_PROVIDER)) {
                if (request.getMaxUpdates() == 1) {
                    return true;
                }
            }
            return false;
        });

        // a place created around the last fix is entered without a new fix
        Answer<Place> created = new Answer<Place>();
        // The Office circle, radius 100, contains the last fix about 37 m away, so the connector
        // must enter it from that stored fix alone; nothing is fed after this point.
        places.createPlace(place("Office", 41.60, -93.60, 100), created);
        await(created);
        waitFor(() -> events.size() == 1);
        assertEquals("[AT " + created.result.getId() + " Office]", heard().toString());
    }

    /** The states of the running monitor threads, those of other tests left out. */
    private String monitors() {
        // The result reads, for example, "[TIMED_WAITING]" for one waiting monitor and "[]" for
        // none.
        List<Thread.State> states = new ArrayList<Thread.State>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("LocationMonitor-") && thread.isAlive()
                    && !earlierMonitors.contains(thread)) {
                states.add(thread.getState());
            }
        }
        return states.toString();
    }

    @Test
    public void airplaneModeHoldsMonitoringBackAndMissingProvidersStopIt() throws Exception {
        earlierMonitors.addAll(Thread.getAllStackTraces().keySet());
        // With airplane mode on, enabling must not start a monitor thread.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        enable();
        assertEquals("[]", monitors());

        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 0);
        // The broadcast makes the app notice airplane mode ending; a registered update listener
        // shows monitoring has begun.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());

        // with no provider left, the monitor woken from its wait finds no fix to be had and stops
        waitFor(() -> monitors().equals("[TIMED_WAITING]"));
        // GPS and the passive provider are both switched off, so no provider remains to give the
        // waiting monitor a fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        waitFor(() -> monitors().equals("[]"));
    }
}
