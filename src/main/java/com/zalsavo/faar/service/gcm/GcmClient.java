/*
 * Wraps Google Cloud Messaging registration and a Google Play services availability check, both
 * bound to the Context given at construction.
 */
package com.zalsavo.faar.service.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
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
     * Returns the registration ID issued for the given sender ID; network or service failures
     * reach the caller as IOException rather than being logged here.
     */
    public final String register(final String gcmSenderId) throws IOException {
        return GoogleCloudMessaging.getInstance(this.context).register(gcmSenderId);
    }

    public final boolean isPlayServicesAvailable() {
        // Reports Play services as available only when the check returns SUCCESS.
        boolean available;
        // Any result code other than SUCCESS counts as unavailable and is logged.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) != ConnectionResult.SUCCESS) {
            log.error("Google play services not available to application");
            available = false;
        }
        else {
            available = true;
        }
        return available;
    }

}
