/*
 * Food search results from GetFoodTask.getFoodSearch: a list of FoodResult summaries, plus total
 * and exact. The nested classes are inner, not static, so creating one needs an enclosing
 * FoodSearch instance.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;
import java.util.List;

public class FoodSearch implements Serializable{
    public class FoodServing implements Serializable{
        public String qty;
        public String uom;
    }

    public class FoodNutrition implements Serializable{
        public String name;
        public int value;
        public String unit;
    }

    public class FoodResult implements Serializable{
        public String id;
        public String name;
        public String brand;
        public FoodServing serving;
        public FoodNutrition nutrition;
        public String image;
    }

    public List<FoodResult> results;
    public int total;
    public Boolean exact;
}
