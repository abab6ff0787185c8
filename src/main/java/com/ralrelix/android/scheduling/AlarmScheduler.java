/*
 * Fires daily repeating wake-up broadcasts and routes each one to the listener registered under
 * its destination string. The constructor registers one receiver for the shared action, limited to
 * senders holding the app's alarm permission. schedule records the listener and arms the alarm.
 * The receiver reads the "DEST" extra and looks the listener up in the same map. cancel rebuilds
 * the matching PendingIntent to disarm it and drops the listener. unregister detaches the receiver
 * when the owner is done.
 */
package com.ralrelix.android.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Schedules daily repeating broadcast alarms and dispatches them to listeners by destination.
* */
public class AlarmScheduler {
  private static final Logger LOG = LoggerFactory.getLogger(AlarmScheduler.class);
  private Context context;
  private AlarmManager alarmManager;
  private BroadcastReceiver receiver;
  /**
   * Listeners are weakly held, so a caller must keep its own reference or the alarm will find
   * nothing to call.
   */
  private Map<String, WeakReference<AlarmListener>> listeners = new HashMap<String, WeakReference<AlarmListener>>();

  public AlarmScheduler(Context context) {
    this.context = context;
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    receiver = new BroadcastReceiver() {
      @Override public final void onReceive(Context context, Intent intent) {
        String dest = intent.getExtras().getString("DEST");
        LOG.debug("received broadcast " + dest);
        if (dest != null) {
          WeakReference<AlarmListener> ref = listeners.get(dest);
          if (ref != null) {
            // A collected listener only logs a warning; the alarm itself keeps repeating until
            // cancel.
            AlarmListener l = ref.get();
            if (l != null) {
              l.onAlarm();
            } else {
              LOG.warn("No listener for dest: {}", dest);
            }
          }
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.ralrelix.alarms");
    // Only senders holding the app's signature permission (the app's own alarms) are heard.
    this.context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.ALARMS",
        null);
  }

  public final void unregister() {
    // Safe to call when the constructor did not finish setting receiver, but calling it twice
    // hands an already removed receiver to Android again.
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
  }

  public final void schedule(long trigger, String dest, AlarmListener listener, String description) {

    // A second schedule for the same dest replaces the earlier listener.
    listeners.put(dest, new WeakReference<AlarmListener>(listener));

    PendingIntent pendingIntent = createPendingIntent(dest);
    // FLAG_CANCEL_CURRENT in createPendingIntent drops any earlier intent for this dest, so
    // rescheduling replaces the old alarm rather than adding a second one.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, AlarmManager.INTERVAL_DAY,
        pendingIntent);
    LOG.debug(
        "Created " + dest + " alarm at " + new Date(trigger) + "   " + (trigger
            - System.currentTimeMillis()) / 1000D / 60D + " mins  for: " + description);
  }

  private PendingIntent createPendingIntent(String dest) {
    Intent intent = new Intent();
    intent.setAction("com.ralrelix.alarms");
    intent.putExtra("DEST", dest);
    intent.setPackage(context.getPackageName());
    // Extras don't tell PendingIntents apart: the request code does, one per dest.
    return PendingIntent.getBroadcast(context, dest.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  public final void cancel(String dest) {
    // Cancelling works because the rebuilt intent has the same action, package and request code as
    // the one scheduled.
    PendingIntent pendingIntent = createPendingIntent(dest);
    alarmManager.cancel(pendingIntent);
    listeners.remove(dest);
    LOG.debug("Cancelled " + dest + " alarm ");
  }

  public interface AlarmListener {
    void onAlarm();
  }
}
