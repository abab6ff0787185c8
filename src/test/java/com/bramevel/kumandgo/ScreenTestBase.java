package com.bramevel.kumandgo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.KouponTest;
import com.zalsavo.faar.service.ProcessorFactory;

import fenvotra.AccountSettings;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * What the screens' tests share: the loopback replacements, a phone that has granted the app's
 * permissions and has a location fix, and waiting for the servers' answers on the main looper.
 */
abstract class ScreenTestBase {
    Application app;
    SharedPreferences prefs;

    @Before
    public void startPhone() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Process-wide state of the app that a new process starts without, and the SDK's context
        // as the home screen's Koupon leaves it for the other screens.
        Koupon.consumerId = null;
        Koupon.context = app;
        AccountSettings.isChangeDob = false;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5868);
        fix.setLongitude(-93.6391);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The home screen enables place monitoring; its thread ends with the test. */
    @After
    public void stopMonitoring() {
        ProcessorFactory.get(app).getLocationService().disableMonitoring();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A consumer identity, made as the screens make it. */
    void identify() throws Exception {
        Koupon.consumerId = KouponTest.ok(new Koupon(app).createConsumerIdentity(new JSONObject(), null))
                .getString("consumer_identity");
    }

    /** The current consumer as the offers server keeps it. */
    JSONObject consumer() throws Exception {
        return KouponTest.ok(new Koupon(app).getConsumerData(null)).getJSONObject("consumer");
    }
}
