package com.dorvotra.connect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvotra.connect.android.logic.FitReceiver;
import com.dorvotra.connect.android.logic.FitService;
import com.dorvotra.connect.android.model.FoodAuto;
import com.dorvotra.connect.android.model.FoodItem;
import com.dorvotra.connect.android.model.FoodSearch;
import com.dorvotra.connect.android.model.Report;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.request.DisconnectTask;
import com.dorvotra.connect.android.request.GetActivityTask;
import com.dorvotra.connect.android.request.GetFoodTask;
import com.dorvotra.connect.android.request.GetIntervalTask;
import com.dorvotra.connect.android.ui.activity.ConnectUserActivity;
import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Milliseconds per day, 86,400,000; dayStart adds whole multiples of it to the start of today.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The write token that the connect page URL carries; a different value makes discovery fail in
     * anUnknownWriteTokenFailsDiscoveryWithTheNoConnectionAlert.
     */
    private static final String WRITE = "YOUR_WRITE_TOKEN";
    /**
     * The read token that report and food requests send; replacing it in the preferences makes
     * those requests fail in aRefusedReadTokenReachesOnError.
     */
    private static final String READ = "YOUR_READ_TOKEN";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test connects a fresh user id that the
     * server has not seen.
     */
    private final String guid = UUID.randomUUID().toString();
    /**
     * Delegate callbacks in arrival order, recorded as "connected", "complete" or "disconnect".
     */
    private final List<String> told = new ArrayList<String>();
    /**
     * A queue of callback results: the report, list or food object, or the string "error" from
     * onError; waitForAnswer removes the oldest.
     */
    private final List<Object> answers = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Each test gets a running stub server and an empty fitness history, so samples inserted
        // by one test cannot reach another test's uploads.
        StubServer.start();
        HistoryApi.clear();
    }

    /**
     * The dialog's title is built from the app name. Both the dialog's OK button and a dialog-less
     * launch start ConnectUserActivity for result, with request code 1000 and the builder's values
     * as extras.
     */
    @Test
    public void launchShowsTheDialogWhoseOkStartsConnectUserActivityFor1000() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Connect connect = new Connect.Builder(host, delegate()).setAppName("KumandGo").setWriteToken(WRITE)
                .setReadToken(READ).setShowDialog(true).setUserId(guid).build();
        // isUserConnected follows the "connected" preference, which is still unset here and is set
        // by hand at the end.
        assertFalse(connect.isUserConnected());
        connect.launch();
        // The dialog is shown through a fragment transaction, which only commits when the main
        // looper runs.
        idle();
        // The bare host activity holds no other fragment, so index 0 is the dialog.
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Connect KumandGo to your activity tracker",
                ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.button_ok).performClick();
        // assertStartedFor1000 consumes the started intent, so its second call sees only the
        // dialog-less launch.
        Intent started = assertStartedFor1000(host);
        assertEquals(READ, started.getStringExtra("read_token"));
        assertEquals("KumandGo", started.getStringExtra("app_name"));

        // Without the dialog, launch starts the activity at once.
        new Connect.Builder(host, delegate()).setAppName("KumandGo").setWriteToken(WRITE).setReadToken(READ)
                .setShowDialog(false).setUserId(guid).build().launch();
        assertEquals(WRITE, assertStartedFor1000(host).getStringExtra("write_token"));
        // isUserConnected reads the preference on each call, so the instance built earlier now
        // answers true.
        SharedPrefHelper.saveBoolean(app, "connected", true);
        assertTrue(connect.isUserConnected());
    }

    /**
     * The complete page finishes the activity with RESULT_OK and with the connected and completed
     * extras. The delegate hears onConnected and then onComplete exactly once, even though the
     * page finishes loading twice.
     */
    @Test
    public void theCompletePageEndsTheFlowConnectedAndTellsTheDelegateOnce() throws Exception {
        ActivityController<ConnectUserActivity> controller = start(WRITE);
        WebView webview = webview(controller);
        String connectPage = waitForConnectPage(webview);
        // The connect page URL carries the user id, the write token and sdk=android, on the stub
        // server's host and port.
        assertEquals("http://127.0.0.1:8765/connect?guid=" + guid + "&token=" + WRITE + "&sdk=android", connectPage);

        // The link is taken from the served HTML, so the stub server decides the complete page's
        // query.
        String completePage = link(get(connectPage), "/complete");
        load(webview, completePage);
        // Loading the same page a second time must not repeat the delegate calls, which the told
        // assertion checks.
        load(webview, completePage);
        assertEquals(List.of("connected", "complete"), told);
        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("connected", false) && result.getBooleanExtra("completed", false));
        // The server now knows the user: the reports answer for it.
        GetIntervalTask.getDaily(app, reportCallback());
        // A connected user with no uploaded days gets a Report with zero steps rather than
        // "error", which is what an unknown user gets after a disconnect.
        assertEquals(0, ((Report) waitForAnswer()).activity.steps);
    }

    /**
     * Authorize links leave the web view. They open in a custom tab with a session extra, while
     * the web view shows the bundled blank page.
     */
    @Test
    public void theTrackerAuthorizePageOpensInACustomTab() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Without an activity that resolves http VIEW intents there is nothing to open a custom
        // tab in; this fake browser with a matching filter gives the start a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        ActivityController<ConnectUserActivity> controller = start(WRITE);
        WebView webview = webview(controller);
        String authorize = link(get(waitForConnectPage(webview)), "/connect/fitbit/authorize");
        load(webview, authorize);
        // The tab's intent is the next activity that ConnectUserActivity started, and it carries
        // the authorize URL as its data.
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(authorize, tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // The web view is moved to the blank asset, and the next assertion requires that asset to
        // exist in the app's assets.
        assertEquals("file:///android_asset/blank.html", shadowOf(webview).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("blank.html"));

        // Allowing in the tab ends at the complete page: the user is connected with that tracker.
        get(link(get(authorize), "/complete"));
        // The server now knows the user but has no days for it, so today's activity list is empty.
        GetActivityTask.getActivityForDay(today(0), app, activityCallback());
        assertEquals(0, ((List<?>) waitForAnswer()).size());
    }

    /**
     * With a write token the server rejects, the activity shows the no-connection alert, loads no
     * page in the web view and calls no delegate method.
     */
    @Test
    public void anUnknownWriteTokenFailsDiscoveryWithTheNoConnectionAlert() throws Exception {
        ActivityController<ConnectUserActivity> controller = start("NOT_A_TOKEN");
        // Discovery answers off the main thread, so the test has to poll for the alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.toast_noconnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(webview(controller)).getLastLoadedUrl());
        assertTrue(told.isEmpty());
    }

    /**
     * A web view load error raises the same no-connection alert, and no log message may contain
     * the write token.
     */
    @Test
    public void aLoadErrorShowsTheNoConnectionAlertAndLogsNoToken() throws Exception {
        ActivityController<ConnectUserActivity> controller = start(WRITE);
        WebView webview = webview(controller);
        // The error goes straight to the activity's WebViewClient, for the URL of the connect page
        // that the client has just loaded.
        shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "unreachable", waitForConnectPage(webview));
        assertEquals(app.getString(R.string.toast_noconnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Every captured log line is checked, and each failure message shows the line that
        // contains the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(WRITE));
        }
    }

    /**
     * Result code 1 with RESULT_OK acts as the fitness permission grant. The activity then
     * uploads, stores the "google_fit" flag and calls only onComplete.
     */
    @Test
    public void grantedFitAccessCompletesOnceAfterTheUpload() throws Exception {
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(-1) + 1000, 2500);
        ActivityController<ConnectUserActivity> controller = start(WRITE);
        waitForConnectPage(webview(controller));
        shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
        // The result alone does not finish the activity synchronously.
        assertFalse(controller.get().isFinishing());
        waitFor(() -> SharedPrefHelper.getBoolean(app, "google_fit"));
        // One more idle lets work that was posted to the main looper after the flag was stored run
        // before told is checked.
        idle();
        assertEquals(List.of("complete"), told);
    }

    /**
     * Covers the fitness path in one sequence: the mobile page uploads the inserted days, the
     * service arms one repeating alarm, the alarm re-uploads newer samples, and a disconnect
     * cancels the alarm and unknows the user.
     */
    @Test
    public void theFitnessPathUploadsTheDaysAndArmsThePeriodicUploadUntilDisconnect() throws Exception {
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(-2) + 1000, 4000);
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(-2) + 7200000, 1500);
        HistoryApi.insert(DataType.TYPE_CALORIES_EXPENDED, dayStart(-2) + 3600000, 1800.4f);
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(0) + 1000, 300);

        ActivityController<ConnectUserActivity> controller = start(WRITE);
        WebView webview = webview(controller);
        String connectPage = waitForConnectPage(webview);
        String fitPage = link(get(connectPage), "/mobile");
        // The mobile link is the connect URL with "connect" replaced by "mobile" and without the
        // sdk parameter; for example, /connect?guid=G&token=T&sdk=android becomes
        // /mobile?guid=G&token=T.
        assertEquals(connectPage.replace("&sdk=android", "").replace("connect", "mobile"), fitPage);
        // Finishing the mobile page starts the upload path, and the activity later finishes by
        // itself, so the test polls for that.
        load(webview, fitPage);
        waitFor(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(SharedPrefHelper.getBoolean(app, "connected") && SharedPrefHelper.getBoolean(app, "google_fit"));

        GetActivityTask.getActivityForRange(today(-7), today(0), app, activityCallback());
        List<?> reports = (List<?>) waitForAnswer();
        // Only days with data come back. Of the eight days from today(-7) to today, those are two
        // days ago (4000 + 1500 = 5500 steps, 1800.4 calories) and today (300 steps).
        assertEquals(2, reports.size());
        Report first = (Report) reports.get(0);
        assertEquals(today(-2), first.date);
        assertEquals(5500, first.activity.steps);
        // The inserted 1800.4 calories come back as 1800, within 0.001.
        assertEquals(1800, first.activity.calories, 0.001);

        // The started FitService arms the 15-minute upload, and a second start leaves it as it is.
        Intent service = shadowOf(app).getNextStartedService();
        // The service intent is the one the flow started; running it by hand with start id 1 arms
        // the repeating alarm.
        Robolectric.buildService(FitService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // Five minutes later, a second start must keep the single alarm and its trigger time, so
        // restarts do not push the upload back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Robolectric.buildService(FitService.class, service).create().startCommand(0, 2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The alarm posts the days again, with what was added since.
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(0) + 2000, 700);
        // The alarm's PendingIntent is replayed into FitReceiver, which uploads again; today's
        // steps become 300 + 700 = 1000.
        new FitReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // The upload stores its send time in GOOGLE_FIT_LASTDATESEND, and the test waits for that
        // before asking for the report.
        waitFor(() -> SharedPrefHelper.getLong(app, SharedPrefHelper.GOOGLE_FIT_LASTDATESEND) != 0);
        GetIntervalTask.getDaily(app, reportCallback());
        assertEquals(1000, ((Report) waitForAnswer()).activity.steps);

        // Disconnect stops the alarm and the server forgets the user; connecting again arms it anew.
        DisconnectTask.disconnect(app, new DisconnectTask.DisconnectCallback() {
            public void onDisconnectSuccess() {
                answers.add("disconnected");
            }

            public void onDisconnectFailed() {
                answers.add("failed");
            }
        });
        // DisconnectTask starts FitService with DISCONNECT_FLAG. Running that intent cancels the
        // alarm, clears the "google_fit" flag and leads to onDisconnectSuccess.
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra(FitService.DISCONNECT_FLAG, false));
        Robolectric.buildService(FitService.class, stop).create().startCommand(0, 3);
        assertEquals("disconnected", waitForAnswer());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(SharedPrefHelper.getBoolean(app, "google_fit"));
        GetIntervalTask.getDaily(app, reportCallback());
        // After the disconnect the server no longer knows the user, so the daily report fails.
        assertEquals("error", waitForAnswer());
        // Starting the service with the original intent again arms exactly one alarm.
        Robolectric.buildService(FitService.class, service).create().startCommand(0, 4);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theReportsAreComputedFromTheUploadedDays() throws Exception {
        connectWithSteps(new long[] {-1, 0, -10}, new int[] {2000, 800, 5000});
        GetIntervalTask.getDaily(app, reportCallback());
        Report day = (Report) waitForAnswer();
        assertEquals(today(0), day.date);
        assertEquals(800, day.activity.steps);

        GetIntervalTask.getWeekly(app, reportCallback());
        Report week = (Report) waitForAnswer();
        // The week is the seven days ending today, starting six days back: 2000 + 800 = 2800
        // steps, an average of 2800 / 7 = 400 per day.
        assertEquals(today(-6), week.date);
        assertEquals(7, week.components.size());
        assertEquals(2800, week.activity.steps);
        assertEquals(400, week.average.steps);

        GetIntervalTask.getMonthly(app, reportCallback());
        Report month = (Report) waitForAnswer();
        // The month has 30 days, which include the day ten days back: 2000 + 800 + 5000 = 7800.
        assertEquals(30, month.components.size());
        assertEquals(7800, month.activity.steps);

        GetActivityTask.getActivityForDay(today(-10), app, activityCallback());
        List<?> reports = (List<?>) waitForAnswer();
        // A single day outside the week still returns its own report.
        assertEquals(1, reports.size());
        assertEquals(5000, ((Report) reports.get(0)).activity.steps);
    }

    @Test
    public void foodAnswersAutoSearchAndItemFromTheFoodList() throws Exception {
        SharedPrefHelper.saveString(app, SharedPrefHelper.READ_TOKEN, READ);
        GetFoodTask.getFoodAuto("bana", app, foodCallback());
        List<?> auto = (List<?>) waitForAnswer();
        assertEquals(2, auto.size());
        assertEquals("Banana Bread", ((FoodAuto) auto.get(1)).text);

        GetFoodTask.getFoodSearch("banana", app, foodCallback());
        FoodSearch search = (FoodSearch) waitForAnswer();
        assertEquals(2, search.total);
        assertTrue(search.exact);
        assertEquals("Corner Bakery", search.results.get(1).brand);
        assertEquals(196, search.results.get(1).nutrition.value);

        // The item id comes from the first autocomplete entry, which ties the two endpoints
        // together.
        GetFoodTask.getFoodItem(((FoodAuto) auto.get(0)).id, app, foodCallback());
        FoodItem item = (FoodItem) waitForAnswer();
        assertEquals("Banana", item.name);
        assertEquals("118", item.serving.metric.qty);
        assertEquals(105, item.nutrition.calories.value);

        // An id the server does not know reaches onError.
        GetFoodTask.getFoodItem("no-such-food", app, foodCallback());
        assertEquals("error", waitForAnswer());
    }

    @Test
    public void aRefusedReadTokenReachesOnError() throws Exception {
        connectWithSteps(new long[] {0}, new int[] {100});
        SharedPrefHelper.saveString(app, SharedPrefHelper.READ_TOKEN, "NOT_A_TOKEN");
        GetIntervalTask.getWeekly(app, reportCallback());
        assertEquals("error", waitForAnswer());
        GetActivityTask.getActivityForDay(today(0), app, activityCallback());
        assertEquals("error", waitForAnswer());
        GetFoodTask.getFoodAuto("coffee", app, foodCallback());
        assertEquals("error", waitForAnswer());
    }

    /** Connects the user through the fitness upload of the given steps, one day each. */
    private void connectWithSteps(long[] days, int[] steps) throws Exception {
        // days and steps are parallel arrays. Each day gets one sample one second after its start,
        // so a day's total is its step value.
        for (int i = 0; i < days.length; i++) {
            HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, dayStart(days[i]) + 1000, steps[i]);
        }
        ActivityController<ConnectUserActivity> controller = start(WRITE);
        WebView webview = webview(controller);
        // Goes straight from the connect page to its mobile link, the same path that the fitness
        // test takes.
        load(webview, link(get(waitForConnectPage(webview)), "/mobile"));
        // Returns once the activity finishes, after which the tests read the uploaded days.
        waitFor(() -> controller.get().isFinishing());
    }

    private ActivityController<ConnectUserActivity> start(String writeToken) {
        // The activity is built directly rather than through Connect.launch, so the static
        // delegate it reports to has to be set here.
        Connect.cdelegate = delegate();
        Intent intent = new Intent(app, ConnectUserActivity.class).putExtra("app_name", "KumandGo")
                .putExtra("write_token", writeToken).putExtra("read_token", READ).putExtra("user_id", guid);
        // setup() runs create, start and resume, which begins discovery and the load of the
        // connect page.
        return Robolectric.buildActivity(ConnectUserActivity.class, intent).setup();
    }

    private Connect.ConnectDelegate delegate() {
        // Records each delegate event by name into told.
        return new Connect.ConnectDelegate() {
            public void onConnected() {
                told.add("connected");
            }

            public void onComplete() {
                told.add("complete");
            }

            public void onDisconnect() {
                told.add("disconnect");
            }
        };
    }

    private Connect.ReportCallback reportCallback() {
        // Each callback appends to answers, and onError appends "error" so failures can be told
        // apart from results.
        return new Connect.ReportCallback() {
            public void onSuccess(Report report) {
                answers.add(report);
            }

            public void onError() {
                answers.add("error");
            }
        };
    }

    private Connect.ActivityCallback activityCallback() {
        return new Connect.ActivityCallback() {
            public void onSuccess(List<Report> reports) {
                answers.add(reports);
            }

            public void onError() {
                answers.add("error");
            }
        };
    }

    private Connect.FoodCallback foodCallback() {
        return new Connect.FoodCallback() {
            public void onSuccessAuto(List<FoodAuto> foods) {
                answers.add(foods);
            }

            public void onSuccessSearch(FoodSearch search) {
                answers.add(search);
            }

            public void onSuccessItem(FoodItem item) {
                answers.add(item);
            }

            public void onError() {
                answers.add("error");
            }
        };
    }

    /**
     * Removes and checks the next activity the host started for result, so consecutive calls see
     * consecutive launches.
     */
    private Intent assertStartedFor1000(Activity host) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(ConnectUserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(guid, started.intent.getStringExtra("user_id"));
        return started.intent;
    }

    private static WebView webview(ActivityController<ConnectUserActivity> controller) {
        return (WebView) controller.get().findViewById(R.id.connect_webview);
    }

    private String waitForConnectPage(WebView webview) throws Exception {
        // The URL stays null until discovery has answered and the activity has loaded the connect
        // page.
        waitFor(() -> shadowOf(webview).getLastLoadedUrl() != null);
        return shadowOf(webview).getLastLoadedUrl();
    }

    /** What a web view does with a page: fetch it, then tell its client that it finished. */
    private static void load(WebView webview, String url) throws Exception {
        get(url);
        // The GET lets the stub server see the visit; onPageFinished then hands the activity's
        // client the URL to react to, and idle runs whatever the client posts.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, url);
        idle();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body as UTF-8 text for link to search.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String link(String page, String path) {
        Matcher matcher = Pattern.compile("href=\"(http://[^/]+" + Pattern.quote(path) + "\\?[^\"]*)\"").matcher(page);
        // Fails with the whole page as the message when no such link exists.
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&");
    }

    private Object waitForAnswer() throws Exception {
        // Returns the oldest answer, so callers read answers in the order they were delivered.
        waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms each, about five seconds, idling the main looper every
        // time so results posted there arrive.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checks the condition once more after the loop, so a timeout fails here.
        assertTrue(condition.call());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long dayStart(long days) {
        // Today's start as FitManager computes it, moved by whole days; for example, dayStart(-2)
        // + 1000 is one second into the day before yesterday.
        return new com.dorvotra.connect.android.logic.FitManager(null, null).getDayWithoutTime(new Date()).getTime()
                + days * DAY;
    }

    private static String today(long days) {
        // The yyyy-MM-dd form that the reports use for their date field; for example, today(-6) is
        // the first day of a week.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(dayStart(days)));
    }
}
