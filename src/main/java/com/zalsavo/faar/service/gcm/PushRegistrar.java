package com.zalsavo.faar.service.gcm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers with GCM for the sender id and hands the registration id to the uploader, off the main
 * thread.
 */
public class PushRegistrar {
    static final Logger log = LoggerFactory.getLogger(PushRegistrar.class);

    final GcmClient gcm;
    final PushUploader uploader;

    public PushRegistrar(GcmClient gcm, PushUploader uploader) {
        this.gcm = gcm;
        this.uploader = uploader;
    }

    public final void register(String senderId) {
        if (this.gcm.isPlayServicesAvailable()) {
            new PushRegistrar$1(this, senderId).execute();
        }
    }

    /**
     * The first four characters only, so that logs don't carry the whole sender id.
     */
    static String senderPrefix(String senderId) {
        if (senderId == null) {
            return "null";
        }
        return senderId.substring(0, Math.min(4, senderId.length()));
    }
}
