package com.dorrizo.usercontext;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.zalsavo.faar.service.ProcessorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's opt-in to place monitoring. Enabling needs the location permission; it turns on the
 * permission processor, which remembers it across starts, and location monitoring, and registers
 * for push when the SDK's settings give a sender id.
 */
public class ContextCoreConnector {

    private static final Logger log = LoggerFactory.getLogger(ContextCoreConnector.class);

    public static final int PERMISSION_REQUEST_CODE = 7301;

    private final ProcessorFactory processorFactory;

    public ContextCoreConnector(ProcessorFactory processorFactory) {
        this.processorFactory = processorFactory;
    }

    public boolean isPermissionEnabled() {
        return processorFactory.getGeofencePermissionProcessor().isEnabled();
    }

    /**
     * Without the location permission the user is asked through the activity, when there is one,
     * and the callback fails; the caller enables again once it is granted.
     */
    public void enable(Activity activity, Callback<Void> callback) {
        if (!processorFactory.getGeofenceProcessor().isLocationPermitted()) {
            log.info("Location permission missing, place monitoring stays off");
            if (activity != null) {
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_CODE);
            }
            callback.failure(GeofencePermissionProcessor.NOT_PERMITTED,
                    "Location permission not granted");
            return;
        }
        processorFactory.getGeofencePermissionProcessor().setEnabled(true);
        processorFactory.getLocationService().enableMonitoring();
        String senderId = processorFactory.getUrlConfig().getSenderId();
        if (senderId != null) {
            processorFactory.getPushRegistrar().register(senderId);
        }
        callback.success(null);
    }

    public void setCurrentActivity(Activity activity) {
        processorFactory.getActivityTracker().setActivity(activity);
    }
}
