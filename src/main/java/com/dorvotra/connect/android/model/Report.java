/*
 * Serializable activity report from GetActivityTask, with a date, a type, sleep, body, food and
 * activity values, and their averages. Aggregate serves three roles: activity totals, the average,
 * and the element type of components. As in FoodSearch, the nested classes are inner rather than
 * static.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;
import java.util.List;

public class Report implements Serializable{
    public class Sleep implements Serializable{
        public int asleep;
        public int awake;
        public int duration;
        public int start;
    }

    public class Body implements Serializable{
        public double weight;
        public double bmi;
        public double bodyfat;
    }

    public class Food implements Serializable{
        public double calories;
        public double proteine;
        public double carbs;
        public double fat;
        public double fiber;
        public double sodium;
        public double water;
    }

    public class Aggregate implements Serializable{
        public double calories;
        public int steps;
        public int floors;
        public int activeMinutes;
        public int nonactiveMinutes;
        public String updated;
    }

    public String date;
    public String type;
    public Sleep sleep;
    public Body body;
    public Food food;
    public List<Aggregate> components;
    public Aggregate activity;
    public Sleep avgsleep;
    public Body avgbody;
    public Food avgfood;
    public Aggregate average;
}
