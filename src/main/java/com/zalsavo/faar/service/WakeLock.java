package com.zalsavo.faar.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a monitoring cycle works; a cycle holds it a minute at most.
 */
public class WakeLock {

    private final PowerManager.WakeLock wakeLock;

    public WakeLock(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "faar:" + tag);
        this.wakeLock.setReferenceCounted(false);
    }

    public final void acquire() {
        this.wakeLock.acquire(60000L);
    }

    public final void release() {
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
}
