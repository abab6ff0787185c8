package com.ralrelix.android.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/*
* Tells whether the device is on power, from the sticky battery status broadcast.
* */
public class BatteryMonitor {
  private final Context context;

  public BatteryMonitor(Context context) {
    this.context = context;
  }

  public boolean isPluggedIn() {
    Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }
}
