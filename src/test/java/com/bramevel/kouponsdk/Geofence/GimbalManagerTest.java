/*
 * Runs the geofence manager under Robolectric against a stub server. The boot receiver must start
 * the service. A place created through the connector must then produce an enter event and an exit
 * event as simulated GPS fixes move inside it and then outside it. Finally, the consumer data must
 * list a fencein and a fenceout event carrying the place's id, name and dwell time. Fixes are fed
 * one simulated second apart, with the main looper drained after each, until a listener hears an
 * event.
 */
package com.bramevel.kouponsdk.Geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.KouponTest;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.ContextPlaceConnectorFactory;
import com.dorrizo.usercontext.protocol.Place;
import com.zalsavo.faar.service.ProcessorFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GimbalManagerTest {
    private Application app;
    private final List<KMGeofenceEvent> entered = new ArrayList<KMGeofenceEvent>();
    private final List<KMGeofenceEvent> exited = new ArrayList<KMGeofenceEvent>();
    /**
     * Time of the next fix; each fix adds 1000 ms, so fix times keep rising across both waits and
     * the exit comes after the entry.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Cleared so that each test starts without a consumer id left over from another.
        Koupon.consumerId = null;
        // The permission and the enabled GPS provider let the location service receive the
        // simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopMonitoring() {
        // Stops monitoring after each test so it does not keep running into the next one.
        ProcessorFactory.get(app).getLocationService().disableMonitoring();
    }

    private void waitUntil(List<KMGeofenceEvent> heard, double lat, double lon) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Up to 400 fixes, 25 ms apart in real time, or about ten seconds before the count
        // assertion fails.
        for (int i = 0; i < 400 && heard.isEmpty(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(10f);
            fix.setTime(time += 1000);
            shadowOf(locations).simulateLocation(fix);
            // Runs the main-looper tasks the fix queued before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Exactly one event is expected, so a repeated enter or exit for the same place fails the
        // test.
        assertEquals(1, heard.size());
    }

    @Test
    public void placeEntryAndExitAreReportedWithDwellTimeAndTold() throws Exception {
        new GimbalManagerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // On boot the receiver must start the manager service.
        assertEquals(GimbalManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        GimbalManager manager = Robolectric.buildService(GimbalManager.class).create().get();
        manager.addListener(new GimbalManagerListener() {
            @Override public void onGeofenceEnter(KMGeofenceEvent event) { entered.add(event); }
            @Override public void onGeofenceExit(KMGeofenceEvent event) { exited.add(event); }
        });

        Place store = new Place();
        store.setName("Main St store");
        store.setLatitude(41.60);
        store.setLongitude(-93.60);
        // With a radius of 100, the entry fix 41.6003, -93.6002 lies about 37 m from the center
        // (about 33 m north and 17 m west), while the exit fix at 41.61 lies about 1.1 km north.
        store.setRadius(100);
        final Place[] created = new Place[1];
        ContextPlaceConnectorFactory.get(app).createPlace(store, new Callback<Place>() {
            @Override public void success(Place place) { created[0] = place; }
            @Override public void failure(int errorCode, String message) { }
        });
        // Drains the main looper until the create callback has fired, for up to 200 tries of 10 ms
        // each.
        for (int i = 0; i < 200 && created[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        waitUntil(entered, 41.6003, -93.6002);
        // An enter event carries a dwell time of 0.
        assertEquals(0, entered.get(0).getDwellTime());
        waitUntil(exited, 41.61, -93.60);
        long dwell = exited.get(0).getPlaceEvent().getTime() - entered.get(0).getPlaceEvent().getTime();
        // The exit's dwell time must equal the time between the two place events.
        assertEquals(dwell, exited.get(0).getDwellTime());
        assertTrue(dwell > 0);

        JSONArray events = new JSONArray();
        // Polls up to 100 times until both events show up in the consumer data.
        for (int i = 0; i < 100 && events.length() < 2; i++) {
            events = KouponTest.ok(new Koupon(app).getConsumerData(null)).getJSONObject("consumer").getJSONArray("events");
        }
        JSONObject in = events.getJSONObject(0);
        assertEquals("fencein", in.getString("event"));
        // The fence id in the report must be the id the connector gave to the created place.
        assertEquals(created[0].getId().longValue(), in.getLong("fenceId"));
        assertEquals("Main St store", in.getString("fenceName"));
        // Takes the last event rather than the one at index 1, so extra events between the two
        // still pass.
        JSONObject out = events.getJSONObject(events.length() - 1);
        assertEquals("fenceout", out.getString("event"));
        assertEquals(dwell, out.getLong("dwellTime"));
    }
}
