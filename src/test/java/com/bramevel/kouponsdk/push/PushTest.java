/*
 * Tests push registration and the handling of incoming push messages under Robolectric against the
 * StubServer. Setup creates a consumer identity and clears KMAdvancedPush.instance, so each test
 * starts with a new push singleton and an identity already in Koupon.consumerId. Registration is
 * awaited by polling the app's SharedPreferences until appVersion reads 1. A message is delivered
 * as an ordered broadcast, and the service intent that the broadcast starts is then run directly
 * through KMPushIntentService.onHandleIntent. Results are read from sent broadcasts, posted
 * notifications, started activities and the events the server recorded.
 */
package com.bramevel.kouponsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.KouponTest;

import java.util.ArrayList;
import java.util.List;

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
public class PushTest {
    private Application app;
    private Koupon koupon;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Koupon.context is static, and it is pointed at this test's application before anything
        // else runs.
        Koupon.context = app;
        Koupon.consumerId = null;
        koupon = new Koupon(app);
        Koupon.consumerId = KouponTest.ok(koupon.createConsumerIdentity(new JSONObject(), null))
                .getString("consumer_identity");
        // Clearing the static instance keeps one test's push state from reaching the next.
        KMAdvancedPush.instance = null;
    }

    private JSONArray events() throws Exception {
        // Reads the consumer's events array from the server, where a registration report shows up
        // as a pushreg entry.
        return KouponTest.ok(koupon.getConsumerData(null)).getJSONObject("consumer").getJSONArray("events");
    }

    /**
     * Registration is asynchronous. The loop stops once appVersion reads 1 or after about 8
     * seconds, and a timeout is caught by the assertions that follow the call.
     */
    private void registerAndWait(SharedPreferences prefs) throws Exception {
        KMAdvancedPush.getInstance().setupAdvancedPush(KMAdvancedPushActivity.class);
        for (int i = 0; i < 400 && prefs.getInt("appVersion", 0) != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationIsReportedAsPushregAndKeptForThisAppVersion() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        registerAndWait(prefs);
        // This is the registration id that the test expects both the stored preference and the
        // reported event to carry.
        String regId = "gcm-104729-com.bramevel.kumandgo";
        assertEquals(regId, prefs.getString(KMAdvancedPush.PROPERTY_REG_ID, null));
        assertEquals(1, prefs.getInt("appVersion", 0));
        JSONArray events = events();
        assertEquals("pushreg", events.getJSONObject(0).getString("event"));
        assertEquals(regId, events.getJSONObject(0).getString("device_id"));

        // A second setup, while appVersion is still 1, must not report again. After a short wait,
        // the event count is still 1.
        KMAdvancedPush.getInstance().setupAdvancedPush(KMAdvancedPushActivity.class);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events().length());

        // Setting appVersion back to 0 makes the stored registration count as stale. Setup then
        // registers again and reports a second event.
        prefs.edit().putInt("appVersion", 0).commit();
        registerAndWait(prefs);
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals(2, events().length());
    }

    /**
     * Picks out every broadcast the application has sent so far that has this action. Broadcasts
     * from earlier steps stay in the list, so they are part of any count.
     */
    private List<Intent> told(String action) {
        List<Intent> told = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                told.add(intent);
            }
        }
        return told;
    }

    private Intent handle(Intent gcm) {
        // The app's package name is added as the category before sending. Idling the looper lets
        // the receiver run before the started service is checked.
        app.sendOrderedBroadcast(gcm.addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent wakeful = shadowOf(app).getNextStartedService();
        // The receiver has to pass the message on to KMPushIntentService.
        assertEquals(KMPushIntentService.class.getName(), wakeful.getComponent().getClassName());
        // The service is created through Robolectric, and onHandleIntent is called on the same
        // intent, so the handling runs synchronously on the test thread.
        KMPushIntentService service = Robolectric.buildService(KMPushIntentService.class, wakeful).create().get();
        service.onHandleIntent(wakeful);
        return wakeful;
    }

    @Test
    public void aMessageWithTextAndLinkNotifiesBroadcastsAndOpensTheLink() throws Exception {
        handle(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("text", "Coffee is half price").putExtra("sl", "http://127.0.0.1:8765/offers/ads/coffee"));

        // The message text is sent on in an ACTION_PUSH_RECEIVED broadcast and also shown as the
        // notification's text.
        Intent received = told(KMPushIntentService.ACTION_PUSH_RECEIVED).get(0);
        assertEquals("Coffee is half price", received.getStringExtra("text"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Coffee is half price", shadowOf(notification).getContentText());
        // The notification's pending intent can hold several intents. The last one is the intent
        // that opens KMAdvancedPushActivity.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(KMAdvancedPushActivity.class.getName(), open.getComponent().getClassName());

        // Creating the activity with that intent broadcasts ACTION_ADVANCED_PUSH_OPENED with the
        // text, then starts an ACTION_VIEW for the sl link.
        Robolectric.buildActivity(KMAdvancedPushActivity.class, open).create();
        Intent opened = told(KMPushIntentService.ACTION_ADVANCED_PUSH_OPENED).get(0);
        assertEquals("Coffee is half price", opened.getStringExtra("text"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/offers/ads/coffee", view.getDataString());
    }

    @Test
    public void aMessageWithoutTextIsOnlyBroadcast() throws Exception {
        // A deleted_messages message carries no text. So no notification is posted, but its extras
        // still go out in exactly one ACTION_PUSH_RECEIVED broadcast.
        handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
                .putExtra("total_deleted", "3"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, told(KMPushIntentService.ACTION_PUSH_RECEIVED).size());
        assertEquals("3", told(KMPushIntentService.ACTION_PUSH_RECEIVED).get(0).getStringExtra("total_deleted"));
    }
}
