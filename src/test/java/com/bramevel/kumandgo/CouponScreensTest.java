/*
 * Opens the app's coupon list, categories, detail, redeem, history and connected screens under
 * Robolectric, with the offers SDK talking to the StubServer, and checks what each screen shows
 * and what it starts. The screens are driven by helpers from ScreenTestBase: open, started,
 * waitFor, identify, consumer, prefs and app. The helpers here fetch an offer as a parsed
 * couponModel, build the intent a detail or redeem screen reads, and read an offer's state back
 * from the server. Most tests identify a consumer, open a screen, wait for its asynchronous load,
 * act on a view, and then check the next started intent or the state the server recorded.
 * Countdown timers are driven by idling the main looper for set durations of virtual time.
 */
package com.bramevel.kumandgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.KouponTest;
import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.ui.activity.ConnectUserActivity;

import categories.categoriesView;
import coupons.AdultOfferWebView;
import coupons.couponAdapter;
import coupons.couponDetailView;
import coupons.couponListView;
import coupons.couponModel;
import coupons.couponRedeemView;
import history.MySQLiteHelper;
import history.historyModel;
import history.historyView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The coupon list, categories, a coupon's detail and redeem screens, history and native ads. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest extends ScreenTestBase {

    /**
     * Reads the current text of the TextView with this id on the given screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the body at a URL as UTF-8 over a plain connection, outside the app, so a test can
     * see what a WebView pointed there would load.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opening a list screen returns before its offers arrive. The screen counts as loaded once its
     * ListView has an adapter.
     */
    private couponListView list(Intent intent) throws InterruptedException {
        final couponListView screen = open(couponListView.class, intent);
        final ListView rows = (ListView) screen.findViewById(R.id.couponList);
        waitFor("the coupon list", () -> rows.getAdapter() != null);
        return screen;
    }

    /**
     * Builds the row at position from the list's adapter and clicks that view directly. This
     * relies on each row view carrying its own click listener, and on the test not needing the
     * list to be laid out.
     */
    private static void tapRow(Activity screen, int listId, int position) {
        ListView rows = (ListView) screen.findViewById(listId);
        rows.getAdapter().getView(position, null, rows).performClick();
    }

    /** The offer as the coupon list parses it from the offers server. */
    private couponModel offer(long offerId) throws Exception {
        // Fetches the unfiltered offer list, parses it with an empty second argument, and returns
        // the model with the matching offerId. An id that isn't in the list fails the test.
        JSONArray offers = KouponTest.ok(new Koupon(app).getConsumerOfferList(null, null)).getJSONArray("Offers");
        for (couponModel each : new couponModel().parseCouponModel(offers, "")) {
            if (each.getOfferId() == offerId) {
                return each;
            }
        }
        throw new AssertionError("no offer " + offerId);
    }

    private static Intent show(couponModel offer) {
        // A detail or redeem screen receives the parcelable model under coupon and the id, as a
        // string, under offerId.
        return new Intent().putExtra("coupon", offer).putExtra("offerId", String.valueOf(offer.getOfferId()));
    }

    private String state(long offerId) {
        try {
            // Returns the server's state string for the offer, such as VIEWED, PRESENTED or DONE,
            // or null when there is none. Checked exceptions are wrapped in AssertionError so the
            // helper can be called inside waitFor lambdas.
            return consumer().optJSONObject("states").optString(String.valueOf(offerId), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void couponListFromServerWithOptedInAdultChannelThird() throws Exception {
        // Sets an adult age with tobacco offers on, then reports the tobacco opt-in to the server
        // before the list opens.
        prefs.edit().putInt("AGE", 30).putString("BIRTHDAY", "1996/01/02")
                .putBoolean("isTobaccoOfffersOn", true).putBoolean("flag_opt", false).commit();
        identify();
        KouponTest.ok(MainActivity.ReportOptinEvent_Tobacco("1996/01/02", true));

        couponListView screen = list(new Intent());
        ArrayList<couponModel> rows = screen.couponModelList;
        // Seven rows come back, with the adult channel offer at index 3, the strap ad at index 0
        // and the coffee offer at index 1.
        assertEquals(7, rows.size());
        // The strap ad moves to the top after the adult channel took the third offer's slot.
        assertTrue(rows.get(0).hasStrapAd);
        assertEquals("$1 Off Any Large Coffee", rows.get(1).getOfferTitle());
        assertTrue(rows.get(3).getIs_Adult());
        assertEquals("AO-TOBACCO", rows.get(3).getChannelCode());
        // INVISIBLE rather than GONE is what the loaded list leaves on the placeholder.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgNoCoupons).getVisibility());

        // Tapping the adult row opens AdultOfferWebView and not the detail screen.
        tapRow(screen, R.id.couponList, 3);
        Intent page = started();
        assertEquals(AdultOfferWebView.class.getName(), page.getComponent().getClassName());
        AdultOfferWebView web = open(AdultOfferWebView.class, page);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The loaded URL must carry the channel code and a latitude. Fetching it directly returns
        // a page with the tobacco offer text.
        assertTrue(url, url.contains("channelCode=AO-TOBACCO") && url.contains("lat=41.5868"));
        String html = get(url);
        assertTrue(html, html.contains("Tobacco Offers") && html.contains("$2 off any carton"));
    }

    @Test
    public void withoutNetworkTheListShowsThePlaceholder() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the list shows its placeholder and leaves the adapter unset.
        shadowOf(cm).setActiveNetworkInfo(null);
        couponListView screen = open(couponListView.class, new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgNoCoupons).getVisibility());
        assertNull(((ListView) screen.findViewById(R.id.couponList)).getAdapter());
    }

    @Test
    public void categoriesComeFromTheOffersTagsAndOpenTheFilteredList() throws Exception {
        final categoriesView screen = open(categoriesView.class, new Intent());
        // Categories are waited for the same way as the list: an adapter on the category ListView
        // means the load has finished.
        waitFor("the categories", () -> ((ListView) screen.findViewById(R.id.CategoryList)).getAdapter() != null);
        // Three categories come back in the order Drinks, Food, Car Care.
        assertEquals(3, screen.categoryModelList.size());
        assertEquals("Drinks", screen.categoryModelList.get(0).getCategoryName());
        assertEquals("Food", screen.categoryModelList.get(1).getCategoryName());
        assertEquals("Car Care", screen.categoryModelList.get(2).getCategoryName());

        // Tapping Food passes its name as CategoryName. The list opened with that intent contains
        // the hot dog and pizza offers but not the coffee offer.
        tapRow(screen, R.id.CategoryList, 1);
        Intent food = started();
        assertEquals("Food", food.getStringExtra("CategoryName"));
        ArrayList<String> titles = new ArrayList<String>();
        for (couponModel offer : list(food).couponModelList) {
            titles.add(offer.getOfferTitle());
        }
        assertTrue(titles.toString(), titles.contains("Two Hot Dogs for $3"));
        assertTrue(titles.toString(), titles.contains("Free Fountain Drink with Any Pizza"));
        assertFalse(titles.toString(), titles.contains("$1 Off Any Large Coffee"));
    }

    @Test
    public void detailMarksViewedAndRedeemConfirmsAddsHistoryAndOpensRedeem() throws Exception {
        identify();
        couponModel pizza = offer(103);
        couponDetailView detail = open(couponDetailView.class, show(pizza));
        // Opening the detail reports VIEWED for the offer, and the wait polls the server until
        // that state appears there.
        waitFor("VIEWED at the server", () -> "VIEWED".equals(state(103)));
        assertEquals("Free Fountain Drink with Any Pizza", text(detail, R.id.offerTitle1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnTabToRedeem).getVisibility());

        detail.findViewById(R.id.btnTabToRedeem).performClick();
        // A confirmation dialog comes first. No history row exists until its positive button is
        // pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Expires in 10 Minutes", shadowOf(confirm).getTitle().toString());
        assertTrue(new MySQLiteHelper(app).getAllHistory().isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed action finish before the history and the started activity are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<historyModel> history = new MySQLiteHelper(app).getAllHistory();
        assertEquals(1, history.size());
        assertEquals("Free Fountain Drink with Any Pizza", history.get(0).getHistoryTitle());
        Intent redeem = started();
        assertEquals(couponRedeemView.class.getName(), redeem.getComponent().getClassName());
        // FLAG_ACTIVITY_NO_HISTORY keeps the redeem screen out of the back stack.
        assertTrue((redeem.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void futureOfferCannotBeRedeemedAndSpentOfferGoesHome() throws Exception {
        identify();
        // For offer 104, the redeem button is GONE and the textview is shown in its place.
        couponDetailView future = open(couponDetailView.class, show(offer(104)));
        assertEquals(View.GONE, future.findViewById(R.id.btnTabToRedeem).getVisibility());
        assertEquals(View.VISIBLE, future.findViewById(R.id.textview).getVisibility());

        couponModel coffee = offer(101);
        // The server holds DONE for 101 before its detail is opened. Started activities are
        // cleared first, so the wait only sees what this detail screen starts.
        KouponTest.ok(new Koupon(app).updateConsumerState("DONE", "101", null));
        shadowOf(app).clearNextStartedActivities();
        open(couponDetailView.class, show(coffee));
        waitFor("home", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The detail sends the user to MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void redeemShowsPluTextCountsDownAndEndsWithDone() throws Exception {
        identify();
        final couponRedeemView redeem = open(couponRedeemView.class, show(offer(101)));
        // Opening redeem reports PRESENTED and shows offer 101's PLU text once its assets arrive.
        waitFor("the PLU text", () -> redeem.findViewById(R.id.plutext).getVisibility() == View.VISIBLE);
        assertEquals("PLU 4821", text(redeem, R.id.plutext));
        assertEquals("PRESENTED", state(101));

        // The two digit views show whole minutes left. After 90 seconds they read 0 and 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("03", text(redeem, R.id.imageView1) + text(redeem, R.id.imageView2));
        shadowOf(app).clearNextStartedActivities();
        // Four more minutes let the timer run out, which opens MainActivity and leads to DONE at
        // the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        waitFor("DONE at the server", () -> "DONE".equals(state(101)));
    }

    @Test
    public void redeemShowsABarcodeAndAMultiUseOfferIsDoneAtOnce() throws Exception {
        identify();
        final couponRedeemView redeem = open(couponRedeemView.class, show(offer(102)));
        final ImageView barcode = (ImageView) redeem.findViewById(R.id.imgCompany2);
        // Offer 102 shows a barcode image instead of PLU text and has no timer panel.
        waitFor("PRESENTED", () -> "PRESENTED".equals(state(102)));
        waitFor("the barcode image", () -> barcode.getDrawable() != null);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.plutext).getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.pnlTimer).getVisibility());

        // Tapping the done button goes home, and the server then records DONE for the offer.
        redeem.findViewById(R.id.btnTabWhenDone).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        waitFor("DONE at the server", () -> "DONE".equals(state(102)));
    }

    @Test
    public void aLongTimerShowsItsMinutesAndLeavingStopsIt() throws Exception {
        identify();
        couponModel coffee = offer(101);
        // A 90-minute timer with 30 seconds gone leaves 89 minutes 30 seconds, shown as the digits
        // 8 and 9.
        coffee.setTimer(90);
        couponRedeemView redeem = open(couponRedeemView.class, show(coffee));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("89", text(redeem, R.id.imageView1) + text(redeem, R.id.imageView2));
        // Leaving asks for confirmation first. After confirming, MainActivity starts.
        redeem.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // Ninety more minutes of looper time start nothing else, which shows the countdown stopped
        // when the screen was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertNull(started());
    }

    @Test
    public void offersOfBothResponsesStayWhenTheAdultRequestFailsBetween() throws Exception {
        identify();
        couponListView screen = list(new Intent());
        JSONObject plain = KouponTest.ok(new Koupon(app).getConsumerOfferList(null, null));
        // Sets three pending answers directly and feeds them in order: a full list, a failure,
        // then an empty list. The six offers from the first answer must still be there after the
        // failure and the empty answer.
        screen.pendingRequests = 3;
        screen.couponModelList.clear();
        screen.onSuccess(plain);
        screen.onFailure(new JSONObject());
        screen.onSuccess(new JSONObject().put("Offers", new JSONArray()));
        assertEquals(6, screen.couponModelList.size());
    }

    @Test
    public void aNativeAdWithoutALinkOpensNothingAndTravelsAndAnEmptyListShowsAFreshRow() throws Exception {
        couponListView screen = open(couponListView.class, new Intent());
        couponModel ad = new couponModel();
        // A native ad whose nativeAd object is empty has no link, so clicking it starts nothing.
        ad.offerStyle = "Native Ad";
        ad.setNativeAd(new JSONObject());
        screen.couponModelList.add(0, ad);
        screen.onItemClick(0);
        assertNull(started());
        // Writing the detail intent's extras into a Parcel checks that a model holding such an ad
        // can be parcelled.
        show(ad).writeToParcel(Parcel.obtain(), 0);

        ListView rows = (ListView) screen.findViewById(R.id.couponList);
        // A real native ad row is built first so it can be passed in as the convertView for the
        // next call.
        View row = new couponAdapter(screen, screen.couponModelList, screen.getResources()).getView(0, null, rows);
        // An adapter over an empty list is still asked for row 0, reusing that row. The view it
        // returns must carry no click listener from the reused row.
        View empty = new couponAdapter(screen, new ArrayList(), screen.getResources()).getView(0, row, rows);
        assertFalse(empty.hasOnClickListeners());
    }

    @Test
    public void historyListsRedeemedCouponsOrTheEmptyImage() {
        // With no history rows, the empty image is VISIBLE and the list is GONE.
        historyView empty = open(historyView.class, new Intent());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.imgNoHistory).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.historyList).getVisibility());

        // After one row is added, a newly opened history screen lists it with its title and date.
        new MySQLiteHelper(app).addHistory(new historyModel("Two Hot Dogs for $3", "All day", "", "12-01-2026"));
        historyView screen = open(historyView.class, new Intent());
        ListView rows = (ListView) screen.findViewById(R.id.historyList);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Two Hot Dogs for $3", ((TextView) row.findViewById(R.id.historyTitle)).getText().toString());
        assertEquals("12-01-2026", ((TextView) row.findViewById(R.id.historyDate)).getText().toString());
    }

    @Test
    public void nativeAdsOpenTheirLinkTheConnectDialogOrTheConnectedScreen() throws Exception {
        identify();
        couponListView screen = list(new Intent());
        // Row 5 is the Fuel Rewards native ad, and tapping it starts ACTION_VIEW on its link.
        assertEquals("Fuel Rewards", screen.couponModelList.get(5).getOfferTitle());
        tapRow(screen, R.id.couponList, 5);
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/offers/ads/fuel-rewards"));

        // While not connected, row 0 shows the connect dialog, and its OK button starts
        // ConnectUserActivity.
        tapRow(screen, R.id.couponList, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(com.dorvotra.connect.android.R.id.button_ok).performClick();
        assertEquals(ConnectUserActivity.class.getName(), started().getComponent().getClassName());

        // Once connected is true, the same row opens connectedFragment and finishes the list
        // screen.
        SharedPrefHelper.saveBoolean(app, "connected", true);
        tapRow(screen, R.id.couponList, 0);
        assertEquals(connectedFragment.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectedScreenShowsTodaysReportAndDisconnects() throws Exception {
        // Uploads today's steps and calories for user-7 to the StubServer's connect endpoint, so
        // the report the screen asks for has data for LocalDate.now().
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/connect/mobile/authorize"
                + "?token=YOUR_READ_TOKEN&guid=user-7&platform=googlefit&platformId=fit-7").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("[{\"date\":\"" + LocalDate.now() + "\",\"activity\":{\"steps\":4321,\"calories\":210}}]")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, upload.getResponseCode());
        // The stored read token and guid match the upload above.
        SharedPrefHelper.saveString(app, SharedPrefHelper.READ_TOKEN, "YOUR_READ_TOKEN");
        SharedPrefHelper.saveString(app, SharedPrefHelper.WRITE_TOKEN, "YOUR_WRITE_TOKEN");
        SharedPrefHelper.saveString(app, SharedPrefHelper.GUID, "user-7");
        SharedPrefHelper.saveBoolean(app, "connected", true);
        final int[] disconnects = new int[1];
        // The delegate counts onDisconnect calls so the test can check it fired exactly once.
        Connect.cdelegate = new Connect.ConnectDelegate() {
            public void onConnected() {
            }

            public void onComplete() {
            }

            public void onDisconnect() {
                disconnects[0]++;
            }
        };

        final connectedFragment screen = open(connectedFragment.class, new Intent());
        // The report line begins with today's step count from the upload.
        waitFor("today's report", () -> text(screen, R.id.txtReport).startsWith("Today: 4321 steps"));
        // Disconnecting finishes the screen, sets connected to false, calls the delegate once and
        // starts a service.
        screen.findViewById(R.id.btnDisconnect).performClick();
        waitFor("the disconnect", screen::isFinishing);
        assertFalse(SharedPrefHelper.getBoolean(app, "connected"));
        assertEquals(1, disconnects[0]);
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
