/*
 * Robolectric tests cover the context engine service, its contacts plugin's ranking queries, the
 * database adapter's component versions and the recurring task's scheduling. DeviceProvider
 * answers call log, SMS and contacts queries from the static calls, messages and contacts
 * collections, which setUp refills with rows dated yesterday. setUp also counts database-changed
 * broadcasts for the contacts component. computed waits on that count, so the query services are
 * only asked after a computation has finished. Most engine tests call registerProviders first,
 * while the retry test delays that call so the first computation fails.
 */
package com.qualcomm.denali.contextEngineService;

import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyPOI;
import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyTimeWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.qualcomm.denali.cxsinterface.ContactsQueryResult;
import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ContextEngineTest {
  /**
   * DeviceProvider matches a contact only when the looked-up number equals a map key exactly, so
   * ALICE's "+" prefix is part of its key.
   */
  static final String ALICE = "+15550001", BOB = "5550002", STRANGER = "5550003";
  /**
   * Class.toString of the plugin class, which is the component name that the database-changed
   * broadcasts and the version rows carry.
   */
  static final String CONTACTS = "class " + ContactsPluginImpl.class.getName();

  // The device's call log and messages ({number, type, date}) and contacts (number -> {id, key}).
  static final List<Object[]> calls = new ArrayList<Object[]>();
  static final List<Object[]> messages = new ArrayList<Object[]>();
  /**
   * Keyed by phone number; each value is the row returned for a contacts lookup, the contact id
   * followed by the lookup key.
   */
  static final Map<String, Object[]> contacts = new HashMap<String, Object[]>();

  /** The device's call log, SMS and contacts providers, with the test's rows. */
  public static class DeviceProvider extends ContentProvider {
    /**
     * Contacts lookups return the single row for the URI's last segment, or no row. Call log and
     * SMS queries ignore the selection text and keep only rows dated at or after the first
     * argument, read as milliseconds.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String sort) {
      // Rows are added as stored, so the caller's projection must list number, type and date, or
      // id and lookup key, in that order.
      MatrixCursor cursor = new MatrixCursor(projection);
      if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
        Object[] contact = contacts.get(uri.getLastPathSegment());
        if (contact != null) cursor.addRow(contact);
        return cursor;
      }
      // Any authority other than contacts and "sms" reads the calls.
      for (Object[] row : uri.getAuthority().equals("sms") ? messages : calls) {
        // Requires at least one selection argument, holding the threshold in milliseconds.
        if ((Long) row[2] >= Long.parseLong(args[0])) cursor.addRow(row);
      }
      return cursor;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
      return 0;
    }
  }

  private Application app;
  private DenaliContextEngineService engine;
  /**
   * Count of database-changed broadcasts for the contacts component, raised by the receiver that
   * setUp registers.
   */
  private int changes;

  /** Yesterday at the given local time. */
  static long at(int hour, int minute) {
    Calendar c = Calendar.getInstance();
    // Using yesterday keeps every row in the past, whatever time of day the test runs.
    c.add(Calendar.DAY_OF_MONTH, -1);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A new receiver is registered for each test, and only broadcasts naming the contacts
    // component are counted.
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (CONTACTS.equals(intent.getStringExtra(DenaliContextEngineServiceConstants.ExtraComponent))) {
          changes++;
        }
      }
    }, new IntentFilter(DenaliContextEngineServiceConstants.ActionDatabaseChanged));
    // The collections are static, so they are emptied before this test's rows go in.
    calls.clear();
    messages.clear();
    contacts.clear();
    contacts.put(ALICE, new Object[] {1L, "alice-key"});
    contacts.put(BOB, new Object[] {2L, "bob-key"});
    // Alice: 3 calls (in, out, missed), 1 message; Bob: 1 call, 4 messages; a stranger: 2 calls
    calls.add(new Object[] {ALICE, 1, at(9, 0)});
    calls.add(new Object[] {ALICE, 2, at(10, 0)});
    calls.add(new Object[] {ALICE, 3, at(11, 0)});
    calls.add(new Object[] {BOB, 2, at(9, 30)});
    calls.add(new Object[] {BOB, 4, at(9, 40)}); // voicemail: no interaction
    calls.add(new Object[] {STRANGER, 1, at(13, 0)});
    calls.add(new Object[] {STRANGER, 1, at(14, 0)});
    calls.add(new Object[] {"", 1, at(15, 0)}); // private number
    // An ALICE call from 40 days ago. The expected counts leave it out, so the plugin's date
    // threshold lies later than that.
    calls.add(new Object[] {ALICE, 1, System.currentTimeMillis() - 40L * 24 * 3600 * 1000});
    // Message type 1 counts under bit 8, and type 2 under bit 16, in the tests below.
    messages.add(new Object[] {ALICE, 1, at(20, 0)});
    messages.add(new Object[] {BOB, 1, at(12, 0)});
    messages.add(new Object[] {BOB, 2, at(12, 5)});
    messages.add(new Object[] {BOB, 2, at(21, 0)});
    messages.add(new Object[] {BOB, 1, at(22, 0)});
  }

  @After public void tearDown() {
    // Stops the engine's looper thread, which would otherwise still be running when the next test
    // starts.
    if (engine != null) engine.stopLooper();
  }

  static void registerProviders() {
    // The same provider class answers all three authorities and picks its data from the URI's
    // authority.
    Robolectric.setupContentProvider(DeviceProvider.class, "call_log");
    Robolectric.setupContentProvider(DeviceProvider.class, "sms");
    Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
  }

  /** Waits until a client has been told of the contacts plugin's computation for the n-th time. */
  ContactsPluginImpl computed(int n) throws Exception {
    // Polls up to 1500 times at 10 ms, idling the main looper where the broadcasts are delivered,
    // and then requires exactly n.
    for (int i = 0; i < 1500 && changes < n; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(n, changes);
    // The plugin named "contacts" is the one whose computation was counted.
    return (ContactsPluginImpl) engine.getPlugin("contacts");
  }

  static void waitUntil(DenaliContextEngineService engine, String plugin, boolean present)
      throws Exception {
    // Polls only the engine's plugin lookup, without idling the main looper, until the plugin is
    // present or absent as asked.
    for (int i = 0; i < 1500 && (engine.getPlugin(plugin) != null) != present; i++) {
      Thread.sleep(10);
    }
    assertEquals(present, engine.getPlugin(plugin) != null);
  }

  /** Asserts status 0 and the results' ids or numbers and counts, in order. */
  static void assertResults(ContactsQueryResult result, Object... idsAndCounts) {
    // Status 0 means the query ran. idsAndCounts alternates a key and an interaction count, so
    // half its length is the expected number of results.
    assertEquals(0, result.nStatus);
    assertEquals(idsAndCounts.length / 2, result.results.length);
    for (int i = 0; i < result.results.length; i++) {
      ContactsQueryResult.ContactResult r = result.results[i];
      Object key = idsAndCounts[2 * i];
      // A String key is compared with the phone number and any other key with the contact id; for
      // example, (1L, 3) expects contact 1 with 3 interactions.
      assertEquals(key, key instanceof String ? r.phoneNumber : r.nContactId);
      assertEquals(idsAndCounts[2 * i + 1], r.nNumInteractions);
    }
  }

  /**
   * Started without the Android service, the engine computes once from the device rows and serves
   * six rankings.
   */
  @Test public void embeddedEngineComputesFromTheDeviceAndAnswersTheSixQueries() throws Exception {
    registerProviders();
    engine = new DenaliContextEngineService();
    engine.startWithoutService(app);
    ContactsPluginImpl plugin = computed(1);
    assertTrue(engine.getPlugin("example") instanceof ExamplePluginImpl);

    ContactsPluginImpl.ContactsQueryService byContact = plugin.getContactsQueryService();
    ContactsPluginImpl.PhoneNumbersQueryService byNumber = plugin.getPhoneNumbersQueryService();
    // Bits 7 cover call types 1 to 3, which gives ALICE's three calls and BOB's one outgoing call;
    // the voicemail, stranger and private calls do not count for contacts.
    ContactsQueryResult result = byContact.GetTopContactsByNumberOfCalls(7, AnyPOI, AnyTimeWindow, -1);
    assertResults(result, 1L, 3, 2L, 1);
    assertEquals("alice-key", result.results[0].lookupKey);
    assertEquals(ALICE, result.results[0].phoneNumber);
    // nTimeStamp is in seconds and lies within a minute of now.
    assertTrue(Math.abs(result.nTimeStamp - System.currentTimeMillis() / 1000) < 60);
    // 0x18 is 8 | 16, both message types, which gives BOB's four messages and ALICE's one.
    assertResults(byContact.GetTopContactsByNumberOfMessages(0x18, AnyPOI, AnyTimeWindow, -1),
        2L, 4, 1L, 1);
    // The last argument limits the number of results. Interactions add calls and messages, so
    // BOB's 1 + 4 = 5 leads.
    assertResults(byContact.GetTopContactsByNumberOfInteractions(AnyPOI, AnyTimeWindow, 1), 2L, 5);
    // Ranked by number, the stranger counts too, with 2 calls, while the empty private number
    // never appears.
    assertResults(byNumber.GetTopPhoneNumbersByNumberOfCalls(7, AnyPOI, AnyTimeWindow, -1),
        ALICE, 3, STRANGER, 2, BOB, 1);
    assertResults(byNumber.GetTopPhoneNumbersByNumberOfMessages(0x18, AnyPOI, AnyTimeWindow, -1),
        BOB, 4, ALICE, 1);
    result = byNumber.GetTopPhoneNumbersByNumberOfInteractions(AnyPOI, AnyTimeWindow, -1);
    // ALICE has 3 calls + 1 message = 4. The stranger has no contact, so it gets id 0 and an empty
    // lookup key.
    assertResults(result, BOB, 5, ALICE, 4, STRANGER, 2);
    assertEquals(0, result.results[2].nContactId);
    assertEquals("", result.results[2].lookupKey);
  }

  /**
   * Type bits, a daily time window and a place each narrow the same computed counts.
   */
  @Test public void queriesFilterByTypeBitsTimeWindowAndPlace() throws Exception {
    registerProviders();
    engine = new DenaliContextEngineService();
    engine.startWithoutService(app);
    ContactsPluginImpl.ContactsQueryService byContact = computed(1).getContactsQueryService();

    // Bit 1 keeps only ALICE's incoming call. With 4 | 8, the message bit adds nothing to a call
    // query, and bit 4 keeps her missed call.
    assertResults(byContact.GetTopContactsByNumberOfCalls(1, AnyPOI, AnyTimeWindow, -1), 1L, 1);
    assertResults(byContact.GetTopContactsByNumberOfCalls(4 | 8, AnyPOI, AnyTimeWindow, -1), 1L, 1);
    // Bit 8 counts received messages (ALICE 1, BOB 2), and bit 16 counts sent ones (BOB 2).
    assertResults(byContact.GetTopContactsByNumberOfMessages(8, AnyPOI, AnyTimeWindow, -1),
        2L, 2, 1L, 1);
    assertResults(byContact.GetTopContactsByNumberOfMessages(16, AnyPOI, AnyTimeWindow, -1), 2L, 2);
    // a call query without call bits, or a message query without message bits, can't be built
    assertEquals(3, byContact.GetTopContactsByNumberOfCalls(8, AnyPOI, AnyTimeWindow, -1).nStatus);
    assertEquals(3, byContact.GetTopContactsByNumberOfMessages(7, AnyPOI, AnyTimeWindow, -1).nStatus);

    // 09:00 to 11:59, and 20:00 to 08:59 over midnight
    assertResults(byContact.GetTopContactsByNumberOfInteractions(AnyPOI,
        new DenaliTimeWindow(9, 0, 11, 59), -1), 1L, 3, 2L, 1);
    // The first window holds ALICE's calls at 09:00, 10:00 and 11:00 and BOB's 09:30 call. The
    // second window wraps midnight and holds ALICE's 20:00 message and BOB's messages at 21:00 and
    // 22:00.
    assertResults(byContact.GetTopContactsByNumberOfInteractions(AnyPOI,
        new DenaliTimeWindow(20, 0, 8, 59), -1), 2L, 2, 1L, 1);

    DenaliLocation office = new DenaliLocation(47.5, 8.25);
    // Without the place tables, a place query cannot be built and reports status 3.
    assertEquals(3, byContact.GetTopContactsByNumberOfInteractions(office, AnyTimeWindow, -1).nStatus);
    DenaliDBAdapter db = new DenaliDBAdapter(app, null).open();
    // Both tables are created empty with the engine's own schemas; with no rows, the query still
    // reports status 3.
    DBUtil.recreate(db._database, "POIToClusterTable",
        DenaliContextEngineConstants.POIToClusterTableSchema);
    DBUtil.recreate(db._database, "VUInferenceEngineDurations",
        DenaliContextEngineConstants.VUInferenceEngineDurationsSchema);
    assertEquals(3, byContact.GetTopContactsByNumberOfInteractions(office, AnyTimeWindow, -1).nStatus);
    // POI 7 sits at the office's coordinates and POI 8 elsewhere; the durations give each POI one
    // stay yesterday.
    db._database.execSQL("INSERT INTO POIToClusterTable VALUES (?, ?, ?), (?, ?, ?)",
        new Object[] {7, 47.5, 8.25, 8, 40.0, 8.25});
    db._database.execSQL("INSERT INTO VUInferenceEngineDurations VALUES (?, ?, ?), (?, ?, ?)",
        new Object[] {7, at(9, 0), at(10, 30), 8, at(11, 0), at(23, 0)});
    // at the office from 09:00 to 10:30
    assertResults(byContact.GetTopContactsByNumberOfInteractions(office, AnyTimeWindow, -1),
        1L, 2, 2L, 1);
    db.close();
  }

  /**
   * As a real service, the engine runs in the foreground with notification id 1, binds locally and
   * keeps a heartbeat alarm that starts the service again. It also stops and restarts plugins by
   * name.
   */
  @Test public void serviceStartsPluginsKeepsItsHeartbeatAndEnablesAndDisablesThem()
      throws Exception {
    registerProviders();
    engine = Robolectric.buildService(DenaliContextEngineService.class).create().get();
    assertEquals(1, shadowOf(engine).getLastForegroundNotificationId());
    assertSame(engine, ((DenaliContextEngineService.LocalBinder) engine.onBind(new Intent()))
        .getService());
    computed(1);
    waitUntil(engine, "example", true);

    ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.getSystemService(Context.ALARM_SERVICE));
    // Firing the heartbeat alarm's PendingIntent starts DenaliContextEngineService again.
    alarms.getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(DenaliContextEngineService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());

    engine.disablePlugins(Arrays.asList("example"));
    waitUntil(engine, "example", false);
    // An unknown name next to "example" does not stop the known plugin from starting.
    engine.enablePlugins(Arrays.asList("example", "unknown"));
    waitUntil(engine, "example", true);

    // Unlike disablePlugins, this call also removes the plugin's component row, so the version
    // later reads null.
    engine.disablePluginsAndDropDatabase(Arrays.asList("contacts"));
    waitUntil(engine, "contacts", false);
    // the database is dropped on the engine's thread just after the plugin stops
    DenaliDBAdapter db = new DenaliDBAdapter(app, null).open();
    // Reopens the adapter on each poll so that it reads what the engine's thread has written.
    for (int i = 0; i < 500 && db.getComponentVersion(CONTACTS) != null; i++) {
      db.close();
      Thread.sleep(10);
      db.open();
    }
    assertNull(db.getComponentVersion(CONTACTS));
    engine.enablePlugins(Arrays.asList("contacts"));
    computed(2);
    // Re-enabling the plugin computes again, giving the second broadcast, and records its version
    // anew.
    assertEquals("1.0.0a1", db.getComponentVersion(CONTACTS));
    db.close();
  }

  /**
   * recordComponentVersion returns 1 when the version is new or changes and 0 when it is the same.
   * A timestamp reads -1 until it is set, or for an unknown component, and it survives a version
   * change. The adapter's listener receives one call in total for "plugin".
   */
  @Test public void componentVersionIsRecordedAndUpgradedKeepingItsTimestamp() {
    final List<String> changed = new ArrayList<String>();
    DenaliDBAdapter db = new DenaliDBAdapter(app, changed::add).open();
    assertEquals(1, db.recordComponentVersion("plugin", "1.0"));
    assertEquals(0, db.recordComponentVersion("plugin", "1.0"));
    assertEquals(-1, db.getComponentTimestamp("plugin"));
    db.updateComponentTimestamp("plugin", 1234);
    assertEquals(1, db.recordComponentVersion("plugin", "1.1"));
    assertEquals("1.1", db.getComponentVersion("plugin"));
    assertEquals(1234, db.getComponentTimestamp("plugin"));
    assertEquals(Arrays.asList("plugin"), changed);
    assertEquals(-1, db.getComponentTimestamp("other"));
    db.close();
  }

  /** A task whose runs fail. */
  static class CountingTask extends DenaliContextEngineRecurringTask {
    int runs;

    /**
     * Counts every run and reports failure, so the task always takes its retry path after running.
     */
    @Override public boolean Run() {
      runs++;
      return false;
    }
  }

  @Test public void recurringTaskRunsDailyAtItsTimeAndRetriesAfterFailure() {
    CountingTask task = new CountingTask();
    // The run time is in milliseconds after midnight: 3 * 3600 * 1000 = 10,800,000 is 03:00.
    task._taskRunTimeParam = 3 * 3600 * 1000;
    task.Start();
    Calendar threeAM = Calendar.getInstance();
    threeAM.set(Calendar.HOUR_OF_DAY, 3);
    threeAM.set(Calendar.MINUTE, 0);
    threeAM.set(Calendar.SECOND, 0);
    threeAM.set(Calendar.MILLISECOND, 0);
    // The expected next run is today's 03:00 if that is still ahead, otherwise tomorrow's.
    if (threeAM.getTimeInMillis() < System.currentTimeMillis()) threeAM.add(Calendar.DAY_OF_MONTH, 1);
    // Before the run time arrives, ProcessTask does not run the task and returns that time.
    long next = task.ProcessTask();
    assertEquals(0, task.runs);
    assertTrue(next - threeAM.getTimeInMillis() >= 0 && next - threeAM.getTimeInMillis() < 1000);

    task.Stop();
    // -1 means run at once. The run fails, so the next time is now plus _taskRetryDelayMS.
    task._taskRunTimeParam = -1;
    task.Start();
    long now = System.currentTimeMillis();
    next = task.ProcessTask();
    assertEquals(1, task.runs);
    assertTrue(next - now >= task._taskRetryDelayMS && next - now < task._taskRetryDelayMS + 1000);
  }

  @Test public void stoppedTaskDoesNotRun() {
    CountingTask task = new CountingTask();
    // Neither before Start nor after Stop does ProcessTask run the task.
    task.ProcessTask();
    task.Start();
    task.Stop();
    task.ProcessTask();
    assertEquals(0, task.runs);
    assertFalse(task.isRunning());
  }

  @Test public void componentTimestampKeepsMilliseconds() {
    DenaliDBAdapter db = new DenaliDBAdapter(app, component -> { }).open();
    db.recordComponentVersion("plugin", "1.0");
    long now = System.currentTimeMillis();
    db.updateComponentTimestamp("plugin", now);
    // The timestamp is stored and read back to the exact millisecond.
    assertEquals(now, db.getComponentTimestamp("plugin"));
    db.close();
  }

  /**
   * Both plugin kinds accept a new configuration while they are running, with the values given as
   * strings.
   */
  @Test public void runningPluginsTakeANewConfig() {
    DenaliDBAdapter db = new DenaliDBAdapter(app, component -> { }).open();
    for (DenaliContextEnginePlugin plugin
        : new DenaliContextEnginePlugin[] {new ExamplePluginImpl(), new ContactsPluginImpl()}) {
      plugin.init(app, db);
      plugin.start();
      // at once, then again (or on failure) after 5 s, not at midnight
      plugin.setConfig(new String[][] {{"computeRunTime", "-1"}, {"computeIntervalMS", "5000"},
          {"computeRetryIntervalMS", "5000"}});
      // process returns the next run time, which is at most 5 s away once the new values apply.
      assertTrue(plugin.process() - System.currentTimeMillis() <= 5000);
    }
    db.close();
  }

  /**
   * The computation fails while the providers are unregistered and retries after
   * computeRetryIntervalMS. Once the providers exist, the next run moves a day or more ahead.
   */
  @Test public void contactsComputationRetriesUntilTheProvidersCanBeRead() {
    DenaliDBAdapter db = new DenaliDBAdapter(app, component -> { }).open();
    ContactsPluginImpl plugin = new ContactsPluginImpl();
    plugin.init(app, db);
    // The padded " -1 " is accepted as run-at-once, as the immediate failure and retry below show.
    plugin.setConfig(new String[][] {{"computeRunTime", " -1 "}, {"computeRetryIntervalMS", "5000"}});
    plugin.start();
    long now = System.currentTimeMillis();
    long next = plugin.process();
    // The failed first run schedules the retry 5000 ms out, within a tolerance of one second.
    assertTrue(next - now >= 5000 && next - now < 6000);
    ContactsQueryResult result = plugin.getContactsQueryService()
        .GetTopContactsByNumberOfInteractions(AnyPOI, AnyTimeWindow, -1);
    assertEquals(0, result.nConfidence);
    assertEquals(4, result.nStatus); // nothing computed yet

    registerProviders();
    plugin.setConfig(new String[0][]); // restarts the task, which runs at once
    next = plugin.process();
    // After a successful run, the next one is at least 24 hours after the test's first now.
    assertTrue(next - now >= 24 * 3600 * 1000L);
    // A limit of 2 keeps the top two numbers, BOB with 5 and ALICE with 4, and drops the
    // stranger's 2.
    assertResults(plugin.getPhoneNumbersQueryService()
        .GetTopPhoneNumbersByNumberOfInteractions(AnyPOI, AnyTimeWindow, 2), BOB, 5, ALICE, 4);
    db.close();
  }
}
