/*
 * One food autocomplete entry (an id and its text), as returned by GetFoodTask.getFoodAuto.
 */
package com.dorvotra.connect.android.model;

import java.io.Serializable;

public class FoodAuto implements Serializable {
	public String id;
	public String text;
}
