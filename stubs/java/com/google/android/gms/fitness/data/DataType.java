/* Stand-in for Google Fit's data types (part of Google Play services; no registry serves this class). */
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType();
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType();
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType();
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType();

    private DataType() {
    }
}
