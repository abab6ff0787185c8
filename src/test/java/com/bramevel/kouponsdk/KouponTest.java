/*
 * Drives the Koupon SDK's requests against the local StubServer under Robolectric and checks each
 * answer. Each test starts the server, clears the static consumerId and KMLocationService.prefs,
 * and builds a new Koupon, because static fields would otherwise carry one test's identity or
 * stored locations into the next. Every request goes through send, which registers a listener and
 * then sleeps and idles the main looper until a success or failure answer arrives. ok and refused
 * sit on top of send and expect one side or the other. Tests that need an identity create one
 * first and put it in Koupon.consumerId before making the calls that follow.
 */
package com.bramevel.kouponsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KouponTest {
    private Application app;
    private Koupon koupon;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // consumerId and prefs are static, so they are reset on every run; otherwise an identity
        // or location history left by an earlier test would change what this test sends.
        Koupon.consumerId = null;
        KMLocationService.prefs = null;
        koupon = new Koupon(app);
    }

    /** Sends a request and waits for its answer: [success, failure]. */
    public static JSONObject[] send(KMRequest request) throws InterruptedException {
        // Slot 0 receives the success answer and slot 1 the failure answer. The array is final so
        // that the anonymous listener can write into it.
        final JSONObject[] out = new JSONObject[2];
        request.sendRequestAsync(new KMRequest.AsyncTaskListener() {
            @Override public void onSuccess(JSONObject result) { out[0] = result; }
            @Override public void onFailure(JSONObject result) { out[1] = result; }
        });
        // Polls up to 400 times at 20 ms each, which is about 8 seconds. Idling the main looper on
        // each round lets any callback the request posts there run on the test thread.
        for (int i = 0; i < 400 && out[0] == null && out[1] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here when neither callback fired within the wait, rather than handing back two
        // nulls.
        assertTrue("no answer", out[0] != null || out[1] != null);
        return out;
    }

    public static JSONObject ok(KMRequest request) throws Exception {
        JSONObject[] out = send(request);
        // The failure answer becomes the assertion message, so a refused call shows why it failed.
        // String.valueOf turns a null out[1] into the text "null" instead of throwing.
        assertNull(String.valueOf(out[1]), out[1]);
        return out[0];
    }

    private static int refused(KMRequest request) throws Exception {
        JSONObject[] out = send(request);
        assertNull(out[0]);
        // Returns the HTTP status held in the failure answer's status field, in the form that
        // failuresReachOnFailureWithWhatHappened checks.
        return out[1].getInt("status");
    }

    /**
     * Joins the offerId of each entry in Offers, with a space after each. For example, offers 101
     * and 102 give "101 102 ", so a whole list compares as one string, order included.
     */
    private static String ids(JSONObject list) throws Exception {
        JSONArray offers = list.getJSONArray("Offers");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < offers.length(); i++) {
            ids.append(offers.getJSONObject(i).getLong("offerId")).append(' ');
        }
        return ids.toString();
    }

    @Test
    public void everyCallIsSignedAcceptedAndAnswered() throws Exception {
        // Grants location permission and sets a last known GPS fix before any call in this test is
        // made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.778);
        here.setLongitude(-96.796);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Later calls in this test run with the identity that the server returned here.
        Koupon.consumerId = ok(koupon.createConsumerIdentity(new JSONObject(), null)).getString("consumer_identity");
        JSONObject profile = new JSONObject().put("zip", "75201");
        assertEquals("75201", ok(koupon.updateConsumerData(profile, null))
                .getJSONObject("consumer").getJSONObject("profile").getString("zip"));
        // The server echoes back the udid it recorded for the consumer, and it must equal the
        // device's OpenUDID.
        assertEquals(OpenUDID_manager.getOpenUDID(),
                ok(koupon.getConsumerData(null)).getJSONObject("consumer").getString("udid"));

        JSONObject all = ok(koupon.getConsumerOfferList(null, null));
        // With no filter, all six ids come back in exactly this order.
        assertEquals("101 102 103 104 901 902 ", ids(all));
        // Image paths come back as absolute URLs on the stub server's address.
        assertTrue(all.getJSONArray("Offers").getJSONObject(0).getString("primaryImage")
                .startsWith("http://127.0.0.1:8765/offers/img/"));
        // The channel_code filter narrows the list to the geotargeted channel, which here holds
        // only offer 201.
        JSONObject geo = new JSONObject().put("channel_code", "geotargeted");
        assertEquals("201 ", ids(ok(koupon.getConsumerOfferList(null, geo))));

        assertEquals(103, ok(koupon.getConsumerOffer("103", null)).getLong("offerId"));
        JSONObject state = ok(koupon.updateConsumerState("PRESENTED", "103", null))
                .getJSONArray("kmstateresp").getJSONObject(0);
        // Presenting offer 103 returns its redemption assets: two entries, a barcode display
        // string and a barcode image URL.
        assertEquals(2, state.getJSONArray("redemptionAssets").length());
        assertEquals("PLU 5530", state.getString("BarcodeDisplayString"));
        assertTrue(state.getString("BarcodeImage").endsWith("/offers/img/barcode.png"));

        ok(koupon.addOfferToConsumer("201", null));
        // An id the server doesn't know doesn't fail the call: 102 is added and 999 is listed back
        // under unknown.
        JSONObject many = ok(koupon.addMultipleOffersToConsumer(new JSONArray().put("102").put("999"), null));
        assertEquals("[\"999\"]", many.getJSONArray("unknown").toString());
        ok(koupon.registerDeviceToken("token-1", null));
        assertEquals("012345678905", ok(koupon.generatePassbookOffer("102", null))
                .getJSONObject("passbook").getJSONObject("barcode").getString("BarcodeDisplayString"));
        ok(koupon.reportGeofenceEvent("enter", "Main St", "7", "0", null));
        ok(koupon.reportAppEvent("optin_tobacco", new JSONObject().put("opted", true)));

        JSONObject consumer = ok(koupon.getConsumerData(null)).getJSONObject("consumer");
        assertTrue(consumer.getJSONObject("optins").getBoolean("tobacco"));
        // The count of three is what the calls above leave on the server, so adding or dropping an
        // event-reporting call here changes it.
        assertEquals(3, consumer.getJSONArray("events").length());
        // Offer 201, which was added earlier in this test, now appears in the unfiltered list.
        assertTrue(ids(ok(koupon.getConsumerOfferList(null, null))).contains("201"));
    }

    @Test
    public void aWrongSecretIsRefused() throws Exception {
        Koupon.consumerId = ok(koupon.createConsumerIdentity(new JSONObject(), null)).getString("consumer_identity");
        // authSecret is static, so the wrong value stays for later code in the same run. The 401
        // shows the server checks the request's signature.
        Koupon.authSecret = "not-the-secret";
        assertEquals(401, refused(koupon.getConsumerOfferList(null, null)));
        // A new Koupon is built after the static secret was changed, as
        // initWithAuthKeyUsesTheSecureDefaultServers also does after it changes the domains.
        new Koupon(app);
    }

    @Test
    public void optionalValuesGoOutEncoded() throws Exception {
        // The ref value contains a space and an ampersand, which would split a query string if
        // sent raw, and the call must still succeed.
        ok(koupon.createConsumerIdentity(new JSONObject(), new JSONObject().put("ref", "Main St & 5th")));
    }

    @Test
    public void initWithAuthKeyUsesTheSecureDefaultServers() throws Exception {
        // appEventDomain is cleared first, so the https check below shows that initWithAuthKey set
        // it and that the value isn't left over from an earlier test.
        Koupon.appEventDomain = null;
        koupon.initWithAuthKey("s", "k");
        assertTrue(Koupon.domain.startsWith("https://"));
        assertTrue(Koupon.appEventDomain.startsWith("https://"));
        new Koupon(app);
    }

    @Test
    public void failuresReachOnFailureWithWhatHappened() throws Exception {
        // The request is expected to fail before any HTTP status exists, so the failure carries
        // status 0 plus an error text.
        JSONObject offline = send(new KMRequest("http://127.0.0.1:9/offers/v2/consumer", "POST", new JSONObject()))[1];
        assertEquals(0, offline.getInt("status"));
        assertNotNull(offline.getString("error"));
        // A 200 answer whose body isn't a JSON object still goes to onFailure, and it keeps the
        // status it received.
        JSONObject notJson = send(new KMRequest("http://127.0.0.1:8765/offers/terms", "GET", null))[1];
        assertEquals(200, notJson.getInt("status"));
        assertEquals("Answer is not a JSON object", notJson.getString("error"));
        // A request built directly rather than through Koupon comes back 401, with the server's
        // reason in error.
        JSONObject unsigned = send(new KMRequest("http://127.0.0.1:8765/offers/v2/consumer", "POST", null))[1];
        assertEquals(401, unsigned.getInt("status"));
        assertEquals("bad authSignature", unsigned.getString("error"));
    }

    @Test
    public void theLocationHistoryGoesOutWithANewIdentityAndIsCleared() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Creates the location service before any fix is simulated.
        Robolectric.buildService(KMLocationService.class).create();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (double lat : new double[] {32.7, 32.8}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(-96.8);
            // The looper clock moves six minutes before each fix, and the fix's wall and elapsed
            // time stamps are taken after that move, so the two fixes are six minutes apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both fixes are now held as a JSON array under KM_LOCATIONS.
        assertTrue(KMLocationService.prefs.getString("KM_LOCATIONS", "").startsWith("[{"));

        // Creating the identity sends the stored history, and afterwards KM_LOCATIONS is gone. The
        // server reports the history back as locHistory in recorded order, so the second entry is
        // the 32.8 fix.
        Koupon.consumerId = ok(koupon.createConsumerIdentity(new JSONObject(), null)).getString("consumer_identity");
        assertFalse(KMLocationService.prefs.contains("KM_LOCATIONS"));
        JSONArray sent = ok(koupon.getConsumerData(null)).getJSONObject("consumer").getJSONArray("locHistory");
        assertEquals(2, sent.length());
        assertEquals(32.8, sent.getJSONObject(1).getDouble("lat"), 1e-9);
    }
}
