/*
 * Wraps SharedPreferences with fixed read defaults: false for booleans, 0 for ints, -1 for floats,
 * and a caller-chosen default for longs. Every write is synchronized and uses commit, so the value
 * is on disk before the method returns.
 */
package com.ralrelix.android.scheduling;

import android.content.SharedPreferences;

public final class PreferenceStore {

  private final SharedPreferences prefs;

  public PreferenceStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public final boolean getBoolean(String key) {
    return prefs.getBoolean(key, false);
  }

  /**
   * There is no way to store true here; this only clears a flag back to false.
   */
  public final synchronized void resetBoolean(String key) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, false);
    editor.commit();
  }

  public final int getInt(String key) {
    return prefs.getInt(key, 0);
  }

  public final synchronized void putInt(String key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public final long getLong(String key, long defaultValue) {
    return prefs.getLong(key, defaultValue);
  }

  public final synchronized void putLong(String key, long value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(key, value);
    editor.commit();
  }

  public final float getFloat(String key) {
    return prefs.getFloat(key, -1);
  }

  public final synchronized void putFloat(String key, float value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(key, value);
    editor.commit();
  }
}
