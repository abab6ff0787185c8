package com.zalsavo.faar.service.location;

/**
 * The location monitor as others drive it: its worker loop, waking it, queuing one-off requests
 * and adjusting the current cycle's interval.
 */
public interface LocationMonitorControl extends Runnable {

    void shortCircuit();

    void wakeUp();

    void setInterval(long interval);

    void capInterval(long interval);

    void scaleInterval(double factor);

    void enqueue(PendingRequest request);
}
