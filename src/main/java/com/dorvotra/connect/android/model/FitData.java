/*
 * Serializable fitness record for one date, grouping activity, body, food and sleep values.
 * FitReceiver logs its activity fields, and lists of it form the body of ConnectTask's authorize
 * request. The nested Activity shadows the package-level Activity within this class.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;

public class FitData implements  Serializable{
    public String date;
    public Activity activity;
    public Body body;
    public Food food;
    public Sleep sleep;

    public static class Activity implements Serializable {
        public int calories;
        public int steps;
    }

    public static class Body implements Serializable {
        public double bmi;
        public double bodyFat;
        public double weight;
    }

    public static class Food implements Serializable {
        public double calories;
        public double carbs;
        public double fat;
        public double fiber;
        public double protein;
        public double sodium;
    }

    public static class Sleep implements Serializable {
        public int start;
        public int end;
        public int awake;
    }
}
