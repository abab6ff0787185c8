/*
 * Empty serializable class with no fields; inside FitData, its own nested Activity is used
 * instead.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;

public class Activity implements Serializable {
}
