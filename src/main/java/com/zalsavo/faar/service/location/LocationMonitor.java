/*
 * Runs a worker thread that, each cycle, has a LocationSource either do a regular update, work
 * through queued PendingRequests, or fetch a single immediate update, and then waits for an
 * interval from the IntervalPolicy, shifted by random jitter. start() and stop() control the
 * thread through the stopped flag and this object's monitor. Other threads steer it with
 * shortCircuit (skip this cycle's wait), requestRecalculation (immediate update, then a 100 ms
 * wait) and enqueue (queue a request, handled first in, first out). Once the worker runs it is
 * added to the ActivityTracker, so an activity change with a non-null activity triggers a
 * recalculation. A wake lock is held during each cycle's work, and a fail-safe wakeup is scheduled
 * before each wait.
 */
package com.zalsavo.faar.service.location;

import android.app.Activity;
import android.content.Context;

import com.ralrelix.android.scheduling.TaskScheduler;
import com.zalsavo.faar.service.LocationRequest;
import com.zalsavo.faar.service.WakeLock;
import com.zalsavo.faar.service.activity.ActivityListener;
import com.zalsavo.faar.service.activity.ActivityTracker;
import com.zalsavo.faar.service.location.policy.IntervalPolicy;
import com.zalsavo.faar.service.location.sensors.SensorListener;
import com.zalsavo.faar.service.location.sensors.SensorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationMonitor implements ActivityListener, LocationMonitorControl, SensorListener {

    private static final Logger log = LoggerFactory.getLogger(LocationMonitor.class);

    private final LocationSource locationSource;
    private final String threadName;
    private final IntervalPolicy intervalPolicy;
    private final LocationRequest scheduler;
    private final LocationMode locationMode;
    /**
     * Milliseconds until the next cycle. It is reset at the top of each cycle, and setInterval,
     * capInterval and scaleInterval only affect the wait that follows if they run before the wait
     * is computed.
     */
    private long interval;
    /**
     * The jittered wait chosen for the latest cycle; the fail-safe wakeup and the timed wait are
     * both based on it.
     */
    private long waitInterval;
    private final WakeLock wakeLock;
    private final ActivityTracker activityTracker;
    private final Random random;
    private final SensorRegistry sensorRegistry;
    /**
     * Non-null while a worker exists; the worker clears it in its finally block, which is what
     * start() waits for.
     */
    private Thread worker;
    /**
     * Guarded by its own lock rather than by this, both in enqueue and in the drain loop in run.
     */
    private List<PendingRequest> pendingRequests = new ArrayList<>();
    private boolean shortCircuited = false;
    private boolean recalcRequested = false;
    private boolean stopped = true;
    /**
     * Static counter that gives each instance's thread and wake lock a distinct name, e.g.
     * LocationMonitor-1 and then LocationMonitor-2.
     */
    private static int instanceCount = 0;
    private final TaskScheduler taskScheduler;

    public LocationMonitor(
            LocationSource locationSource,
            SensorRegistry sensorRegistry,
            ActivityTracker activityTracker,
            Context context,
            LocationRequest scheduler,
            TaskScheduler taskScheduler,
            IntervalPolicy intervalPolicy) {
        this.activityTracker = activityTracker;
        this.intervalPolicy = intervalPolicy;
        this.interval = this.intervalPolicy.baseInterval();
        this.locationMode = LocationMode.LOCATION;
        threadName = "LocationMonitor-"+(++instanceCount);
        this.scheduler = scheduler;
        this.wakeLock = new WakeLock(context, threadName);
        this.locationSource = locationSource;
        this.sensorRegistry = sensorRegistry;
        this.taskScheduler = taskScheduler;
        this.sensorRegistry.register(this);

        // Seeded with the current time and used only for the per-cycle jitter.
        this.random = new Random(System.currentTimeMillis());
    }

    public final void stopMonitoring() {
        this.stop();
    }

    /**
     * Does nothing unless stopped. Before starting a new thread, it waits until the previous
     * worker has cleared worker and notified; if interrupted while waiting, it restores the
     * interrupt flag and goes on to start a thread anyway.
     */
    public final synchronized void start() {
        if (this.stopped) {
            try {
                while(worker != null) {
                    wait(); //wait for previous worker to complete
                }
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            log.debug("STARTING: {}", threadName);
            this.stopped = false;
            this.worker = new Thread(this, threadName);
            this.worker.start();
        }
    }

    /**
     * Only sets the flag and wakes a waiting worker; the worker finishes its current cycle and
     * exits at the loop test, so this returns before the thread ends.
     */
    public final synchronized void stop() {

        if (!this.stopped) {
            log.debug("STOPPING: {}", threadName);
            this.stopped = true;
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            log.debug("{} is running", threadName);

            // From here on, activity changes with a non-null activity reach activityChange.
            this.activityTracker.add(this);

            while (!this.stopped) {
                // Reset at the start of each cycle. Only a short circuit or a recalculation that
                // arrives during this cycle skips the sleep below; a recalculation is taken, and
                // cleared, under the lock.
                this.shortCircuited = false;
                boolean recalc;
                synchronized (this) {
                    recalc = this.recalcRequested;
                    this.recalcRequested = false;
                }

                // Look for a location update

                if(recalc){
                    // With recalc the jitter below is skipped, so the fail-safe wakeup is
                    // scheduled 100 ms ahead.
                    this.interval = 100L;
                } else {
                    this.interval = this.intervalPolicy.baseInterval();
                }

                if (recalc) {
                    // If recalc requested, run update immediately (take the wakelock and
                    // request a single update)
                    wakeLock.acquire();
                    this.locationSource.requestUpdate();
                    wakeLock.release();
                }
                else {
                    // If no recalc is requested check if we have any pending requests that need
                    // to be serviced
                    wakeLock.acquire();
                    this.startSensors();
                    try {
                        // Pending requests replace the regular update for this cycle; the regular
                        // update runs only when the queue is empty.
                        if (this.pendingRequests.size() > 0) {
                            // Process the pending requests instead of a regular update
                            PendingRequest request;
                            while(true){
                                // The lock is held only while removing one request, so enqueue can
                                // add more while a request is handled, and those are taken in the
                                // same drain loop.
                                synchronized (this.pendingRequests) {
                                    if (this.pendingRequests.size() == 0) {
                                        break;
                                    }

                                    // Get oldest request first (first in, first out)
                                    request = this.pendingRequests.remove(0);
                                }
                                this.locationSource.handle(request);
                            }
                        }
                        else {
                            this.startSensors();
                            this.locationSource.update();
                        }
                    }
                    finally{
                        // The finally block releases the wake lock and hands the sensors back even
                        // if the source throws.
                        releaseSensors();
                        wakeLock.release();
                    }
                }



                // Figure out the interval to use
                long waitInterval = this.interval;
                if(!recalc) {

                    // Add a random (scaled) delta to the interval
                    int rnd = random.nextInt(7);
                    // rnd in 0..6 gives a delta of -15000 to +15000 ms in 5000 ms steps: 0 gives
                    // -15000, 3 gives 0, 6 gives +15000.
                    long delta = ((30000L * rnd) / 6L) - 15000L;
                    log.debug("Distributed cycle interval by: {}  ->  {}", rnd, delta);

                    // Floor of 1500 ms; for example, a 10000 ms interval with rnd 0 gives -5000,
                    // which is raised to 1500.
                    waitInterval = Math.max(1500L, waitInterval + delta);
                }

                this.waitInterval = waitInterval;

                // Wait for the next update...
                log.debug("Preparing wait - interrupted: {}  shortCircuited: {}",
                        Thread.currentThread().isInterrupted(), !this.shouldSleep());

                // When a short circuit arrived during this cycle, neither the fail-safe nor the
                // wait happens and the next cycle starts at once.
                if (this.shouldSleep()) {

                    // Schedule a fail safe wakeup for this cycle
                    this.scheduler.schedule(this.waitInterval, this.locationMode);

                    try {
                        synchronized (this) {
                            // Checked under the lock, so a stop(), short circuit or recalculation
                            // that arrives between the loop test and here does not leave the
                            // thread waiting.
                            if (!this.stopped && this.shouldSleep() && !this.recalcRequested) {
                                // Wait 2000ms longer than the scheduled wakeup
                                this.wait(this.waitInterval + 2000L);
                            }
                        }
                    } catch (InterruptedException exception) {
                        log.trace("Interrupted");
                        // The flag is restored but not tested by the loop, so only stop() ends the
                        // thread.
                        Thread.currentThread().interrupt();
                    }
                }
                else{
                    log.trace("Skipping cycle sleep - short circuited: {}", this.shortCircuited);
                }
            }
        } finally {
            // Runs on a normal stop and on an exception thrown out of the loop. It marks the
            // monitor stopped and clears worker under the lock, then wakes a start() that may be
            // waiting.
            synchronized (this) {
                this.stopped = true;
                log.debug("{} Stopped", this.threadName);
                this.worker = null;
                this.notifyAll();
            }
        }

    }

    @Override
    public final void shortCircuit() {
        synchronized (this) {
            log.debug("Short circuited");
            this.shortCircuited = true;
            this.notifyAll();
        }
    }

    private boolean shouldSleep() {
        return !this.shortCircuited;
    }

    /**
     * Wakes a waiting worker. The next cycle then calls requestUpdate once instead of handling
     * pending requests or doing a regular update, and it waits about 100 ms afterwards.
     */
    public final void requestRecalculation() {
        synchronized (this) {
            log.debug("Recalc interval");
            this.recalcRequested = true;
            this.notifyAll();
        }
    }

    @Override
    public final void wakeUp() {
        synchronized (this) {
            log.trace("Waking up {}", this.threadName);
            this.notifyAll();
        }
    }

    @Override
    public final void setInterval(long interval) {
        // Not synchronized, and overwritten at the top of the next cycle.
        this.interval = interval;
    }

    @Override
    public final void capInterval(long interval) {
        // Only raises the interval, up to the policy maximum. With an interval of 20000 and a max
        // of 60000, a call with 90000 sets 60000, while a call with 10000 leaves it at 20000.
        long cap = Math.min(interval, this.intervalPolicy.maxInterval());

        if(this.interval < cap){
            this.interval = cap;
        }
    }

    @Override
    public final void scaleInterval(double factor) {
        // The result goes through capInterval, so a factor of 2 on 20000 raises the interval to
        // 40000, while a factor below 1 leaves it unchanged; the cast truncates fractions.
        this.capInterval((long)(this.interval * factor));
    }

    private void startSensors() {
        this.sensorRegistry.enable();
    }

    private void releaseSensors() {
        // Passes a time 5000 ms from now to the registry instead of releasing the sensors at once.
        this.sensorRegistry.schedule(System.currentTimeMillis() + 5000L);
    }

    @Override
    public final void enqueue(final PendingRequest request) {

        synchronized(this.pendingRequests){
            this.pendingRequests.add(request);
        }

        // If the worker is waiting it wakes and drains the queue on its next cycle; otherwise it
        // skips this cycle's wait.
        this.shortCircuit();
    }

    @Override
    public void activityChange(Activity activity, boolean sensorsOn){
        // A null activity, whether cleared or collected, causes no recalculation.
        if(activity != null){
            this.requestRecalculation();
        }
    }
}
