package com.zalsavo.faar.service.location;

/**
 * A one-off request that the monitor serves in place of its next regular update: the last fix is
 * handed on again, so places that changed are checked against it.
 */
public class PendingRequest {

    private final LocationMode mode;

    public PendingRequest(LocationMode mode) {
        this.mode = mode;
    }

    public final LocationMode getMode() {
        return this.mode;
    }
}
