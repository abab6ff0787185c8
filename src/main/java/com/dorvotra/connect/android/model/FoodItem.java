/*
 * Serializable detail record for a single food, as returned by GetFoodTask.getFoodItem. It holds
 * brand, name, serving size, a nutrition table and three image references. Each nutrient is a
 * FoodNutritionElement with its own name, integer value and unit, so a nutrient value cannot hold
 * a fraction.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;

public class FoodItem implements Serializable {

	/**
	 * Serving amount in metric terms; the quantity and unit are both strings, not numbers.
	 */
	public static class FoodMetric implements Serializable {
		public String uom;
		public String qty;
	}

	public static class FoodServing implements Serializable {
		public String qty;
		public String uom;
		public String per_container;
		public FoodMetric metric;
	}

	public static class FoodNutritionElement implements Serializable {
		public String name;
		/**
		 * Integer amount; its unit comes from the unit field, not from the nutrient's field name.
		 */
		public int value;
		public String unit;
	}

	public static class FoodNutrition implements Serializable {
		public FoodNutritionElement calories;
		public FoodNutritionElement fat;
		public FoodNutritionElement protein;
		public FoodNutritionElement carbs;
		public FoodNutritionElement fiber;
		public FoodNutritionElement sugar;
		public FoodNutritionElement saturatedFat;
		public FoodNutritionElement polyFat;
		public FoodNutritionElement monoFat;
		public FoodNutritionElement transFat;
		public FoodNutritionElement cholesterol;
		public FoodNutritionElement sodium;
		public FoodNutritionElement potassium;
		public FoodNutritionElement calcium;
		public FoodNutritionElement iron;
		public FoodNutritionElement vitaminA;
		public FoodNutritionElement vitaminC;
		public FoodNutritionElement water;
	}

	public static class FoodBrand implements Serializable {
		public String id;
		public String name;
		public String logo;
		public String website;
	}
    public FoodBrand brand;
	public String name;
	public FoodServing serving;
	public FoodNutrition nutrition;
	public String imgSmall;
	public String imgLarge;
	public String imgLabel;
}
