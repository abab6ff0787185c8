/*
 * Robolectric tests for the alarm and task scheduling classes. The first test checks that
 * AlarmScheduler hands each fired alarm to the listener registered for its destination. The other
 * tests drive TaskScheduler and its tasks through the shadow AlarmManager. A test fires the
 * pending alarm, waits for the task's run and its rescheduling, then reads the next trigger time
 * or the task's nextRunTime. Preferences live in one "tasks" file that a test may edit directly
 * before building a task.
 */
package com.ralrelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ralrelix.android.battery.BatteryMonitor;
import com.ralrelix.android.scheduling.AlarmScheduler;
import com.ralrelix.android.scheduling.PreferenceStore;
import com.ralrelix.android.scheduling.TaskScheduler;
import com.ralrelix.android.tasks.ChargingTask;
import com.ralrelix.android.tasks.IntervalTask;
import com.ralrelix.android.tasks.TaskObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
  private Context context;
  private AlarmScheduler alarms;
  /**
   * Lets the tests read and fire the alarms that AlarmScheduler registers with the system
   * AlarmManager.
   */
  private ShadowAlarmManager shadowAlarms;
  /**
   * Backed by the same "tasks" preferences file that runNowRunsAtOnce writes to directly, so
   * values written there are visible to tasks built on this store.
   */
  private PreferenceStore prefs;

  /** A library caller's task: counts its runs and fails while told to. */
  static class CountingTask extends IntervalTask implements TaskObserver {
    final List<String> runs = new ArrayList<String>();
    boolean fail;

    CountingTask(PreferenceStore prefs, TaskScheduler scheduler, String name) {
      // The one-hour interval is the due time the tests expect after scheduling, and the limit
      // that backoff reaches after enough failures.
      super(prefs, scheduler, name, TimeUnit.HOURS.toMillis(1));
      // The task observes itself, so the tests need no separate observer object.
      setObserver(this);
    }

    @Override public void doWork() throws Exception {
      // The run is recorded before the optional throw, so failed runs still count toward waitFor's
      // total.
      runs.add(getName());
      if (fail) throw new Exception("failed");
    }

    void failed(int times) {
      // Calls onError directly, adding failures without any run or alarm; the backoff test uses
      // this to push the delay up to its limit quickly.
      for (int i = 0; i < times; i++) onError(new Exception());
    }

    @Override public float getMultiplier() { return 0; }

    @Override public void onStateChanged() { }
  }

  @Before public void setUp() {
    context = RuntimeEnvironment.getApplication();
    alarms = new AlarmScheduler(context);
    shadowAlarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    prefs = new PreferenceStore(context.getSharedPreferences("tasks", 0));
  }

  private void fireNextAlarm() throws Exception {
    // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
    // peekNextScheduledAlarm; an alarm must be pending, or alarm is null and the next line throws.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
    alarm.operation.send();
    // Idling the main looper runs the delivery that sending the PendingIntent posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitFor(CountingTask task, int runs) throws Exception {
    // the scheduler reschedules the task after its run
    for (int i = 0; i < 500 && (task.runs.size() < runs || shadowAlarms.peekNextScheduledAlarm() == null); i++) {
      Thread.sleep(10);
    }
    assertEquals(runs, task.runs.size());
  }

  @Test public void alarmsReachTheListenerOfTheirDest() throws Exception {
    final List<String> heard = new ArrayList<String>();
    AlarmScheduler.AlarmListener a = () -> heard.add("a");
    AlarmScheduler.AlarmListener b = () -> heard.add("b");
    alarms.schedule(System.currentTimeMillis() + 1000, "a", a, "first");
    alarms.schedule(System.currentTimeMillis() + 2000, "b", b, "second");
    assertEquals(2, shadowAlarms.getScheduledAlarms().size());
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms.getScheduledAlarms()) {
      // Both alarms are sent before the looper is idled, so one idle delivers both and the order
      // of heard is not checked.
      alarm.operation.send();
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, heard.size());
    assertTrue(heard.contains("a") && heard.contains("b"));
  }

  @Test public void taskRunsWhenDueAndBacksOffAfterFailures() throws Exception {
    TaskScheduler scheduler = new TaskScheduler(alarms);
    CountingTask task = new CountingTask(prefs, scheduler, "upload");
    CountingTask other = new CountingTask(prefs, scheduler, "other");
    long now = System.currentTimeMillis();
    scheduler.schedule(task);
    // peek leaves the alarm in place for fireNextAlarm to take later.
    long due = shadowAlarms.peekNextScheduledAlarm().getTriggerAtMs();
    assertTrue(Math.abs(due - (now + TimeUnit.HOURS.toMillis(1))) < 1000);
    // "other" was never scheduled or run, so a lastRun of 0 shows that running "upload" wrote
    // nothing under "other"'s keys.
    assertEquals("tasks of one class keep their own keys", 0, other.getLastRun() > 0 ? 1 : 0);

    task.fail = true;
    fireNextAlarm();
    waitFor(task, 1);
    long last = task.getLastRun();
    // After one failed run the next alarm is exactly 3 minutes after the run; after the second
    // failure it is 9 minutes.
    assertEquals(last + TimeUnit.MINUTES.toMillis(3), shadowAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    fireNextAlarm();
    waitFor(task, 2);
    assertEquals(task.getLastRun() + TimeUnit.MINUTES.toMillis(9),
        shadowAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    // Together with the two failed runs this makes ten failures, for which the test expects the
    // delay to equal the one-hour interval rather than keep growing.
    task.failed(8);
    assertEquals(task.getLastRun() + TimeUnit.HOURS.toMillis(1), task.nextRunTime());

    task.fail = false;
    // A successful run drops the backoff, and the next alarm returns to one interval after the
    // run.
    fireNextAlarm();
    waitFor(task, 3);
    assertEquals(task.getLastRun() + TimeUnit.HOURS.toMillis(1),
        shadowAlarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test public void runNowRunsAtOnce() {
    // The key is the task name followed by "_RUN_NOW". It is written before the task is built, and
    // the test then expects nextRunTime to be about now.
    context.getSharedPreferences("tasks", 0).edit().putBoolean("sync_RUN_NOW", true).commit();
    CountingTask task = new CountingTask(prefs, new TaskScheduler(alarms), "sync");
    long now = System.currentTimeMillis();
    assertTrue(task.nextRunTime() - now < 1000);
  }

  @Test public void chargingTaskWaitsForPower() {
    BatteryMonitor battery = new BatteryMonitor(context);
    ChargingTask task = new ChargingTask(prefs, new TaskScheduler(alarms), battery, (byte) 0) {
      @Override public void doWork() { }
    };
    // A CountingTask with a null scheduler serves only as the observer here; it is never
    // scheduled.
    task.setObserver(new CountingTask(prefs, null, "observer"));
    long now = System.currentTimeMillis();
    // With no charger broadcast yet, the task's next run lies more than a year ahead.
    assertTrue(task.nextRunTime() > now + TimeUnit.DAYS.toMillis(365));
    // A sticky battery broadcast with AC power plugged stays available after it is sent; once it
    // is sent, the test expects the task to become due within 26 hours.
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    assertTrue(task.nextRunTime() < now + TimeUnit.HOURS.toMillis(26));
  }
}
