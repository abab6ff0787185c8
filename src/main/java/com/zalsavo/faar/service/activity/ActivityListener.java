package com.zalsavo.faar.service.activity;

import android.app.Activity;

/**
 * Hears the application's current activity change, and whether sensors are on.
 */
public interface ActivityListener {

    void activityChange(Activity activity, boolean sensorsOn);
}
