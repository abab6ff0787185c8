package com.zalsavo.faar.service.gcm;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around GoogleCloudMessaging
 */
public class GcmClient {
    private static final Logger log = LoggerFactory.getLogger(GcmClient.class);

    private final Context context;

    public GcmClient(Context context) {
        this.context = context;
    }

    /**
     * Blocks until GCM answers, so call it off the main thread. Network or service errors come
     * back as IOException.
     */
    public final String register2(final String gcmSenderId) throws IOException {
        Context context = this.context;
        GoogleCloudMessaging gcm;
        gcm = GoogleCloudMessaging.getInstance(context);

        String id;
        id = gcm.register(gcmSenderId);
        return id;
    }

    public final boolean isPlayServicesAvailable() {
        boolean available;
        // Any result code other than 0 counts as unavailable and is logged.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) != 0) {
            log.error("Google play services not available to application");
            available = false;
        }
        else {
            available = true;
        }
        return available;
    }

}
