/* Stand-in for Google Fit's data field (part of Google Play services; no registry serves this class). */
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field();
    public static final Field FIELD_CALORIES = new Field();

    private Field() {
    }
}
