/* Stand-in for Google Fit's field value (part of Google Play services; no registry serves this class). */
package com.google.android.gms.fitness.data;

public final class Value {
    private final float value;

    public Value(float value) {
        this.value = value;
    }

    public int asInt() {
        return Math.round(value);
    }

    public float asFloat() {
        return value;
    }
}
