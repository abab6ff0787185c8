/*
 * Supplies the delay multiplier tasks read, and hears their failure-count changes.
 */
package com.ralrelix.android.tasks;

public interface TaskObserver {
  float getMultiplier();

  void onStateChanged();
}
